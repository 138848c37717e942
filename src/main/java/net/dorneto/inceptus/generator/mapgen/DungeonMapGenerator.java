/*
 * Builds a dungeon map from a JSON blueprint. Params holds the blueprint settings. The metazelda
 * generator designs a room graph under either count constraints or a space-map shape, and hidden
 * rooms are then attached to that design. Each room becomes one scene, made by a room generator
 * chosen from the room's item or role. The call path is generateMainImpl → layoutDungeon →
 * generateDesign (createConstraints, createGenerator, generate, placeHiddenRoom) →
 * generateFromDesign, which sizes the map, assigns locks, doors and extra items, generates the
 * scenes and builds the map and debug data. postProcess then rewrites tiles according to the
 * theme.
 */
package net.dorneto.inceptus.generator.mapgen;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.gameutil.logging.StdoutLogger;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.MetazeldaGridGenerationMethod;
import net.dorneto.inceptus.generator.MonsterSpawner;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.dungeon.BossRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.DungeonRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.DungeonVisualStyle;
import net.dorneto.inceptus.generator.dungeon.ExtraData;
import net.dorneto.inceptus.generator.dungeon.PrizeRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.RoomLinkKind;
import net.dorneto.inceptus.generator.dungeon.SokobanRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.SpaceMaps;
import net.dorneto.inceptus.generator.dungeon.SpatializedDungeonRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.Theme;
import net.dorneto.inceptus.generator.scenegen.BlankSceneGenerator;
import net.dorneto.inceptus.generator.scenegen.EmptyRoomGenerator;
import net.dorneto.inceptus.generator.util.BigRockAutotiler;
import net.dorneto.inceptus.generator.util.Blueprint;
import net.dorneto.inceptus.generator.util.BushesToTreeAutotiler;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.mob.effect.BuffCombos;
import net.dorneto.inceptus.logic.mob.effect.Combo;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.ITileable;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.SceneMappingLinks;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.model.mob.DungeonMapPickupMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;
import net.dorneto.metazelda.constraints.CountConstraints;
import net.dorneto.metazelda.constraints.SpaceConstraints;
import net.dorneto.metazelda.constraints.SpaceMap;
import net.dorneto.metazelda.generators.DungeonGenerator;
import net.dorneto.metazelda.generators.IDungeonGenerator;
import net.dorneto.metazelda.generators.LinearDungeonGenerator;

/**
 * Subclasses can change behaviour through the protected hooks generateSokoban, generateMap,
 * isSpatialEverywhere and defaultSceneId without touching the generation flow.
 */
public class DungeonMapGenerator extends BlankMapGenerator {

    /**
     * Only the keys read in fromJSON come from the blueprint. enemyBuff and redirectPos are never
     * read from JSON, so they keep their defaults unless assigned directly; generateMainImpl fills
     * enemyBuff when buffEnemies is set.
     */
    public static class Params extends Blueprint {

        public GameItem prize = null;
        public GameItem equipmentKey = null;
        public GameItem bonusItem = null;
        public GameItem hiddenItem = null;
        public String bossId = null;
        public String onWin = null;
        public Double difficulty = null;
        /**
         * -1 selects the count-constraint path in createConstraints; any other value indexes
         * SpaceMaps.SPACE_MAPS. It is also shown as level+1 in each scene's on-screen name.
         */
        public int level = -1;
        public Set<String> playerHas = new LinkedHashSet<String>();
        public Biome theme = Biome.fromName("dungeon_misc_level");
        public String exit = null;
        public String altExit = null;
        public int entranceKind = 0;
        /**
         * When the blueprint has no worldKeyLevel key, fromJSON copies level here; this value
         * seeds the enemy buff.
         */
        public int worldKeyLevel = -1;
        public boolean buffEnemies = false;
        public Combo enemyBuff = null;
        public Vec2D redirectPos = null;
        public Integer lootTier = null;
        public boolean cavernous = false;
        public boolean hiddenCave = false;
        public boolean noCaves = false;
        public boolean demo = false;
        public String tilesheet = null;
        public Integer paletteVariant = null;

        @Override
        protected String[] expectedKeys() {
            // The blueprint key "boss" is stored in bossId. Every other key keeps its field's
            // name.
            return new String[] { "prize", "equipmentKey", "bonusItem",
                "hiddenItem", "boss", "onWin", "difficulty", "level",
                "playerHas", "theme", "exit", "altExit", "entranceKind",
                "buffEnemies", "lootTier", "cavernous", "noCaves", "demo",
                "tilesheet", "paletteVariant", "hiddenCave", "worldKeyLevel" };
        }

