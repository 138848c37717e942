/*
 * Reshapes vertical runs of rock_1 blocks into top, middle and bottom pieces in place. The scan
 * visits every cell, and for each rock_1 block it checks the cells directly above and below that
 * share its appearance index.
 */
package net.dorneto.inceptus.generator.util;

import assets.Assets;

import net.dorneto.inceptus.model.ITileable;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;

public class VerticalFenceAutotiler {
  
  public static void tile(ITileable dun) {
    tileVerticalFences(dun);
  }


  private static boolean isRock1(BlockRegistry breg, ITileable dun,
      int x, int y, int appearanceIndex)
  {
    // Cells outside the map count as not rock_1, so a run touching an edge ends there.
    if (x < 0 || y < 0 || x >= dun.getWidth() || y >= dun.getHeight())
      return false;
    Block b = dun.getBlock(x,y);
    if (b.getAppearanceIndex() != appearanceIndex)
      return false;
    return breg.getByIndex(b.getIndex()).id().startsWith("rock_1");
  }
  
  private static void tileVerticalFences(ITileable dun) {
    BlockRegistry breg = Assets.getInstance().getRegistry(BlockRegistry.class);
    int TOP = breg.get("rock_1_top").getIndex();
    int MIDDLE = breg.get("rock_1_middle").getIndex();
    int BOTTOM = breg.get("rock_1_bottom").getIndex();
    for (int x = 0; x < dun.getWidth(); x++)
      for (int y = 0; y < dun.getHeight(); y++) {
        int appearanceIndex = dun.getBlock(x,y).getAppearanceIndex();
        if (isRock1(breg, dun, x, y, appearanceIndex)) {
          boolean above = isRock1(breg, dun, x, y-1, appearanceIndex);
          boolean below = isRock1(breg, dun, x, y+1, appearanceIndex);
          // In a run of three, the highest block becomes TOP, the centre MIDDLE and the lowest
          // BOTTOM. A lone block matches no branch and is left unchanged.
          if (above && below)
            dun.getBlock(x,y).reset(MIDDLE);
          else if (above)
            dun.getBlock(x,y).reset(BOTTOM);
          else if (below)
            dun.getBlock(x,y).reset(TOP);
        }
      }
  }

}
