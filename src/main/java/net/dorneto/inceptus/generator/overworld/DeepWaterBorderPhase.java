/*
 * Resets every block on the outermost ring of the full map to block value 128.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Random;

public class DeepWaterBorderPhase
        extends OverworldPhase {

    public DeepWaterBorderPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() throws RetryException {
        // A step of fullHeight-1 visits only the top and bottom rows; the second loop does the
        // same for the left and right columns, so the corners are reset twice.
        for (int x=0; x<data.fullWidth; ++x)
            for (int y=0; y<data.fullHeight; y += data.fullHeight-1)
                data.getBlock(x,y).reset(128);
        for (int y=0; y<data.fullHeight; ++y)
            for (int x=0; x<data.fullWidth; x += data.fullWidth-1)
                data.getBlock(x,y).reset(128);
    }

    @Override
    public void render(Graphics2D g) {
    }

}