        @Override
        public void fromJSON(JSON json) {
            // The JSON is stored first, before any of the has and get lookups below run against
            // it.
            setBlueprintJSON(json);
            if (has("prize"))
                prize = ItemRegistry.generate(getString("prize"));
            if (has("equipmentKey"))
                equipmentKey = ItemRegistry.generate(getString("equipmentKey"));
            if (has("bonusItem"))
                bonusItem = ItemRegistry.generate(getString("bonusItem"));
            if (has("hiddenItem"))
                hiddenItem = ItemRegistry.generate(getString("hiddenItem"));
            if (has("boss"))
                bossId = getString("boss");
            if (has("onWin"))
                onWin = getString("onWin");
            if (has("difficulty"))
                difficulty = getDouble("difficulty");
            if (has("level"))
                level = getInteger("level");
            // This check must come after level is read, because the fallback copies level. If
            // neither key is present, both stay -1.
            if (has("worldKeyLevel"))
                worldKeyLevel = getInteger("worldKeyLevel");
            else
                worldKeyLevel = level;
            if (has("playerHas")) {
                // A comma-separated list replaces the default empty set, and empty entries are
                // skipped. For example, "SWORD,,BOW" gives {SWORD, BOW}, and an empty string gives
                // an empty set.
                String[] items = getString("playerHas").split(",");
                playerHas = new LinkedHashSet<String>();
                for (String id: items) {
                    if (!id.equals(""))
                        playerHas.add(id);
                }
            }
            if (has("exit"))
                exit = getString("exit");
            if (has("altExit"))
                altExit = getString("altExit");
            if (has("theme"))
                theme = Theme.fromName(getString("theme"));
            if (has("entranceKind"))
                entranceKind = getInteger("entranceKind");
            if (has("buffEnemies"))
                buffEnemies = getBoolean("buffEnemies");
            if (has("lootTier"))
                lootTier = getInteger("lootTier");
            // For cavernous, noCaves and demo, the key's presence alone sets the flag, whatever
            // its value.
            if (has("cavernous"))
                cavernous = true;
            if (has("noCaves"))
                noCaves = true;
            if (has("demo"))
                demo = true;
            if (has("tilesheet"))
                tilesheet = getString("tilesheet");
            if (has("paletteVariant"))
                paletteVariant = getInteger("paletteVariant");
            // Unlike the presence-only flags above, hiddenCave takes the boolean value stored
            // under the key.
            if (has("hiddenCave"))
                hiddenCave = getBoolean("hiddenCave");
        }

    }

    /**
     * These custom symbols use negative values. calculateItemValues maps only non-negative symbols
     * to lock kinds, and generateDebugGroups labels these by value, keeping them apart from key
     * levels and from -1, -2 and -3.
     */
    public static final Symbol ITEM_BONUS_EQUIP = new Symbol(-7);
    public static final Symbol ITEM_HIDDEN_EQUIP = new Symbol(-8);
    public static final Symbol LOCK_HIDDEN = new Symbol(-9);
    public static final Symbol SOKOBAN_PUZZLE = new Symbol(-10);
    public static final Symbol ITEM_MAP = new Symbol(-11);
    public static final Symbol ITEM_HIDDEN_CAVE = new Symbol(-13);

    public Params params = new Params();
    /**
     * Rebuilt on each generateDesign call. The generator also uses it to turn grid positions into
     * room ids.
     */
    public CountConstraints dungeonConstraints;
    /**
     * The constraint subclasses read designer.getDungeon() inside their callbacks. The callbacks
     * only run during designer.generate(), after this field has been assigned.
     */
    public IDungeonGenerator designer;
    /**
     * Loaded lazily by getConfig and cached for later calls.
     */
    private JSON config;
    /**
     * Kept so the visual style and any replacement blank scene generator can be seeded identically
     * to the constructor's Random.
     */
    private long seed;
    /**
     * Door offsets are drawn from [MIN_DOOR_POS, MAX_DOOR_POS_X] for the south door and
     * [MIN_DOOR_POS, MAX_DOOR_POS_Y] for the east door.
     */
    private static final int MIN_DOOR_POS = 2;
    private static final int MAX_DOOR_POS_Y = 6;
    private static final int MAX_DOOR_POS_X = 15;

    public DungeonMapGenerator(long seed) {
        // The base generator and the blank scene generator each get their own Random built from
        // the same seed, so each stream is reproducible on its own.
        super(new Random(seed), new BlankSceneGenerator(new Random(seed), 175));
        this.seed = seed;
    }

