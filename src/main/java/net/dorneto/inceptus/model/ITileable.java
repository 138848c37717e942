/*
 * Reads blocks from a rectangular plane by x and y.
 */
package net.dorneto.inceptus.model;

import net.dorneto.inceptus.model.block.Block;

public interface ITileable {

  public int getWidth();
  public int getHeight();
  public Block getBlock(int x, int y);

}
