/*
 * Replaces 2x2 groups of small obstacle tiles with the four quarters of a big obstacle tile, then
 * repairs places where big obstacles meet or overlap. For each kind in KINDS it runs five full
 * scans over every 2x2 window, and a window is touched only when its four blocks share one
 * appearance index. The first scan builds big blocks. The later scans rewrite windows that
 * straddle blocks already built, using bt+4 on the window's a-c diagonal and bt+5 on its r-b
 * diagonal. Each scan reads what earlier scans wrote, so their order matters.
 */
package net.dorneto.inceptus.generator.util;

import net.dorneto.inceptus.model.ITileable;
import net.dorneto.inceptus.model.block.Block;

public class BigRockAutotiler {
    
    /**
     * Pairs the index of the small tile with the first of six consecutive big-tile indices, bt
     * through bt+5.
     */
    private static class TileKind {
        public int mini, big;
        public TileKind(int mini, int big) {
            this.mini = mini;
            this.big = big;
        }
    }
    /**
     * The second kind's small index, 102, is the index BushesToTreeAutotiler writes.
     */
    private static TileKind[] KINDS = {
        new TileKind(36,96),
        new TileKind(102,103),
    };
    
    /**
     * isTmx only changes the scan bounds below.
     */
    public static void tile(ITileable tileable, boolean isTmx) {
        tileBigObstacles(tileable, isTmx);
    }
    
