package net.dorneto.inceptus.view;

import net.dorneto.inceptus.logic.layer.IGameLayer;

/**
 * The type argument ties each view to its layer class, so layer() returns that type without a
 * cast.
 */
public interface ILayerView<T extends IGameLayer> {
	
	/**
	 * Retrieve the {@link IGameLayer} to which this view corresponds
	 * @return The {@link IGameLayer} to which this view corresponds
	 */
	public T layer();
	
	/**
	 * Draw the {@link IGameLayer} represented by this view
	 */
	public void draw();
	
	/**
	 * Returns whether or not this layer view will fill the background with
	 * opaque graphics when drawing
	 * @return True if there's nothing underneath, False otherwise
	 */
	public boolean isOpaque();
	
}
