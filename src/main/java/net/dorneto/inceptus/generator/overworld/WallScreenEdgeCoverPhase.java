/*
 * Fixes the cells along each screen's four borders so that blocks meeting across a screen boundary
 * agree. For each screen in the mapWidth by mapHeight grid, it walks the top row, the bottom row,
 * the left column and the right column, and offers each border cell to every fixer. When a cell
 * exists across the boundary, needsFixing compares the two blocks. At the map's outer edge,
 * needsFixingEdge is asked instead, and only for cells that lie inside a used group. WallEdgeFixer
 * turns passable cells into walls, and BeachEdgeFixer turns water that faces open land into block
 * 0.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.util.CommonKeys;
import net.dorneto.inceptus.model.block.Block;

public class WallScreenEdgeCoverPhase extends AbstractPostTerrainPhase {

    public WallScreenEdgeCoverPhase(Random r) {
        super(r);
    }

    /**
     * Points rendering at the group that holds the cell, or clears it when no group holds the
     * cell.
     */
    protected void setRenderCoordsFromPos(int x, int y) {
        Integer gid = (Integer) data.getGroupPosns().get(x, y);
        if (gid != null) {
            setRenderCoords(data.groups.get(gid).xyset);
        }
        else {
            setRenderCoords(null);
        }
    }

    /**
     * One border rule. needsFixing sees a border cell and its neighbour across the boundary,
     * needsFixingEdge sees a cell on the map's outer edge, and fix changes the cell at (x, y).
     */
    public interface IScreenEdgeFixer {
        boolean needsFixing(Block b, Block opp);
        boolean needsFixingEdge(int x, int y, Block b);
        void fix(int x, int y, Block b);
    }

    public class WallEdgeFixer implements IScreenEdgeFixer {
        /**
         * Walls a passable cell whose neighbour across the screen boundary is never passable.
         * "secret_tree" is exempt, and so is a lock, which is the way into what it locks.
         */
        public boolean needsFixing(Block b, Block opp) {
            return !"secret_tree".equals(b.getProperties().id()) && CommonKeys.getKey(b) == null &&
                !b.isNeverPassable() && opp.isNeverPassable();
        }
        /**
         * The outer edge has no neighbour to compare with, so any passable cell except
         * "secret_tree" is walled, and locks are not exempt here.
         */
        public boolean needsFixingEdge(int x, int y, Block b) {
            return !"secret_tree".equals(b.getProperties().id()) &&
                   !b.isNeverPassable();
        }
        public void fix(int x, int y, Block b) {
            placeDefaultWall(x, y);
        }
    }

    public class BeachEdgeFixer implements IScreenEdgeFixer {
        public boolean needsFixing(Block b, Block opp) {
            // Fixes water facing a neighbour that is neither water nor never passable.
            return b.isWater() && !opp.isNeverPassable() && !opp.isWater();
        }
        public boolean needsFixingEdge(int x, int y, Block b) {
            // Beach fixing never applies at the map's outer edge.
            return false;
        }
        public void fix(int x, int y, Block b) {
            b.reset(0);
        }
    }

    @Override
    protected void runImpl() throws RetryException {
        // Fixers run in array order on each border cell, so the wall rule is tried first.
        IScreenEdgeFixer[] fixes = {
            new WallEdgeFixer(), new BeachEdgeFixer()
        };
        for (int x = 0; x < data.mapWidth; ++x) {
            for (int y = 0; y < data.mapHeight; ++y) {
                // Top-left map cell of screen (x, y); for example, with screens 10 cells wide,
                // screen x=2 starts at column 20.
                int px = x * data.sceneWidth, py = y * data.sceneHeight;
                for (int ox = 0; ox < data.sceneWidth; ++ox) {
                    Block b = data.getBlock(px+ox, py);
                    for (IScreenEdgeFixer f : fixes) {
                        setRenderCoordsFromPos(px + ox, py);
                        // Only the map's top row has no cell above it; inner top rows compare
                        // against the bottom row of the screen above.
                        if (py-1 < 0) {
                            if (data.isWithinUsedGroup(new Vec2I(px+ox, py))) {
                                if (f.needsFixingEdge(px+ox, py, b)) {
                                    f.fix(px+ox, py, b);
                                }
                            }
                        }
                        else {
                            // Each inner boundary is checked from both sides, once from this
                            // screen's top row and once from the bottom row of the screen above.
                            if (f.needsFixing(b, data.getBlock(px+ox, py-1))) {
                                f.fix(px+ox, py, b);
                            }
                        }
                    }
                }
                for (int ox = 0; ox < data.sceneWidth; ++ox) {
                    Block b = data.getBlock(px + ox, py + data.sceneHeight-1);
                    for (IScreenEdgeFixer f : fixes) {
                        setRenderCoordsFromPos(px + ox, py + data.sceneHeight-1);
                        // The bottom row is at the map edge when the row below it would be at
                        // fullHeight or beyond.
                        if (py+data.sceneHeight >= data.fullHeight) {
                            if (data.isWithinUsedGroup(new Vec2I(px+ox, py+data.sceneHeight-1))) {
                                if (f.needsFixingEdge(px+ox, py+data.sceneHeight-1, b)) {
                                    f.fix(px+ox, py+data.sceneHeight-1, b);
                                }
                            }
                        }
                        else {
                            if (f.needsFixing(b, data.getBlock(px+ox, py+data.sceneHeight))) {
                                f.fix(px+ox, py + data.sceneHeight-1, b);
                            }
                        }
                    }
                }
                // Corner cells are visited again here, so a corner is checked against both its
                // vertical and its horizontal neighbour.
                for (int oy = 0; oy < data.sceneHeight; ++oy) {
                    Block b = data.getBlock(px, py + oy);
                    for (IScreenEdgeFixer f : fixes) {
                        setRenderCoordsFromPos(px, py + oy);
                        if (px-1 < 0) {
                            if (data.isWithinUsedGroup(new Vec2I(px, py+oy))) {
                                if (f.needsFixingEdge(px, py+oy, b)) {
                                    f.fix(px, py+oy, b);
                                }
                            }
                        }
                        else {
                            if (f.needsFixing(b, data.getBlock(px-1, py + oy))) {
                                f.fix(px, py + oy, b);
                            }
                        }
                    }
                }
                for (int oy = 0; oy < data.sceneHeight; ++oy) {
                    Block b = data.getBlock(px + data.sceneWidth-1, py + oy);
                    for (IScreenEdgeFixer f : fixes) {
                        setRenderCoordsFromPos(px + data.sceneWidth-1, py + oy);
                        // The right column is at the map edge when the next column would be at
                        // fullWidth or beyond.
                        if (px+data.sceneWidth >= data.fullWidth) {
                            if (data.isWithinUsedGroup(new Vec2I(px+data.sceneWidth-1, py+oy))) {
                                if (f.needsFixingEdge(px+data.sceneWidth, py+oy, b)) {
                                    f.fix(px+data.sceneWidth-1, py+oy, b);
                                }
                            }
                        }
                        else {
                            // Compares with the first column of the screen to the right.
                            if (f.needsFixing(b, data.getBlock(px+data.sceneWidth, py + oy))) {
                                f.fix(px + data.sceneWidth-1, py + oy, b);
                            }
                        }
                    }
                }
            }
        }
    }
}
