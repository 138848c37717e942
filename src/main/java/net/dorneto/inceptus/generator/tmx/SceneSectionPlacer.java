/*
 * Implements the placer over one Scene with no map around it: every scene lookup returns that
 * scene, the scene index is always (0, 0), and coordinates are only shifted by baseOffs, with no
 * split into scenes. Labels are unsupported, so label and size lookups give null and the labeled
 * array lookups give empty arrays, while labeledScene still returns the scene.
 */
package net.dorneto.inceptus.generator.tmx;

import java.util.Random;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public class SceneSectionPlacer implements IMapSectionPlacer {
    public final Random random;
    public final Scene scene;
    public final Vec2I baseOffs;

    public SceneSectionPlacer(Random random, Scene scene, Vec2I baseOffs) {
        this.random = random;
        this.scene = scene;
        this.baseOffs = baseOffs;
    }

    @Override
    public Random random() {
        return random;
    }

    @Override
    public Scene scene(Vec2I tilePos) {
        return scene;
    }

    @Override
    public Scene scene(int x, int y) {
        return scene;
    }

    @Override
    public Vec2I sceneIndex(int x, int y) {
        return new Vec2I(0,0);
    }

    @Override
    public Vec2I offsetWithinScene(Vec2I tilePos) {
        return offsetWithinScene(tilePos.x, tilePos.y);
    }

    /**
     * No remainder is taken: (3, 4) with baseOffs (10, 0) gives (13, 4) whatever the scene size.
     */
    @Override
    public Vec2I offsetWithinScene(int x, int y) {
        return new Vec2I(x,y).add(baseOffs);
    }

    @Override
    public Block block(Vec2I pos) {
        return block(pos.x, pos.y);
    }

    @Override
    public Block block(int x, int y) {
        Vec2I pos = baseOffs.add(x, y);
        // Uses the scene's Vec2I overload of getBlock on the shifted position.
        return scene.getBlock(pos);
    }

    @Override
    public Vec2I label(String label) {
        return null;
    }

    @Override
    public Block labeledBlock(String label) {
        return null;
    }

    @Override
    public Scene labeledScene(String label) {
        return scene;
    }

    @Override
    public Vec2I labelSize(String label) {
        return null;
    }

    @Override
    public Block[] labeledBlocks(String label) {
        return new Block[0];
    }

    @Override
    public Vec2I[] labeledVec2I(String label) {
        return new Vec2I[0];
    }

    /**
     * Same column-major fill as MapSectionPlacer, with topleft used as given; baseOffs is not
     * added here, and only comes in when blocksWithin calls block().
     */
    @Override
    public Vec2I[] posWithin(Vec2I topleft, Vec2I size) {
        Vec2I[] es = new Vec2I[size.x * size.y];
        int c = 0;
        for (int x = 0; x < size.x; ++x)
            for (int y = 0; y < size.y; ++y)
                es[c++] = new Vec2I(topleft.x+x, topleft.y+y);
        assert c == es.length;
        return es;
    }

    @Override
    public Block[] blocksWithin(Vec2I topleft, Vec2I size) {
        Block[] es = new Block[size.x * size.y];
        int c = 0;
        for (int x = 0; x < size.x; ++x)
            for (int y = 0; y < size.y; ++y)
                es[c++] = block(topleft.x + x, topleft.y + y);
        assert c == es.length;
        return es;
    }

    /**
     * Same id scheme as MapSectionPlacer: the name ends with the scene's current mob count.
     */
    @Override
    public String makeDeterministicMobId(Scene scene) {
        return scene.makeMobId("MapSection-mob-"+Integer.toString(scene.getMobs().size()));
    }

    @Override
    public void markPointOfInterest(int x, int y) {}

    @Override
    public void markReachable(int x, int y) {}
}
