package net.dorneto.inceptus.frontend.atlas;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Vec2I;

/**
 * Draws a whole map into one image.
 */
public interface IAtlasScreenshotter {
	/** Size in pixels of the image that draw fills. */
	public Vec2I getSize();

	/**
	 * Draws the whole map with its top left corner at the origin of g.
	 * 
	 * @param grid whether debug overlays are drawn too
	 */
	public void draw(Graphics2D g, boolean grid);
}
