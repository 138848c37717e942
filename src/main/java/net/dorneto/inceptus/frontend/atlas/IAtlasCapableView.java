package net.dorneto.inceptus.frontend.atlas;

/**
 * A layer view that can draw an atlas screenshot of its whole map (Shift+F12).
 */
public interface IAtlasCapableView {
	/**
	 * @return the screenshotter, or null if there is nothing to draw right now
	 */
	public IAtlasScreenshotter createAtlasScreenshotter();
}
