/*
 * Builds a walled room on top of the blank fill. The parent first clears the scene and fills it,
 * then placeWalls writes four corner tiles and the straight edge runs through a pluggable placer,
 * so other callers can reuse the same wall layout with their own placement rule.
 */
package net.dorneto.inceptus.generator.scenegen;

import java.util.Random;

import net.dorneto.inceptus.model.Scene;

public class EmptyRoomGenerator extends BlankSceneGenerator {

    public interface IWallBlockPlacer {
        public void place(Scene scene, int x, int y, int tile);
    }
    public static class OrdinaryWallBlockPlacer implements IWallBlockPlacer {
        @Override
        public void place(Scene scene, int x, int y, int tile) {
            scene.setBlock(x, y, tile);
        }
    }

    public EmptyRoomGenerator(Random rand) {
        super(rand);
    }

    @Override
    protected void generateMainImpl(Scene scene) {
        super.generateMainImpl(scene);
        placeWalls(scene, new OrdinaryWallBlockPlacer());
    }

    /**
     * Corners are written first and both loops run from 1 to size-2, so each border cell is
     * written exactly once. For example, on a 20x11 scene the top and bottom runs cover x=1..18
     * and the side runs cover y=1..9.
     */
    public static void placeWalls(Scene scene, IWallBlockPlacer placer) {
        placer.place(scene, 0, 0, 9);
        placer.place(scene, scene.getWidth()-1, 0, 10);
        placer.place(scene, 0, scene.getHeight()-1, 11);
        placer.place(scene, scene.getWidth()-1, scene.getHeight()-1, 12);

        for (int x = 1; x < scene.getWidth()-1; ++x) {
            placer.place(scene, x, 0, 7);
            placer.place(scene, x, scene.getHeight()-1, 2);
        }

        for (int y = 1; y < scene.getHeight()-1; ++y) {
            placer.place(scene, 0, y, 5);
            placer.place(scene, scene.getWidth()-1, y, 4);
        }
    }
}
