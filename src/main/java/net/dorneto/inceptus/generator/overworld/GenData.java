/*
 * Holds the shared state of overworld generation: map and scene sizes, terrain, tile groups,
 * biomes, the item puzzle, the position sets and the per-position mapping records. Positions are
 * in whole-map tile coordinates, and the helpers split them into a scene plus an in-scene tile
 * using integer division and remainder by the size of scene (0,0). The tile-to-group index and the
 * item-to-level index are built on first use from `groups` and `levels`, so those must be filled
 * before the first lookup, and later edits to them are not seen. Mapping records are created on
 * demand, one per position.
 */
package net.dorneto.inceptus.generator.overworld;

import assets.Assets;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.MatrixD;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2IMap;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.gameutil.algorithms.MaximalRectangle;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.generator.overworld.importantobjs.OverworldObjectRegistry;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.constraints.ColorMap;

public class GenData {
    public OverworldMapGenerator.Params params;

    public final IWorld world;
    public final GameMap map;
    public final int mapWidth;
    public final int mapHeight;
    public final int sceneWidth;
    public final int sceneHeight;
    public final int fullWidth;
    public final int fullHeight;
    
    public String worldName;
    public String normalizedWorldName;

    public MatrixD terrain;
    public List<Group> groups;
    public List<Group> waterGroups;
    public List<Group> deadEnds;

    /**
     * Mutable mapping record for one position. The getters return the fields themselves, so the
     * `links` set handed out is the live `EnumSet`. A new record starts as a normal room with no
     * item, not a freebie, no ladder, no dungeon, town or warp info and no title.
     */
    public static class WIPSceneMappingLinks implements ISceneMappingLinks {
        public Set<Direction> links;
        
        public RoomKind roomKind;
        public boolean item;
        public boolean freebie;
        
        public boolean ladder;
        
        public DungeonInfo dungeonInfo;
        public TownInfo townInfo;
        public WarpInfo warpInfo;

        public String title;
        
        public WIPSceneMappingLinks() {
            links = EnumSet.noneOf(Direction.class);
            roomKind = RoomKind.NORMAL;
            item = freebie = false;
            ladder = false;
            dungeonInfo = null;
            townInfo = null;
            warpInfo = null;
            title = null;
        }

        @Override
        public Set<Direction> getLinks() {
            return links;
        }

        @Override
        public RoomKind getRoomKind() {
            return roomKind;
        }

        @Override
        public boolean isFreebie() {
            return freebie;
        }

        @Override
        public boolean hasItem() {
            return item;
        }

        @Override
        public DungeonInfo getDungeonInfo() {
            return dungeonInfo;
        }

        @Override
        public TownInfo getTownInfo() {
            return townInfo;
        }

        @Override
        public WarpInfo getWarpInfo() {
            return warpInfo;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    public List<Group> optionalObjectGroups = new ArrayList<Group>();
    public List<Biome> biomes;
    public Vec2IMap<Biome> biomeExceptionTiles;

    public int biomePaletteVariant;

    public Array2D<GenScene> scenes;
    public Vec2ISet guessedDoorways;
    public Vec2ISet doorways;
    public Vec2ISet illegalDoorPosns;
    public Vec2ISet mobPositions;
    public Vec2ISet illegalMobPosns;
    public Vec2ISet blackboxes;
    public Vec2ISet pois;
    public Vec2ISet reachables;

    public LinkedHashSet<String> illegalMobScenes;
    public LinkedHashSet<Pair<Integer, Integer>> joinableGroups;
    public LinkedHashSet<Integer> townGroups;
    public LinkedHashMap<Integer, Double> chaosModifiers;
    public IDungeon itemPuzzle;
    public ColorMap itemPuzzleInput;
    public List<List<Group>> keyLevelGroups;
    public int lowestDungeon;

    public TowerGamePlanner.Level[] levels;

    public List<OverworldSpatialGenerator> spatialGenerators;

    /**
     * Cache from tile position to index in `groups`, filled once by `getGroupPosns`.
     */
    private Vec2IMap<Integer> groupPosns;

    protected Vec2IMap<WIPSceneMappingLinks> mappingData;

    /**
     * Cache from item id to level index, filled once by `getLevelItemObtainedOn`.
     */
    private Map<String, Integer> itemObtainedLevels;

    public OverworldObjectRegistry impObjRegistry;
    public Map<Integer, Group> objectLocations;
    
    public boolean cavernous;
    
    public CaveManager caveManager;

    public int groves;
    
    public JSON config;
    
    public GenData(IWorld world, GameMap map) {
        this.world = world;
        this.map = map;
        mapWidth = map.getWidth();
        mapHeight = map.getHeight();
        Scene scene0 = map.getScene(0, 0);
        sceneWidth = scene0.getWidth();
        sceneHeight = scene0.getHeight();
        // Size of the whole map in tiles, for example 8 scenes of 16 tiles give a `fullWidth` of
        // 128.
        fullWidth = mapWidth * sceneWidth;
        fullHeight = mapHeight * sceneHeight;
        
        // Collections that need to not be null while generating
        mobPositions = new Vec2ISet();
        illegalMobPosns = new Vec2ISet();
        illegalMobScenes = new LinkedHashSet<String>();
        townGroups = new LinkedHashSet<Integer>();
        blackboxes = new Vec2ISet();
        pois = new Vec2ISet();
        reachables = new Vec2ISet();
        chaosModifiers = new LinkedHashMap<Integer, Double>();
        mappingData = new Vec2IMap<WIPSceneMappingLinks>();
        objectLocations = new LinkedHashMap<Integer, Group>();
        
        cavernous = false;
        
        // The overworld generation settings are loaded once, when this object is constructed.
        config = Assets.getInstance().getLoader(JSONLoader.class)
                .get("/generation/overworld.json");
    }
    
    /**
     * Builds the id-to-level map on the first call and skips null item slots. If an id appears in
     * several levels, the later `put` overwrites, so the highest level index wins.
     */
    public int getLevelItemObtainedOn(GameItem item) {
        if (itemObtainedLevels == null) {
            itemObtainedLevels = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < levels.length; i++)
                for (int c = 0; c < levels[i].items.length; c++)
                    if (levels[i].items[c] != null)
                        itemObtainedLevels.put(levels[i].items[c].id(), i);
        }
        
        // Ids found in no level give `Integer.MAX_VALUE`, so any comparison against a level number
        // treats them as never obtained before it.
        if (itemObtainedLevels.containsKey(item.id())) {
            return itemObtainedLevels.get(item.id());
        }
        // "item" is either a special state or the item will be obtained at the
        // end of the game
        return Integer.MAX_VALUE;
    }

