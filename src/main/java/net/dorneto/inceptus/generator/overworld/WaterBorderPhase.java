/*
 * Sets every cell on the four edges of the terrain matrix to 0.0, the height WaterGroupingPhase
 * treats as water.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

public class WaterBorderPhase extends TerrainPhase {

    public WaterBorderPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() {
        for (int i = 0; i < data.terrain.getCols(); ++i) {
            data.terrain.set(i, 0, 0.0);
            data.terrain.set(i, data.terrain.getRows()-1, 0.0);
        }
        for (int j = 0; j < data.terrain.getRows(); ++j) {
            data.terrain.set(0, j, 0.0);
            data.terrain.set(data.terrain.getCols()-1, j, 0.0);
        }
    }

}
