/*
 * Reshapes the existing terrain values into a height profile. A top band falls from 0.7 toward
 * 0.2, a middle band sits at 0.2, and a bottom band falls below 0.2. The existing value at each
 * cell is added as variation, and every result is clamped at 0.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Random;

import net.dorneto.gameutil.MatrixD;

public strictfp class TerrainPhase extends OverworldPhase {

    public TerrainPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() {
        int w = data.fullWidth;
        int h = data.fullHeight;
        MatrixD terrain = data.terrain;
        // The bottom band is half a scene high plus up to 20% of the map height; the top band is
        // one scene high plus up to 25%.
        double bottomHeight = r.nextDouble()*h*0.2 + (data.sceneHeight/2);
        double topHeight = r.nextDouble()*h*0.25 + data.sceneHeight;
        double minV = -0.3;
        double midV = 0.2;
        double topV = 0.7;

        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                double v;
                if (y < topHeight) {
                    // t runs from 1 at y=0 down toward 0 at the band's end; for example, y =
                    // topHeight/2 gives t = 0.5 and a base v of 0.45.
                    double t = (topHeight - y) / topHeight;
                    v = midV + t*(topV-midV);
                    // Positive variation is scaled by 1+7t and negative variation by 1+3t, then by
                    // 1-v, and the sum is clamped to [0,1].
                    v = Math.min(1.0, Math.max(0.0, v + (1.0+(terrain.get(x, y) > 0.0 ? 7 : 3)*t)*terrain.get(x, y)*(1.0-v)));
                }
                else if (y < h - bottomHeight) {
                    v = midV;
                    v = v + terrain.get(x, y)*(1.0-v);
                }
                else {
                    // The base falls linearly from midV at the band's top to minV at y=h.
                    v = minV + (h-y)/bottomHeight * (midV - minV);
                    v = v + terrain.get(x, y)*(1.0-v);
                }
                terrain.set(x, y, Math.max(v, 0.0));
            }
        }
    }

    @Override
    public void render(Graphics2D g) {
        RenderHelpers.renderTerrain(g, data.terrain);
    }
}