    protected void createConstraints() {
        // Without a level, the room count and key limits come from the count-constraint arguments
        // instead of a drawn shape.
        if (params.level == -1) {
            dungeonConstraints = new CountConstraints(25, 4, 0) {

                @Override
                public boolean roomCanFitItem(int roomId, Symbol item) {
                    if (!super.roomCanFitItem(roomId, item))
                        return false;
                    return constraintsRoomCanFitItem(roomId, item);
                }

                @Override
                public double edgeGraphifyProbability(int roomA, int roomB) {
                    // Returns 0 for any pair in which either room holds an item; all other pairs
                    // defer to the base probability.
                    if (designer.getDungeon().get(roomA).getItem() != null ||
                        designer.getDungeon().get(roomB).getItem() != null)
                    {
                        return 0;
                    }
                    return super.edgeGraphifyProbability(roomA, roomB);
                }

            };
        }
        else {
            // The assert only runs with assertions enabled. Otherwise an out-of-range level fails
            // on the array access below.
            assert SpaceMaps.SPACE_MAPS.length > params.level;
            String[] maps = SpaceMaps.SPACE_MAPS[params.level];
            // One shape is drawn at random from the level's list and printed for inspection.
            String map = maps[getRandom().nextInt(maps.length)];
            System.out.println("Dungeon shape:");
            System.out.println(map);

            SpaceMap spaceMap = new SpaceMap();
            int x = 0, y = 0;
            // Each 'x' marks cell (x,y) as usable. A newline moves to the next row and resets the
            // column, and any other character just advances the column. For example, "x.x\n.x"
            // marks (0,0), (2,0) and (1,1).
            for (int n = 0; n < map.length(); ++n) {
                if (map.charAt(n) == 'x')
                    spaceMap.set(new Vec2I(x,y), true);
                if (map.charAt(n) == '\n') {
                    y++;
                    x = 0;
                }
                else {
                    x++;
                }
            }
            // Clamps difficulty*5 to the range 2..4, then truncates. For example, 0.7 gives 3.5
            // and then 3, 0.2 gives 2, and 1.0 gives 4. difficulty must be non-null here, or
            // unboxing throws NullPointerException.
            int maxKeys = (int)Math.max(2,
                    Math.min(4, params.difficulty*5));
            // These overrides are the same as in the count-constraint branch, applied to the
            // parsed shape.
            dungeonConstraints = new SpaceConstraints(spaceMap) {

                @Override
                public boolean roomCanFitItem(int roomId, Symbol item) {
                    if (!super.roomCanFitItem(roomId, item))
                        return false;
                    return constraintsRoomCanFitItem(roomId, item);
                }

                @Override
                public double edgeGraphifyProbability(int roomA, int roomB) {
                    if (designer.getDungeon().get(roomA).getItem() != null ||
                        designer.getDungeon().get(roomB).getItem() != null)
                    {
                        return 0;
                    }
                    return super.edgeGraphifyProbability(roomA, roomB);
                }

            };
            // The key and switch limits are set only on the space-map path.
            dungeonConstraints.setMaxKeys(maxKeys);
            dungeonConstraints.setMaxSwitches(0);
        }
    }

    /**
     * Only the boss symbol (value -3) is restricted; every other item may go in any room the base
     * constraints allow.
     */
    private boolean constraintsRoomCanFitItem(int roomId, Symbol item) {
        if (item.getValue() == -3) { // boss
            // must be north of its parent
            Room r = designer.getDungeon().get(roomId);
            // The parent's center minus the room's center must point south, so the boss room sits
            // directly north of its parent.
            if (r.getParent().getCenter().subtract(r.getCenter()).nearestCardinalDirection() != Direction.S)
                return false; // parent is not to the south, boss can't go here
        }
        return true;
    }

    /**
     * Attaches a new room holding the given item to a free grid cell beside an item-less room. It
     * is linked with LOCK_HIDDEN and inherits that room's precondition. If no candidate has a free
     * neighbour, nothing is added.
     */
    protected void placeHiddenRoom(IDungeon dungeon, Symbol item) {
        // find an appropriate room and place adjacent to it
        List<Room> rooms = new ArrayList<Room>(dungeon.getRooms());
        // Shuffling with the map's Random makes the choice of host room seeded rather than fixed
        // by room order.
        Collections.shuffle(rooms, getRandom());
        Room hiddenEquipRoom = null;
        Direction hiddenEquipDir = null;
        Vec2I hiddenEquipPos = null;
        for (Room r: rooms) {
            // A random direction is drawn for every room, skipped ones included, so the Random is
            // consumed the same way across runs.
            Direction cardinalDir = Direction.CARDINALS[getRandom().nextInt(Direction.CARDINALS.length)];
            if (r.getItem() != null)
                continue;
            for (int i = 0; i < Direction.CARDINALS.length; ++i) {
                // The direction advances before its first test, so all four cardinals are tried,
                // starting one step clockwise from the random pick.
                cardinalDir = cardinalDir.nextClockwise();
                Vec2I pos = r.getCenter().add(cardinalDir);
                // A cell counts as free when the dungeon has no room under the id that the
                // constraints assign to that position.
                if (dungeon.get(dungeonConstraints.getRoomId(pos)) == null) {
                    hiddenEquipDir = cardinalDir;
                    hiddenEquipRoom = dungeon.get(r.id);
                    hiddenEquipPos = pos;
                    break;
                }
            }
            if (hiddenEquipRoom != null)
                break;
        }
        if (hiddenEquipRoom != null && hiddenEquipPos != null) {
            // The new room's id is the one the constraints assign to the chosen cell, so getRoomId
            // lookups later resolve to it.
            int nextRoomId = dungeonConstraints.getRoomId(hiddenEquipPos);
            Room newRoom = new Room(nextRoomId,
                    hiddenEquipPos,
                    hiddenEquipRoom,
                    item,
                    hiddenEquipRoom.getPrecond());
            dungeon.add(newRoom);
            dungeon.link(hiddenEquipRoom, newRoom, LOCK_HIDDEN);
        }
    }

    protected DungeonGenerator createGenerator(long seed) {
        LinearDungeonGenerator generator = new LinearDungeonGenerator(new StdoutLogger(),
                seed, dungeonConstraints);
        // The retry limit is set very high, so a hard shape keeps retrying rather than giving up
        // early.
        generator.setMaxRetries(300000000);
        return generator;
    }

