/*
 * Turns runs of rock (index 36) into ledges two tiles wide. runImpl scans the map, and for each
 * rock tile a coin flip decides whether a horizontal or a vertical ledge is tried first, with the
 * other as a fallback. Each try measures a run of paired rock tiles, needs at least four, and
 * rewrites the run with end caps and middle tiles. Rewritten tiles are no longer rock, so the scan
 * never reuses them.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Random;

public class RockToLedgePhase extends OverworldPhase {

    public RockToLedgePhase(Random r) {
        super(r);
    }

    protected boolean isReplaceable(int x, int y) {
        return data.getBlock(x, y).getIndex() == 36; // rock
    }

    @Override
    protected void runImpl() throws RetryException {
        // Starting at 1 and stopping two short keeps the x-1, x+2, y-1 and y+2 probes of the
        // starting cell on the map.
        for (int x = 1; x < data.fullWidth-2; ++x) {
            for (int y = 1; y < data.fullHeight-2; ++y) {
                if (!isReplaceable(x, y)) continue;
                if (r.nextBoolean()) {
                    if (!tryHorizontalLedge(x, y)) tryVerticalLedge(x, y);
                } else {
                    if (!tryVerticalLedge(x, y)) tryHorizontalLedge(x, y);
                }
            }
        }
    }

    protected int tileIndex(int x, int y) {
        return data.getBlock(x, y).getIndex();
    }

    /**
     * Counts from x while rows y and y+1 are both rock, the tile above isn't 7 and the tile below
     * row y+1 isn't 2. Those are the indices a horizontal middle writes to its lower and upper
     * rows. Runs under four tiles are refused. Example: len 5 from x = 10 puts caps at columns 10
     * and 14 and middle tiles at 11 to 13.
     */
    protected boolean tryHorizontalLedge(int x, int y) {
        int len = 0;
        for (int i = x; i < data.fullWidth &&
                isReplaceable(i, y) && isReplaceable(i, y+1) &&
                tileIndex(i, y-1) != 7 && tileIndex(i, y+2) != 2; ++i)
            ++len;
        if (len < 4) return false;

        for (int i = x+1; i < x+len-1; ++i) {
            data.getBlock(i, y).reset(2);
            data.getBlock(i, y).setAppearanceIndex(0);
            data.getBlock(i, y+1).reset(7);
            data.getBlock(i, y+1).setAppearanceIndex(0);
        }
        data.getBlock(x, y).reset(1);
        data.getBlock(x, y).setAppearanceIndex(0);
        data.getBlock(x, y+1).reset(6);
        data.getBlock(x, y+1).setAppearanceIndex(0);
        data.getBlock(x+len-1, y).reset(3);
        data.getBlock(x+len-1, y).setAppearanceIndex(0);
        data.getBlock(x+len-1, y+1).reset(8);
        data.getBlock(x+len-1, y+1).setAppearanceIndex(0);
        return true;
    }

    /**
     * Works like tryHorizontalLedge on columns x and x+1, refusing runs that border the 5 or 4
     * indices a vertical middle writes. Example: len 4 from y = 20 puts caps at rows 20 and 23 and
     * middle tiles at rows 21 and 22.
     */
    protected boolean tryVerticalLedge(int x, int y) {
        int len = 0;
        for (int j = y; j < data.fullHeight &&
                isReplaceable(x, j) && isReplaceable(x+1, j) &&
                tileIndex(x-1, j) != 5 && tileIndex(x+2, j) != 4; ++j)
            ++len;
        if (len < 4) return false;

        for (int j = y+1; j < y+len-1; ++j) {
            data.getBlock(x, j).reset(4);
            data.getBlock(x, j).setAppearanceIndex(0);
            data.getBlock(x+1, j).reset(5);
            data.getBlock(x+1, j).setAppearanceIndex(0);
        }
        data.getBlock(x, y).reset(1);
        data.getBlock(x, y).setAppearanceIndex(0);
        data.getBlock(x+1, y).reset(3);
        data.getBlock(x+1, y).setAppearanceIndex(0);
        data.getBlock(x, y+len-1).reset(6);
        data.getBlock(x, y+len-1).setAppearanceIndex(0);
        data.getBlock(x+1, y+len-1).reset(8);
        data.getBlock(x+1, y+len-1).setAppearanceIndex(0);
        return true;
    }

    @Override
    public void render(Graphics2D g) {}

}
