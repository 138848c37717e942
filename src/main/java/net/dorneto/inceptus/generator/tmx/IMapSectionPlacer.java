/*
 * Declares the services a section gets while placing itself: a shared Random, lookups of scenes,
 * blocks and within-scene offsets by tile coordinates, label positions and sizes with the blocks
 * or positions they cover, mob id creation, and point-of-interest and reachability marks.
 * MapSectionPlacer implements it over a whole map and SceneSectionPlacer over a single scene.
 */
package net.dorneto.inceptus.generator.tmx;

import java.util.Random;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public interface IMapSectionPlacer {
    Random random();
    Scene scene(Vec2I tilePos);
    Scene scene(int x, int y);
    Vec2I sceneIndex(int x, int y);
    Vec2I offsetWithinScene(Vec2I tilePos);
    Vec2I offsetWithinScene(int x, int y);
    Block block(Vec2I pos);
    Block block(int x, int y);
    Vec2I label(String label);
    Vec2I labelSize(String label);
    Block labeledBlock(String label);
    Block[] labeledBlocks(String label);
    Vec2I[] labeledVec2I(String label);
    Scene labeledScene(String label);
    Vec2I[] posWithin(Vec2I topleft, Vec2I size);
    Block[] blocksWithin(Vec2I offset, Vec2I size);
    String makeDeterministicMobId(Scene scene);
    void markPointOfInterest(int x, int y);
    void markReachable(int x, int y);
}