    /**
     * `so` is the negative origin of the tile's scene, so adding it gives the in-scene tile. With
     * a scene width of 16, the tile (37,5) gives an offset of (-32,0) and a fixed position of
     * (5,5). Returns the first mob whose floored position matches, or null.
     */
    public Mob getMob(Scene scene, Vec2I wfpos) {
        Vec2I so = getSceneOffset(wfpos);
        Vec2I fixedpos = wfpos.add(so.x, so.y);
        for (Mob m : scene.getMobs()) {
            if (m.getPosition().floor().equals(fixedpos))
                return m;
        }
        return null;
    }

    public void addIllegalMobPosns(Vec2I center) {
        // Marks a 5x5 square around the centre, then arms along each cardinal direction for d from
        // 0 to 6, reaching 6 tiles out. The overlaps with the square are absorbed by the set.
        for (int x = -2; x < 3; x++) {
            for (int y = -2; y < 3; y++) {
                illegalMobPosns.add(center.add(x, y));
            }
        }
        for (Direction dir : Direction.CARDINALS) {
            for (int d = 0; d < 7; d++) {
                illegalMobPosns.add(center.add(dir.x*d, dir.y*d));
            }
        }
    }

    /**
     * Stores the id of the scene that contains the tile, not the tile itself.
     */
    public void addIllegalMobScene(Vec2I wfpos) {
        illegalMobScenes.add(getScene(wfpos).id);
    }

    public Scene getScene(Vec2I wfpos) {
        // Java division truncates toward zero, so x = -1 also gives scene column 0. `inMapRange`
        // tells such positions apart.
        int sx = wfpos.x / sceneWidth;
        int sy = wfpos.y / sceneHeight;
        return map.getScene(sx, sy);
    }

    public Vec2I getSceneOffset(Vec2I wfpos) {
        int sx = wfpos.x / sceneWidth;
        int sy = wfpos.y / sceneHeight;
        return new Vec2I(-sx * sceneWidth, -sy * sceneHeight);
    }

    public WIPSceneMappingLinks getMappingLinks(int x, int y) {
        return getMappingLinks(new Vec2I(x, y));
    }
    
    /**
     * Creates a default record the first time and returns that same object afterwards, so callers
     * change it in place.
     */
    public WIPSceneMappingLinks getMappingLinks(Vec2I wfpos) {
        if (mappingData.get(wfpos) == null)
            mappingData.put(wfpos, new WIPSceneMappingLinks());
        return mappingData.get(wfpos);
    }

    public boolean inMapRange(Vec2I wfpos) {
        return (wfpos.x >= 0) && (wfpos.y >= 0) &&
                (wfpos.x < fullWidth) && (wfpos.y < fullHeight);
    }

    public boolean isWithinUsedGroup(Vec2I pos) {
        // A tile counts only if it belongs to a group and the item puzzle has a room with that
        // group's id. Tiles in no group give false.
        Integer groupId = getGroupPosns().get(pos.x, pos.y);

        return groupId != null && itemPuzzle.get(groupId) != null;
    }
    
    public boolean isUsedGroup(int groupId) {
        return itemPuzzle.get(groupId) != null;
    }

