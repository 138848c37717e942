/*
 * Resolves section-relative tile coordinates on a GameMap made of equal-size scenes. It adds
 * baseOffs, then splits the global position into a scene index by dividing by the scene size and
 * an offset inside that scene by taking the remainder. The static helpers do this split for any
 * map, while the instance methods add baseOffs first and answer label lookups from the maps passed
 * in. For example, with 20x15 scenes, global (45, 7) lies in scene (2, 0) at offset (5, 7).
 */
package net.dorneto.inceptus.generator.tmx;

import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public class MapSectionPlacer implements IMapSectionPlacer {
    public final Random random;
    public final GameMap map;
    public final Vec2I baseOffs;
    public final Vec2I sceneSize;
    public final Map<String,Vec2I> labels;
    public final Map<String,Vec2I> labelSizes;
    
    /**
     * Takes the size of one arbitrary scene as the size of all of them; the division and remainder
     * below rely on every scene sharing it.
     */
    public static Vec2I getSceneSize(GameMap map) {
        Scene s = CollectionUtil.getOne(map.getScenes());
        return new Vec2I(s.getWidth(), s.getHeight());
    }
    
    public static Vec2I getSceneIndex(GameMap map, Vec2I v) {
        Vec2I ss = getSceneSize(map);
        return new Vec2I(v.x / ss.x, v.y / ss.y);
    }
    
    public static Scene getScene(GameMap map, Vec2I v) {
        Vec2I index = getSceneIndex(map, v);
        return map.getScene(index.x, index.y);
    }
    
    public static Vec2I getOffsetWithinScene(GameMap map, Vec2I v) {
        Vec2I ss = getSceneSize(map);
        return new Vec2I(v.x % ss.x, v.y % ss.y);
    }
    
    /**
     * Returns null when the map has no scene at the computed index, instead of asking a missing
     * scene for a block.
     */
    public static Block getBlock(GameMap map, Vec2I v) {
        Scene s = getScene(map, v);
        if (s == null) return null;
        Vec2I os = getOffsetWithinScene(map, v);
        return s.getBlock(os.x, os.y);
    }
    
    /**
     * labels and labelSizes are stored by reference as given; sceneSize is computed once here.
     */
    public MapSectionPlacer(Random random,
                            GameMap map,
                            Vec2I baseOffs,
                            Map<String, Vec2I> labels,
                            Map<String, Vec2I> labelSizes) {
        super();
        this.random = random;
        this.map = map;
        this.baseOffs = baseOffs;
        this.labels = labels;
        this.labelSizes = labelSizes;
        sceneSize = getSceneSize(map);
    }

    @Override
    public Random random() {
        return random;
    }

    @Override
    public Scene scene(Vec2I tilePos) {
        return scene(tilePos.x, tilePos.y);
    }

    @Override
    public Scene scene(int x, int y) {
        return getScene(map, baseOffs.add(x, y));
    }

    @Override
    public Vec2I sceneIndex(int x, int y) {
        return getSceneIndex(map, baseOffs.add(x, y));
    }

    @Override
    public Vec2I offsetWithinScene(Vec2I tilePos) {
        return offsetWithinScene(tilePos.x, tilePos.y);
    }

    @Override
    public Vec2I offsetWithinScene(int x, int y) {
        return getOffsetWithinScene(map, baseOffs.add(x, y));
    }

    @Override
    public Block block(Vec2I pos) {
        return block(pos.x, pos.y);
    }

    @Override
    public Block block(int x, int y) {
        Vec2I pos = baseOffs.add(x, y);
        return getBlock(map, pos);
    }

    @Override
    public Vec2I label(String label) {
        return labels.get(label);
    }

    /**
     * An unknown label makes label() return null, and block(Vec2I) then fails when it reads the x
     * field.
     */
    @Override
    public Block labeledBlock(String label) {
        return block(label(label));
    }

    @Override
    public Scene labeledScene(String label) {
        return scene(label(label));
    }

    @Override
    public Vec2I labelSize(String label) {
        return labelSizes.get(label);
    }
    
    /**
     * Needs both a position and a size for the label; the covered area starts at the label's
     * position.
     */
    @Override
    public Block[] labeledBlocks(String label) {
        return blocksWithin(label(label), labelSize(label));
    }
    
    @Override
    public Vec2I[] labeledVec2I(String label) {
        return posWithin(label(label), labelSize(label));
    }
    
    /**
     * Fills the array column by column (x outer, y inner), so a 2x2 area from (5,3) gives (5,3),
     * (5,4), (6,3), (6,4); blocksWithin uses the same order.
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

    @Override
    public String makeDeterministicMobId(Scene scene) {
        // The name passed to makeMobId ends with the scene's current mob count, so it depends only
        // on how many mobs the scene already holds.
        return scene.makeMobId("MapSection-mob-"+Integer.toString(scene.getMobs().size()));
    }

    @Override
    public void markPointOfInterest(int x, int y) {}

    @Override
    public void markReachable(int x, int y) {}
}
