/*
 * Replaces each terrain value with one of HEIGHT_COUNT+1 discrete levels, stored as
 * level/HEIGHT_COUNT.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.MatrixD;

public strictfp class TerrainStepperPhase extends TerrainPhase {
    public static final int HEIGHT_COUNT = 5;

    public TerrainStepperPhase(Random r) {
        super(r);
    }

    public double cliffCurve(double x) {
        // Maps 0 to 0 and 1 to 1 and lifts values in between; for example, 0.25 gives (0.5+0.25)/2
        // = 0.375.
        return (Math.sqrt(x) + x)/2;
    }

    public int heightCurve(double x) {
        if (x <= 0) {
            return 0;
        }
        // Any positive input gives at least level 1; for example, 0.25 gives (int)(0.375*4)+1 = 2,
        // and 1.0 gives 5.
        return ((int)(cliffCurve(x) * (HEIGHT_COUNT-1))) + 1;
    }

    @Override
    protected void runImpl() {
        MatrixD terrain = data.terrain;
        for (int x = 0; x < terrain.getCols(); ++x) {
            for (int y = 0; y < terrain.getRows(); ++y) {
                terrain.set(x, y, (heightCurve(terrain.get(x, y)) + 0.0) / HEIGHT_COUNT);
            }
        }
    }

    public static int discreteHeight(double x) {
        // Truncation turns a stored level/HEIGHT_COUNT back into its level; for example, 2/5 gives
        // 2.
        return (int)(x*HEIGHT_COUNT);
    }
}