    protected IDungeon generateDesign(GameMap map, DungeonVisualStyle style) {
        // The generator seed is drawn before anything else, so the design depends only on this
        // map's Random.
        long generatorSeed = getRandom().nextLong();

        // generate dungeon design
        createConstraints();
        designer = createGenerator(generatorSeed);
        // Listeners are notified before generate() so they can follow the design process.
        notifyListeners(new MetazeldaGridGenerationMethod(designer));
        designer.generate();
        IDungeon dungeon = designer.getDungeon();

        // post-process
        if (params.hiddenItem != null) {
            // The hidden equipment room is placed before the hidden cave, so both draws and the
            // chosen cells follow a fixed order.
            placeHiddenRoom(dungeon, ITEM_HIDDEN_EQUIP);
        }
        if (params.hiddenCave) {
            placeHiddenRoom(dungeon, ITEM_HIDDEN_CAVE);
        }
        return dungeon;
    }

    protected void layoutDungeon(GameMap map, DungeonVisualStyle style) {
        generateFromDesign(map, generateDesign(map, style), style);
    }

    @Override
    protected void generateMainImpl(GameMap map) {
        // The buff is created only once and is kept if it was already supplied.
        if (params.buffEnemies && params.enemyBuff == null)
            params.enemyBuff = BuffCombos.caveMonsterBuff(getRandom(), params.worldKeyLevel);

        // The style is built from the seed and params. It names the map before layout and is
        // applied to the map afterwards.
        DungeonVisualStyle dvs = new DungeonVisualStyle(seed, params);
        notifyListenersNameChange(dvs.getName());
        layoutDungeon(map, dvs);
        dvs.apply(map);
    }

    /**
     * Picks a random room with key level 0 and no item. If there is none, the start room is used.
     * Items assigned in generateFromDesign before this call exclude those rooms.
     */
    protected Room chooseRoofEntrance(IDungeon dungeon, ExtraData extra) {
        List<Room> roofLevelRooms = new ArrayList<Room>();
        for (Room r: dungeon.getRooms()) {
            if (r.getPrecond().getKeyLevel() == 0 && r.getItem() == null)
                roofLevelRooms.add(r);
        }
        if (roofLevelRooms.size() == 0)
            return dungeon.findStart();
        return RandUtil.uniformChoice(getRandom(), roofLevelRooms);
    }

    protected int getRoomId(int x, int y) {
        return getRoomId(new Vec2I(x, y));
    }

    protected int getRoomId(Vec2I pos) {
        assert dungeonConstraints != null;
        return dungeonConstraints.getRoomId(pos);
    }

    /**
     * Returns the edge whose target is the room occupying the neighbouring cell in the given
     * direction, or null when no edge leads there.
     */
    protected Edge getRoomEdgeInDir(Room room, Direction direction) {
        for (Edge e: room.getEdges()) {
            if (e.getTargetRoomId() ==
                    getRoomId(room.getCenter().add(direction.x, direction.y)))
                return e;
        }
        return null;
    }

    /**
     * Each room generator gets its own sub-Random, so changes in one room's consumption do not
     * shift the rolls of the others.
     */
    protected Random makeRandom() {
        return RandUtil.sub(getRandom());
    }

    /**
     * Returning false skips placing a sokoban puzzle.
     */
    protected boolean generateSokoban() {
        return true;
    }

    /**
     * Returning false skips placing the dungeon map item.
     */
    protected boolean generateMap() {
        return true;
    }

    /**
     * Returning true makes every ordinary room, including the start room, use the spatialized
     * generator.
     */
    protected boolean isSpatialEverywhere() {
        return false;
    }

    /**
     * Builds "scene:<id>:default" from the map id with its type prefix removed.
     */
    protected String defaultSceneId(GameMap map) {
        return "scene:" + IdUtils.stripIdType(map.id) + ":default";
    }

    public JSON getConfig() {
        if (config == null)
            config = Assets.getInstance().getLoader(JSONLoader.class).
            get("/generation/dungeons.json");
        return config;
    }

