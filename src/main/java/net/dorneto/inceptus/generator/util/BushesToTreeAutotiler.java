/*
 * Turns every cell whose 3x3 neighbourhood, itself included, holds only index 32 into index 102.
 * Positions are gathered first and rewritten afterwards, so changing one cell cannot stop its
 * neighbours from matching. Border cells are never rewritten because they lack a full
 * neighbourhood.
 */
package net.dorneto.inceptus.generator.util;

import java.util.Set;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.model.ITileable;

public class BushesToTreeAutotiler {

    public static void tile(ITileable tileable) {
        Set<Vec2I> treepos = new Vec2ISet();
        for (int x = 1; x < tileable.getWidth()-1; ++x) {
            for (int y = 1; y < tileable.getHeight()-1; ++y) {
                boolean surrounded = true;
                for (int i = -1; i < 2; ++i)
                    for (int j = -1; j < 2; ++j)
                        if (tileable.getBlock(x+i, y+j).getIndex() != 32)
                            surrounded = false;
                if (surrounded)
                    treepos.add(new Vec2I(x, y));
            }
        }
        for (Vec2I p : treepos)
            tileable.getBlock(p.x, p.y).reset(102);
    }
}