    private static void tileBigObstacles(ITileable tileable, boolean isTmx) {
        // dx and dy shrink the range of window top-left corners by one column and one row; with
        // isTmx they are zero, so x runs to width - 1 and y to height - 1.
        int dy=1, dx=1;
        if (isTmx) {
            dy = dx = 0;
        }
        for (TileKind kind : KINDS) {
            final int mt = kind.mini;
            final int bt = kind.big;
            // Window layout: a is (x, y), r is (x+1, y), b is (x, y+1), c is (x+1, y+1). This
            // first scan turns four small tiles into bt+0..bt+3 in that order. Windows are
            // rewritten at once while y is scanned inside x, so a 3x2 run of small tiles becomes
            // one big block in columns 0-1, and column 2 stays small because the window at x=1 now
            // holds bt+1 and bt+3.
            for (int x = 0; x < tileable.getWidth() - dx; ++x) {
                for (int y = 0; y < tileable.getHeight() - dy; ++y) {
                    Block a = tileable.getBlock(x,y);
                    Block r = tileable.getBlock(x+1,y);
                    Block b = tileable.getBlock(x,y+1);
                    Block c = tileable.getBlock(x+1,y+1);
                    if (a.getAppearanceIndex() == r.getAppearanceIndex() &&
                        a.getAppearanceIndex() == b.getAppearanceIndex() &&
                        a.getAppearanceIndex() == c.getAppearanceIndex() &&
                        a.getIndex() == mt &&
                        r.getIndex() == mt &&
                        b.getIndex() == mt &&
                        c.getIndex() == mt) {
                        a.reset(bt + 0);
                        r.reset(bt + 1);
                        b.reset(bt + 2);
                        c.reset(bt + 3);
                    }
                }
            }
            // Matches the window centred on the corner where four big blocks touch: a is the
            // bottom-right quarter of the upper-left block and c is the top-left quarter of the
            // lower-right one. These four quarters become bt+4 on the a-c diagonal and bt+5 on the
            // r-b diagonal.
            for (int x = 0; x < tileable.getWidth() - dx; ++x) {
                for (int y = 0; y < tileable.getHeight() - dy; ++y) {
                    Block a = tileable.getBlock(x,y);
                    Block r = tileable.getBlock(x+1,y);
                    Block b = tileable.getBlock(x,y+1);
                    Block c = tileable.getBlock(x+1,y+1);
                    
                    if (a.getAppearanceIndex() == r.getAppearanceIndex() &&
                        a.getAppearanceIndex() == b.getAppearanceIndex() &&
                        a.getAppearanceIndex() == c.getAppearanceIndex() &&
                        a.getIndex() == bt+3 &&
                        r.getIndex() == bt+2 &&
                        b.getIndex() == bt+1 &&
                        c.getIndex() == bt+0) {
                        a.reset(bt+4);
                        r.reset(bt+5);
                        b.reset(bt+5);
                        c.reset(bt+4);
                    }
                }
            }
            // Handles windows with one neighbouring big-block quarter and three small tiles: the
            // small ones become the matching quarters of a new big block, and the neighbour's
            // quarter becomes bt+4 or bt+5.
            for (int x = 0; x < tileable.getWidth() - dx; ++x) {
                for (int y = 0; y < tileable.getHeight() - dy; ++y) {
                    Block a = tileable.getBlock(x,y);
                    Block r = tileable.getBlock(x+1,y);
                    Block b = tileable.getBlock(x,y+1);
                    Block c = tileable.getBlock(x+1,y+1);
                    
                    if (a.getAppearanceIndex() == r.getAppearanceIndex() &&
                        a.getAppearanceIndex() == b.getAppearanceIndex() &&
                        a.getAppearanceIndex() == c.getAppearanceIndex()) {
                        // Example for the kind (36, 96): a = 99 with r, b and c at 36 becomes a =
                        // 100, r = 97, b = 98, c = 99.
                        if (a.getIndex() == bt+3 && r.getIndex() == mt && b.getIndex() == mt && c.getIndex() == mt) {
                            a.reset(bt+4);
                            r.reset(bt+1);
                            b.reset(bt+2);
                            c.reset(bt+3);
                        }
                        if (a.getIndex() == mt && r.getIndex() == mt && b.getIndex() == bt+1 && c.getIndex() == mt) {
                            a.reset(bt+0);
                            r.reset(bt+1);
                            b.reset(bt+5);
                            c.reset(bt+3);
                        }
                        if (a.getIndex() == mt && r.getIndex() == mt && b.getIndex() == mt && c.getIndex() == bt+0) {
                            a.reset(bt+0);
                            r.reset(bt+1);
                            b.reset(bt+2);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == mt && r.getIndex() == bt+2 && b.getIndex() == mt && c.getIndex() == mt) {
                            a.reset(bt+0);
                            r.reset(bt+5);
                            b.reset(bt+2);
                            c.reset(bt+3);
                        }
                    }
                }
            }
            // Same idea with two neighbouring quarters and two small tiles, covering the six ways
            // two of the four corners can already be taken.
            for (int x = 0; x < tileable.getWidth() - dx; ++x) {
                for (int y = 0; y < tileable.getHeight() - dy; ++y) {
                    Block a = tileable.getBlock(x,y);
                    Block r = tileable.getBlock(x+1,y);
                    Block b = tileable.getBlock(x,y+1);
                    Block c = tileable.getBlock(x+1,y+1);
                    
                    if (a.getAppearanceIndex() == r.getAppearanceIndex() &&
                        a.getAppearanceIndex() == b.getAppearanceIndex() &&
                        a.getAppearanceIndex() == c.getAppearanceIndex()) {
                        if (a.getIndex() == bt+3 && r.getIndex() == mt && b.getIndex() == bt+1 && c.getIndex() == mt) {
                            a.reset(bt+4);
                            r.reset(bt+1);
                            b.reset(bt+5);
                            c.reset(bt+3);
                        }
                        if (a.getIndex() == mt && r.getIndex() == mt && b.getIndex() == bt+1 && c.getIndex() == bt+0) {
                            a.reset(bt+0);
                            r.reset(bt+1);
                            b.reset(bt+5);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == mt && r.getIndex() == bt+2 && b.getIndex() == mt && c.getIndex() == bt+0) {
                            a.reset(bt+0);
                            r.reset(bt+5);
                            b.reset(bt+2);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == bt+3 && r.getIndex() == bt+2 && b.getIndex() == mt && c.getIndex() == mt) {
                            a.reset(bt+4);
                            r.reset(bt+5);
                            b.reset(bt+2);
                            c.reset(bt+3);
                        }
                        if (a.getIndex() == bt+3 && r.getIndex() == mt && b.getIndex() == mt && c.getIndex() == bt+0) {
                            a.reset(bt+4);
                            r.reset(bt+1);
                            b.reset(bt+2);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == mt && r.getIndex() == bt+2 && b.getIndex() == bt+1 && c.getIndex() == mt) {
                            a.reset(bt+0);
                            r.reset(bt+5);
                            b.reset(bt+5);
                            c.reset(bt+3);
                        }
                    }
                }
            }
            // Last scan: three corners already hold neighbouring quarters and one is small, in
            // each of the four positions; only the small corner ends as a plain quarter.
            for (int x = 0; x < tileable.getWidth() - dx; ++x) {
                for (int y = 0; y < tileable.getHeight() - dy; ++y) {
                    Block a = tileable.getBlock(x,y);
                    Block r = tileable.getBlock(x+1,y);
                    Block b = tileable.getBlock(x,y+1);
                    Block c = tileable.getBlock(x+1,y+1);
                    
                    if (a.getAppearanceIndex() == r.getAppearanceIndex() &&
                        a.getAppearanceIndex() == b.getAppearanceIndex() &&
                        a.getAppearanceIndex() == c.getAppearanceIndex()) {
                        if (a.getIndex() == mt && r.getIndex() == bt+2 && b.getIndex() == bt+1 && c.getIndex() == bt+0) {
                            a.reset(bt+0);
                            r.reset(bt+5);
                            b.reset(bt+5);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == bt+3 && r.getIndex() == mt && b.getIndex() == bt+1 && c.getIndex() == bt+0) {
                            a.reset(bt+4);
                            r.reset(bt+1);
                            b.reset(bt+5);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == bt+3 && r.getIndex() == bt+2 && b.getIndex() == mt && c.getIndex() == bt+0) {
                            a.reset(bt+4);
                            r.reset(bt+5);
                            b.reset(bt+2);
                            c.reset(bt+4);
                        }
                        if (a.getIndex() == bt+3 && r.getIndex() == bt+2 && b.getIndex() == bt+1 && c.getIndex() == mt) {
                            a.reset(bt+4);
                            r.reset(bt+5);
                            b.reset(bt+5);
                            c.reset(bt+3);
                        }
                    }
                }
            }
        }
    }
}