    protected void generateFromDesign(GameMap map, IDungeon design,
            DungeonVisualStyle dvs) {
        // The map is sized in scenes from the design extent before the base generation runs. Rooms
        // are later found at their center minus the extent's top-left.
        Rect2I bounds = design.getExtentBounds();
        setWidth(bounds.width());
        setHeight(bounds.height());

        // A theme fill tile replaces the constructor's scene generator, reusing the same seed.
        if (params.theme.optBlankSceneFillTile() != null)
            sceneGen = new BlankSceneGenerator(new Random(seed),
                    (int)params.theme.optBlankSceneFillTile());
        super.generateMainImpl(map);

        ExtraData extra = new ExtraData();
        extra.design = design;
        extra.map = map;
        extra.caveManager = new CaveManager(RandUtil.sub(getRandom()), map);
        extra.biome = params.theme;
        extra.spawner = new MonsterSpawner(RandUtil.sub(getRandom()),
                extra.biome, params.difficulty);
        extra.config = getConfig();

        // Lock kinds must be assigned before the equipment symbol can be found. That symbol is the
        // one mapped to EQUIPMENT_LOCK.
        calculateItemValues(extra, design);
        for (Symbol sym: extra.symbolMapping.keySet()) {
            if (extra.symbolMapping.get(sym) == RoomLinkKind.EQUIPMENT_LOCK) {
                extra.equipmentSymbol = sym;
            }
        }

        // Door offsets are drawn before the room scenes are generated.
        placeDoors(extra, design);
        extra.params = params;

        // These are the candidates for the bonus item, sokoban puzzle and map. Shuffling decides
        // which item-less rooms receive them.
        List<Room> unspecialItemRooms = new ArrayList<Room>(30);
        for (Room r: design.getRooms()) {
            if (r.getItem() == null)
                unspecialItemRooms.add(r);
        }
        Collections.shuffle(unspecialItemRooms, getRandom());

        if (params.bonusItem != null) {
            // With assertions off, an empty list makes remove(0) throw IndexOutOfBoundsException.
            assert unspecialItemRooms.size() != 0;
            Room r = unspecialItemRooms.remove(0);
            r.setItem(ITEM_BONUS_EQUIP);
        }
        if (unspecialItemRooms.size() > 0 && generateSokoban()) {
            List<Room> sokobanRooms = new ArrayList<Room>(30);
            // Walks from the goal up the parent chain, collecting item-less rooms that meet the
            // sokoban preconditions. A puzzle on the path to the prize is preferred.
            Room goalRoom = design.findGoal();
            while (goalRoom != null) {
                if (goalRoom.getItem() == null &&
                        SokobanRoomGenerator.preconditionsMet(goalRoom))
                    sokobanRooms.add(goalRoom);
                goalRoom = goalRoom.getParent();
            }
            Room sokobanRoom = null;
            if (sokobanRooms.size() > 0) {
                sokobanRoom = sokobanRooms.get(
                        getRandom().nextInt(sokobanRooms.size()));
            }
            else {
                // Fallback: scans the shuffled list. Ineligible rooms are removed as they are
                // checked, so they can no longer receive the map either.
                while (sokobanRoom == null &&
                        unspecialItemRooms.size() > 0)
                {
                    sokobanRoom = unspecialItemRooms.remove(0);
                    if (!SokobanRoomGenerator.preconditionsMet(sokobanRoom))
                        sokobanRoom = null;
                }
            }
            if (sokobanRoom != null) {
                sokobanRoom.setItem(SOKOBAN_PUZZLE);
                // Needed when the room came from the goal path, because it is still in the
                // candidate list.
                unspecialItemRooms.remove(sokobanRoom);
            }
        }
        if (unspecialItemRooms.size() > 0 && generateMap()) {
            Room r = unspecialItemRooms.remove(0);
            r.setItem(ITEM_MAP);
        }

        // Called after the extra items are assigned, so rooms that just received one cannot be the
        // roof entrance.
        Room roofEntranceRoom = chooseRoofEntrance(design, extra);
        Room bossParent = null;
        Room bossRoom = design.findBoss();
        if (bossRoom != null)
            bossParent = bossRoom.getParent();

        // generate a scene for each room in design
        Scene startScene = null;
        Scene mapScene = null;
        // Subtracting the extent's top-left turns design coordinates into 0-based scene
        // coordinates. For example, with left -2, a room at x=1 maps to scene column 3.
        int baseX = design.getExtentBounds().left();
        int baseY = design.getExtentBounds().top();
        LinkedHashMap<String,SceneMappingLinks> mapping =
            new LinkedHashMap<String,SceneMappingLinks>();
        // Every scene gets the style's music first; room scenes may override it below.
        for (Scene z: map.getScenes())
            z.setMusic(dvs.getMusic());
        for (Room room: design.getRooms()) {
            DungeonRoomGenerator generator;
            // Priority order: goal, hidden equipment, boss, sokoban, then start or large-cycle
            // rooms, with everything else spatialized. A hidden-cave room falls through to the
            // last two branches.
            if (room.isGoal())
                generator = new PrizeRoomGenerator(makeRandom(),
                        extra, room, extra.params.prize, true);
            else if (ITEM_HIDDEN_EQUIP.equals(room.getItem()))
                generator = new PrizeRoomGenerator(makeRandom(),
                        extra, room, extra.params.hiddenItem, false);
            else if (room.isBoss())
                generator = new BossRoomGenerator(makeRandom(),
                        extra, room);
            else if (room.getItem() == SOKOBAN_PUZZLE)
                generator = new SokobanRoomGenerator(makeRandom(),
                        extra, room);
            else if (!isSpatialEverywhere() &&
                (room.isStart() || extra.largeRoomCycle.keySet().contains(room.id)))
                generator = new DungeonRoomGenerator(makeRandom(),
                    extra, room);
            else
                generator = new SpatializedDungeonRoomGenerator(makeRandom(),
                        extra, room);
            PartGenerator.IGenerationMethod genMethod =
                generator.getGenerationMethod();
            if (genMethod != null)
                notifyListeners(genMethod);
            // These flags are set before prepareFromDesign and generate, which run in that order.
            if (room == roofEntranceRoom)
                generator.setRoofEntrance(true);
            if (room == bossParent)
                generator.setBossParent(true);

            generator.prepareFromDesign(design, room, extra);
            Scene scene = map.getScene(
                    room.getCenter().x - baseX,
                    room.getCenter().y - baseY);
            // The level is shown 1-based, so level 2 displays "%3" and -1 displays "%0".
            scene.setOnScreenLevelName("%" + Integer.toString(params.level+1));
            generator.generate(scene);
            // Runs after the scene is generated and fills the shared mapping used by the map
            // pickup below.
            setSceneMappingLinks(design, scene, room, mapping, extra);
            if (generator.getMusic() != null)
                scene.setMusic(generator.getMusic());
            else
                scene.setMusic(dvs.getMusic());
            if (room.isStart())
                startScene = scene;
            if (ITEM_MAP.equals(room.getItem()))
                mapScene = scene;
        }
        // The default scene redirects into the start scene at redirectPos, or at (10,10) when none
        // is set.
        if (startScene != null) {
            RedirectScene redir = new RedirectScene(defaultSceneId(map),
                20, 11, startScene.id);
            if (params.redirectPos != null)
                redir.setRedirectPosition(params.redirectPos);
            else
                redir.setRedirectPosition(new Vec2D(10.0,10.0));
            map.setDefaultScene(redir);
        }
        if (mapScene != null) {
            // replace raw pickup mob with DungeonMapPickupMob
            PickupMob origMob = null;
            // If several pickups carry DUNGEON_MAP, the last one found is replaced.
            for (Mob mob: mapScene.getMobs()) {
                if (mob instanceof PickupMob &&
                        ((PickupMob)mob).getItem().id().equals("DUNGEON_MAP"))
                {
                    origMob = (PickupMob)mob;
                }
            }
            if (origMob != null) {
                // The replacement keeps the original's id, position and ignore flag. It holds the
                // same mapping object the loop has completely filled.
                DungeonMapPickupMob pickup = new DungeonMapPickupMob(origMob.id, mapping);
                pickup.setIgnoreEvilMobs(origMob.isIgnoreEvilMobs());
                pickup.setPosition(origMob.getPosition());
                mapScene.removeMob(origMob.id);
                mapScene.addMob(pickup);
            }
        }
        map.setMappingData(mapping);
        // Caves are settled only after every room scene has been generated.
        if (extra.caveManager != null) {
            extra.caveManager.settle();
        }

        map.setDebugGroups(generateDebugGroups(design, baseX, baseY));
    }

