/*
 * Resets a scene to a uniform floor: generation removes the scene-load hook and every mob, then
 * fills every cell with one tile index, which defaults to 0 and can be changed with setFillTile
 * before the next generation.
 */
package net.dorneto.inceptus.generator.scenegen;

import java.util.Random;

import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public class BlankSceneGenerator extends SceneGenerator {

    private int tileIndex;

    public BlankSceneGenerator(Random rand, int tileIndex) {
        super(rand);
        this.tileIndex = tileIndex;
    }

    public BlankSceneGenerator(Random rand) {
        this(rand, 0);
    }

    public void setFillTile(int tileIndex) {
        this.tileIndex = tileIndex;
    }

    @Override
    protected void generateMainImpl(Scene scene) {
        scene.setOnSceneLoad(null);
        scene.clearMobs();
        scene.fill(new Block(null, tileIndex));
    }
}