    /**
     * Rooms and groups share ids: a group's id looks up its room, and a room's id indexes
     * `groups`.
     */
    public Room getRoom(Group g) { return itemPuzzle.get(g.id); }
    public Room getRoom(int i) { return itemPuzzle.get(i); }
    public Group getGroup(Room r) { return groups.get(r.id); }
    public Group getGroup(int i) { return groups.get(i); }

    public Vec2IMap<Integer> getGroupPosns() {
        // If a tile sits in two groups, the higher index wins because it is put last.
        if (groupPosns == null) {
            groupPosns = new Vec2IMap<Integer>();
            for (int i = 0; i < groups.size(); i++)
                for (Vec2I pos : groups.get(i).xyset)
                    groupPosns.put(pos, i);
        }
        return groupPosns;
    }

    public Block getBlock(int x, int y) {
        // Returns null when the map has no scene there. The `setBlock` overloads do not check for
        // this.
        Scene scene = map.getScene(x / sceneWidth, y / sceneHeight);
        if (scene != null) {
            // For example, x = 37 with a scene width of 16 falls in scene column 2 at in-scene
            // column 5.
            int fx = x % sceneWidth;
            int fy = y % sceneHeight;
            return scene.getBlock(fx, fy);
        }
        return null;
    }
    
    public void setBlock(int x, int y, int index) {
        Scene scene = map.getScene(x / sceneWidth, y / sceneHeight);
        int fx = x % sceneWidth;
        int fy = y % sceneHeight;
        scene.setBlock(fx, fy, index);
    }
    
    public void setBlock(int x, int y, Block block) {
        Scene scene = map.getScene(x / sceneWidth, y / sceneHeight);
        int fx = x % sceneWidth;
        int fy = y % sceneHeight;
        scene.setBlock(fx, fy, block);
    }
    
    public Block getBlock(Vec2I pos) {
        return getBlock(pos.x, pos.y);
    }

    public int getGroupHeight(int gid) {
        return getGroupHeight(groups.get(gid));
    }

    public int getGroupHeight(Group group) {
        // Reads the terrain at one arbitrary tile of the group and steps it with `discreteHeight`.
        // The other tiles are not examined.
        Vec2I pos1 = CollectionUtil.getOne(group.xyset);
        double rawHeight = terrain.get(pos1.x, pos1.y);
        return TerrainStepperPhase.discreteHeight(rawHeight);
    }

    public Biome getBiome(Group group) { return biomes.get(group.id); }
    public Biome getBiome(int gid) { return biomes.get(gid); }

    public Biome getBiome(Vec2I pos) {
        // Tiles set through `setBiome` override the biome of the group that holds them.
        if (biomeExceptionTiles.containsKey(pos))
            return biomeExceptionTiles.get(pos);
        return biomes.get(getGroupPosns().get(pos));
    }

    public void setBiome(Vec2I pos, Biome biome) {
        biomeExceptionTiles.put(pos, biome);
    }

    public void placeDefaultWall(int x, int y) {
        placeDefaultWall(x, y, 132);
    }
    
    public void placeDefaultWall(int x, int y, int wallIndex) {
        Block block = getBlock(x,y);
        // Water, deep water and index-132 blocks take the given `wallIndex`. Other blocks get 102
        // in plains-like biomes and 36 elsewhere.
        if (block.isWater() || block.isDeepWater() ||
                block.getIndex() == 132) {
            block.reset(wallIndex);
            return;
        }
        Biome biome = getBiome(new Vec2I(x,y));
        if (biome.isPlainsLike())
            block.reset(102);
        else
            block.reset(36);
    }

    /**
     * Copies the group tiles into a fresh set and runs `MaximalRectangle` within the group's
     * bounding box, returning the largest rectangle made only of group tiles.
     */
    public Rect2I getInnerRect(Group group) {
        Set<Vec2I> xy = new Vec2ISet();
        for (Vec2I pos : group.xyset)
            xy.add(new Vec2I(pos.x, pos.y));
        MaximalRectangle alg = new MaximalRectangle(
                xy, Rect2I.boundingBox(group.xyset));

        return alg.solve();
    }
    
    public Rect2I getSafeInnerRect(Group group) {
        Rect2I rect = getInnerRect(group);
        // Trims 2 tiles from every side. For example, a 10x8 rectangle at (3,4) becomes 6x4 at
        // (5,6), and rectangles 4 or fewer tiles wide get zero or negative size.
        return new Rect2I(rect.x+2, rect.y+2, rect.w-4, rect.h-4);
    }
    
    public String makeAuxMapId(String str) {
        // For example, a normalized world name "w" and "cave1" give "map:w-cave1".
        return "map:" + normalizedWorldName + "-" + str;
    }
    
    public String makeAuxMapSceneId(String str) {
        return "scene:" + normalizedWorldName + "-" + str;
    }
    
    /**
     * Unlike the two helpers above, the id comes from the map's own scheme.
     */
    public String makeSceneId(String str) {
        return map.makeSceneId(str);
    }

}