    /**
     * Returns one tile group per room id. The list is indexed by id, and gaps are filled with
     * empty placeholder groups so that set(r.id) is always in range.
     */
    protected List<GameMap.TileGroup> generateDebugGroups(IDungeon design,
            int baseX, int baseY)
    {
        List<GameMap.TileGroup> result = new ArrayList<GameMap.TileGroup>();
        for (Room r: design.getRooms()) {
            while (r.id >= result.size()) {
                result.add(new GameMap.TileGroup(result.size(), new Vec2ISet(),
                            new Vec2I(0,0), new ArrayList<Pair<String,Integer>>(),
                            null, null));
            }
            // Example: a room centered at (3,1) with base (1,0) has rx=2 and ry=1. It covers tiles
            // x 40..59 and y 11..21, with center (50,16).
            int rx = r.getCenter().x-baseX;
            int ry = r.getCenter().y-baseY;
            // rooms are 20x11 tiles
            int xx = rx*20;
            int yy = ry*11;
            Set<Vec2I> tiles = new Vec2ISet();
            for (int x = 0; x < 20; ++x) {
                for (int y = 0; y < 11; ++y) {
                    tiles.add(new Vec2I(xx+x, yy+y));
                }
            }
            Vec2I center = new Vec2I(xx+10, yy+5);
            List<Pair<String,Integer>> links =
                CollectionUtil.mapped(r.getEdges(), new UnaryFunction<Pair<String,Integer>,Edge>()
            {
                @Override
                public Pair<String,Integer> run(Edge e) {
                    String hint = null;
                    // The hint shows the lock's key level only for non-negative symbols; custom
                    // negative symbols get no hint.
                    if (e.hasSymbol() && e.getSymbol().getValue()>=0)
                        hint = Integer.toString(e.getSymbol().getValue());
                    return new Pair<String,Integer>(hint, e.getTargetRoomId());
                }
            });
            String desc = null;
            // -1 is labelled START and -2/-3 BOSS. The custom symbols get their own labels, and
            // rooms without an item get no description.
            if (r.getItem() != null) {
                int value = r.getItem().getValue();
                if (value >= 0) {
                    desc = Integer.toString(value);
                }
                else if (value == -1) {
                    desc = "START";
                }
                else if (value == -2 || value == -3) {
                    desc = "BOSS";
                }
                else if (value == ITEM_BONUS_EQUIP.getValue()) {
                    desc = "BONUS";
                }
                else if (value == ITEM_HIDDEN_EQUIP.getValue()) {
                    desc = "SECRET";
                }
                else if (value == SOKOBAN_PUZZLE.getValue()) {
                    desc = "PUZZLE";
                }
                else if (value == ITEM_MAP.getValue()) {
                    desc = "MAP";
                }
                else if (value == ITEM_HIDDEN_CAVE.getValue()) {
                    desc = "CAVE";
                }
            }
            GameMap.TileGroup group = new GameMap.TileGroup(r.id, tiles, center,
                    links, r.getIntensity(), desc);
            result.set(r.id, group);
        }
        return result;
    }

    /**
     * Builds the minimap data for one room. Exits come from every edge except LOCK_HIDDEN ones,
     * and the EnumSet removes duplicates between the two passes. Hidden rooms still receive links
     * on their own scene but are left out of the shared mapping.
     */
    protected void setSceneMappingLinks(IDungeon design, Scene scene,
            Room room, LinkedHashMap<String,SceneMappingLinks> mappingData,
            ExtraData extra)
    {
        Set<Direction> links = EnumSet.noneOf(Direction.class);
        for (Edge edge: room.getEdges()) {
            if (edge.getSymbol() == LOCK_HIDDEN)
                continue;
            links.add(room.getCenter()
                    .getDirectionTo(design.get(edge.getTargetRoomId()).getCenter()));
        }
        for (Direction dir: Direction.CARDINALS) {
            Edge edge = getRoomEdgeInDir(room, dir);
            if (edge != null && edge.getSymbol() != LOCK_HIDDEN)
                links.add(dir);
        }
        ISceneMappingLinks.RoomKind kind = ISceneMappingLinks.RoomKind.NORMAL;
        ISceneMappingLinks.WarpInfo warp = extra.warps.get(scene.id);
        String regionName = null;
        boolean hasItem = false;
        if (room.isStart()) {
            // Entrance kind 0 adds a south exit on the start room, outside the room graph.
            if (params.entranceKind == 0)
                links.add(Direction.S);
            regionName = "Entrance";
        }
        else if (room.isBoss()) {
            kind = ISceneMappingLinks.RoomKind.BOSS;
            regionName = "Boss";
        }
        else if (room.getItem() != null &&
                room.getItem() != SOKOBAN_PUZZLE &&
                room.getItem() != ITEM_HIDDEN_CAVE)
        {
            hasItem = true;
        }
        // This is checked after the earlier branches, so a goal room is always named "Vault".
        if (room.isGoal())
            regionName = "Vault";
        SceneMappingLinks mappingLinks = new SceneMappingLinks(links, kind,
                hasItem, false, null, null, warp, regionName);
        scene.setMappingLinks(mappingLinks);

        // hidden rooms aren't marked on the map
        if (!ITEM_HIDDEN_EQUIP.equals(room.getItem()) &&
            !ITEM_HIDDEN_CAVE.equals(room.getItem()))
        {
            mappingData.put(scene.id, scene.getMappingLinks());
        }
    }

    /**
     * Draws south and east door offsets for each room. With the constants, south is 2 +
     * nextInt(14), giving 2..15, and east is 2 + nextInt(5), giving 2..6.
     */
    protected void placeDoors(ExtraData extra, IDungeon design) {
        Random random = getRandom();
        for (Room room: design.getRooms()) {
            ExtraData.SEDoorPosns posns = new ExtraData.SEDoorPosns();
            posns.s = MIN_DOOR_POS + random.nextInt(MAX_DOOR_POS_X -
                    MIN_DOOR_POS + 1);
            posns.e = MIN_DOOR_POS + random.nextInt(MAX_DOOR_POS_Y -
                    MIN_DOOR_POS + 1);
            extra.doorPositions.put(room.id, posns);
        }
    }

    /**
     * Counts how many edges use each lock symbol and takes the most common non-negative one. Ties
     * go to the first in insertion order. That symbol's key level becomes the equipment lock, and
     * the equipment key is inserted into the key list at the same index. Requires
     * params.equipmentKey to be non-null.
     */
    public void calculateItemValues(ExtraData extra, IDungeon design) {
        Map<Symbol,Integer> symCount = new LinkedHashMap<Symbol,Integer>();
        for (Room r: design.getRooms()) {
            for (Edge e: r.getEdges()) {
                if (e == null || e.getSymbol() == null)
                    continue;
                Symbol s = e.getSymbol();
                if (symCount.get(s) != null)
                    symCount.put(s,symCount.get(s)+1);
                else
                    symCount.put(s,1);
            }
        }

        Symbol mostCommon = null;
        int highest = 0;
        for (Symbol s: symCount.keySet()) {
            if (symCount.get(s) > highest && s.getValue()>=0) {
                highest = symCount.get(s);
                mostCommon = s;
            }
        }

        List<RoomLinkKind> locks = new ArrayList<RoomLinkKind>(4);
        locks.add(RoomLinkKind.BLUE_LOCK);
        locks.add(RoomLinkKind.GREEN_LOCK);
        locks.add(RoomLinkKind.RED_LOCK);
        List<String> keyItems = new ArrayList<String>(getConfig()
            .getList(JSON.cString, "genericKeys"));
        if (mostCommon != null) {
            // Inserting shifts the later locks. For example, a value of 1 gives [BLUE, EQUIPMENT,
            // GREEN, RED], and the key ids shift the same way.
            locks.add(mostCommon.getValue(), RoomLinkKind.EQUIPMENT_LOCK);
            keyItems.add(mostCommon.getValue(), params.equipmentKey.id());
        }
        else {
            // With no lock edges at all, the equipment lock defaults to index 1.
            locks.add(1, RoomLinkKind.EQUIPMENT_LOCK);
            keyItems.add(1, params.equipmentKey.id());
        }

        extra.itemValues = new LinkedHashMap<String,Integer>();
        // Each key id maps to its key level, which is its list index. Items the player already has
        // but that are not keys get -1.
        for (int n = 0; n < keyItems.size(); ++n)
            extra.itemValues.put(keyItems.get(n), n);
        for (String item: params.playerHas) {
            if (!extra.itemValues.containsKey(item))
                extra.itemValues.put(item, -1);
        }

        extra.symbolMapping = new LinkedHashMap<Symbol,RoomLinkKind>();
        // Each non-negative symbol takes the lock kind at its value's index, so a value past the
        // list's end throws IndexOutOfBoundsException.
        for (Symbol s: symCount.keySet()) {
            if (s.getValue()>=0)
                extra.symbolMapping.put(s, locks.get(s.getValue()));
        }
        extra.symbolMapping.put(LOCK_HIDDEN, RoomLinkKind.HIDDEN);
    }

    @Override
    public void setBlueprint(JSON blueprint) {
        params.fromJSON(blueprint);
    }

    private boolean isLedge(Block block) {
        String id = block.getProperties().id();
        return id.equals("ledge") || id.equals("straight_ledge") ||
            id.equals("doorframe");
    }

    @Override
    protected void postProcess(GameMap map) {
        // Tree-wall themes replace the base post-processing. Ledges and doorframes become tile
        // 102, the listed tiles are remapped per scene, and the bush and rock autotilers then run
        // over the whole map.
        if (params.theme.wallsToTrees()) {
            EmptyRoomGenerator.IWallBlockPlacer wallPlacer =
                new EmptyRoomGenerator.IWallBlockPlacer()
            {
                @Override
                public void place(Scene s, int x, int y, int orientation) {
                    Block block = s.getBlock(x, y);
                    if (isLedge(block)) {
                        s.setBlock(x, y, 102);
                    }
                }
            };
            for (Scene s: map.getScenes()) {
                EmptyRoomGenerator.placeWalls(s, wallPlacer);
                for (int x = 0; x < s.getWidth(); ++x) {
                    for (int y = 0; y < s.getHeight(); ++y) {
                        Block block = s.getBlock(x, y);
                        int id = block.getIndex();
                        // Each matching tile is converted on a coin flip, so roughly half change.
                        // The number of draws depends on how many of these tiles there are.
                        if (id == 41 && getRandom().nextBoolean()) {
                            s.setBlock(x, y, 26);
                        }
                        if (Block.getKindRangeMin(id) == 21) {
                            s.setBlock(x, y, 95);
                        }
                    }
                }
            }
            ITileable map2 = map.getTileable();
            BushesToTreeAutotiler.tile(map2);
            BigRockAutotiler.tile(map2, true);
        }
        else {
            super.postProcess(map);
        }

        UnaryFunction<Void,Block> glitchFunction = null;
        // The glitch effect applies only with the MISSINGLASSES equipment key and not for
        // CaveGenerator.
        if (params.equipmentKey != null &&
                !(this instanceof CaveGenerator) &&
                params.equipmentKey.id().equals("MISSINGLASSES")) {
            glitchFunction = new UnaryFunction<Void,Block>() {

                @Override
                public Void run(Block block) {
                    if (block.getProperties().isNeverPassable())
                        block.setGlitchedGraphic(true);
                    return null;
                }

            };
        }

        BlockRegistry blocks = Assets.getInstance().getRegistry(BlockRegistry.class);
        JSON tileSubs = params.theme.config().opt("tileSubstitutions");
        // The whole map is scanned only when there are substitutions or a glitch effect to apply.
        if (tileSubs != null || glitchFunction != null) {
            ITileable tileable = map.getTileable();
            for (int x = 0; x < tileable.getWidth(); ++x) {
                for (int y = 0; y < tileable.getHeight(); ++y) {
                    Block block = tileable.getBlock(x, y);
                    BlockConfig bc = blocks.getByIndex(block.getIndex());
                    // A substituted block takes a random id from its list and gets that block's
                    // default properties. The glitch check then sees the new properties.
                    if (tileSubs != null && tileSubs.has(bc.id())) {
                        BlockConfig newBc = blocks.get(
                            RandUtil.choice(getRandom(),
                                tileSubs.get(JSONUtil.cSelection(JSON.cString),
                                    bc.id())));
                        block.setIndex(newBc.getIndex());
                        block.setProperties(BlockProperties.defaultKind(newBc.getIndex()));
                    }
                    if (glitchFunction != null)
                        glitchFunction.run(block);
                }
            }
        }
    }

}
