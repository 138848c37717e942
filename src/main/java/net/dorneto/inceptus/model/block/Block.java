/*
 * Models one map tile. The integer index picks an entry in the BlockRegistry. That entry's kind
 * name picks shared BlockProperties from the BlockKindRegistry, and those properties answer the
 * walkability, floor and lock queries. Per-tile state (the extra byte, appearance, variant, glitch
 * flags, looted flag and jitter counter) and six optional ScriptHook references sit on top of the
 * shared properties. Most setters call changed() after writing, but setGlitch, setJitter and
 * startJitter do not. The KIND_* constants are raw index values, and their MIN/MAX pairs mark
 * inclusive ranges that getKindRangeMin collapses to the lowest index.
 */
package net.dorneto.inceptus.model.block;

import assets.Assets;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.block.BlockProperties.Floor;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.view.IPindxed;

public class Block extends GameObject {

    private static final long serialVersionUID = 1L;
    
    /**
     * Index values for block kinds, where each MIN/MAX pair bounds an inclusive range: for
     * example, KIND_LEDGE_MIN..KIND_LEDGE_MAX covers 1 through 12, so the directional ledges 2, 4,
     * 5 and 7 fall inside it. Several names share a value: KIND_DIRT and KIND_FLOOR are both 0,
     * KIND_HOLE equals KIND_HOLE_MAX (30), and KIND_WATER, KIND_ROAD and KIND_DEEP_WATER equal
     * their range minimums. The values are not contiguous; 94, 143 and 185 to 191 have no name.
     */
    public static final int
        KIND_DIRT = 0,
        KIND_FLOOR = 0,
        KIND_LEDGE_MIN = 1,
        KIND_LEDGE_N = 7,
        KIND_LEDGE_E = 4,
        KIND_LEDGE_S = 2,
        KIND_LEDGE_W = 5,
        KIND_LEDGE_MAX = 12,
        KIND_INVISIBLE_WALL = 13,
        KIND_STAIRCASE_N = 14,
        KIND_STAIRCASE_E = 15,
        KIND_BOMBABLE_WALL_MIN = 16,
        KIND_BOMBABLE_WALL_MAX = 19,
        KIND_CRACKED_ROCK = 20,
        KIND_HIDDEN_BOMBABLE_MIN = 21,
        KIND_HIDDEN_BOMBABLE_MAX = 24,
        KIND_EXTRA_FLOOR_1 = 25,
        KIND_EXTRA_FLOOR_2 = 26,
        KIND_HOLE_MIN = 27,
        KIND_HOLE_MAX = 30,
        KIND_HOLE = 30,
        KIND_CRACKED_FLOOR = 31,
        KIND_BREAKABLE = 32,
        KIND_BREAKABLE_BROKEN = 33,
        KIND_LIFTABLE = 34,
        KIND_LIFTABLE_TAKEN = 35,
        KIND_ROCK_1 = 36,
        KIND_ROCK_2 = 37,
        KIND_PUSHABLE = 38,
        KIND_PUSHABLE_NOTHERE = 39,
        KIND_FLOOR_1 = 40,
        KIND_FLOOR_2 = 41,
        KIND_MOB_LOCK_MIN = 42,
        KIND_MOB_LOCK_MAX = 46,

        KIND_STAIRCASE_S = 47,

        KIND_RED_LOCK_MIN = 48,
        KIND_RED_LOCK_MAX = 52,
        KIND_GREEN_LOCK_MIN = 53,
        KIND_GREEN_LOCK_MAX = 57,
        KIND_BLUE_LOCK_MIN = 58,
        KIND_BLUE_LOCK_MAX = 62,

        KIND_STAIRCASE_W = 63,

        KIND_PUZZLE_LOCK_MIN = 64,
        KIND_PUZZLE_LOCK_MAX = 68,
        KIND_SOKOBAN_TARGET = 69,

        KIND_ARROW_LOCK_MIN = 70,
        KIND_ARROW_LOCK_MAX = 74,
        KIND_GLITCH_WALL_MIN = 75,
        KIND_GLITCH_WALL_MAX = 79,

        KIND_WATER_MIN = 80,
        KIND_WATER_MAX = 83,
        KIND_WATER = 80,
        KIND_ICE = 84,
        KIND_MELTED_ICE = 85,
        KIND_DOORFRAME_MIN = 86,
        KIND_DOORFRAME_MAX = 93,
        KIND_SECRET_TREE = 95,
        KIND_BIGROCK_MIN = 96,
        KIND_BIGROCK_MAX = 101,
        KIND_TREE = 102,
        KIND_BIGTREE_MIN = 103,
        KIND_BIGTREE_MAX = 108,
        KIND_LEDGE_CAVE_ENTRANCE = 109,
        KIND_LADDER_DOWN = 110,
        KIND_LADDER_UP = 111,
        KIND_ROAD_MIN = 112,
        KIND_ROAD_MAX = 127,
        KIND_ROAD = 112,
        KIND_DEEP_WATER_MIN = 128,
        KIND_DEEP_WATER_MAX = 131,
        KIND_DEEP_WATER = 128,
        KIND_WATER_ROCK = 132,
        KIND_CAVE_ENTRANCE = 133,
        KIND_ROSE_TELEPORT_MIN = 134,
        KIND_ROSE_TELEPORT_MAX = 137,
        KIND_BUILDING_ROOF = 138,
        KIND_BUILDING_WINDOW = 139,
        KIND_BUILDING_DOOR_OPEN = 140,
        KIND_BUILDING_DOOR_CLOSED = 141,
        KIND_SIGNPOST = 142,
        
        KIND_DUNGEONS_0_MIN = 144,
        KIND_DUNGEONS_0_MAX = 152,
        KIND_PALACE_EXT_MIN = 153,
        KIND_PALACE_EXT_MAX = 159,
        KIND_DUNGEONS_1_MIN = 160,
        KIND_DUNGEONS_1_MAX = 168,
        KIND_MEMORIAL_MIN = 169,
        KIND_MEMORIAL_MAX = 172,
        KIND_STAIRCASE_CAPS_MIN = 173,
        KIND_STAIRCASE_CAPS_MAX = 174,
        KIND_CEILING = 175,
        KIND_DUNGEONS_2_MIN = 176,
        KIND_DUNGEONS_2_MAX = 184,
        KIND_DUNGEONS_3_MIN = 192,
        KIND_DUNGEONS_3_MAX = 200,

        KIND_DOUBLEDOOR_MIN = 201,
        KIND_DOUBLEDOOR_MAX = 206,

        KIND_BIOME_EDGE_MIN = 224,
        KIND_BIOME_EDGE_MAX = 238,
        KIND_WATER_EDGE_MIN = 240,
        KIND_WATER_EDGE_MAX = 254,
        KIND_CEILING_EDGE_MIN = 256,
        KIND_CEILING_EDGE_MAX = 279
        ;

    /**
     * Index into the BlockRegistry; getProperties (when lazily rebuilding), blockConfig,
     * blockConfigId, getDirection and getKindRangeMin all resolve through it.
     */
    protected int index;
    /** Meaning for this depends on block type */
    protected byte extra;
    /**
     * Kept as a byte, so setAppearanceIndex narrows its int argument and getAppearanceIndex widens
     * it back with the sign.
     */
    protected byte appearanceIndex;
    /**
     * Starts at -1, and reset leaves it untouched.
     */
    protected byte variant = -1;
    /**
     * glitch is set from the kind's glitched flag only by setProperties(String), while
     * glitchedGraphic excludes the tile from isFloorMaybeScripted. Of these three, reset clears
     * glitchedGraphic and looted but not glitch.
     */
    protected boolean glitchedGraphic, glitch, looted;
    /**
     * Transient, so a deserialized block starts at 0; the copy constructor still copies it
     * explicitly.
     */
    protected transient int jitter;
    /**
     * Transient, so after deserialization this is null and getProperties rebuilds it from the
     * default kind of index. A different kind chosen through setProperties is therefore not
     * carried across serialization.
     */
    private transient BlockProperties properties;

    /**
     * Script hooks, each null when absent. isScripted and hasScript test different subsets of
     * them, and onSceneLoad is counted by neither.
     */
    protected ScriptHook onPlayerPush;
    protected ScriptHook onPlayerTouch;
    protected ScriptHook onPlayerInteract;
    protected ScriptHook onEnemiesDefeated;
    protected ScriptHook onLoot;
    protected ScriptHook onSceneLoad;
    
    /**
     * The properties given here may differ from the default kind for index; no check ties the two
     * together.
     */
    public Block(String id, int index, BlockProperties properties) {
        super(id);
        this.index = index;
        setProperties(properties);
    }
    
    public Block(String id, int index) {
        // Resolves the kind through BlockProperties.defaultKind, which falls back to the "default"
        // kind when the registry entry names an unregistered kind.
        this(id, index, BlockProperties.defaultKind(index));
    }
    
    /**
     * The BlockProperties reference is shared with the source, not copied. Each non-null hook is
     * rebuilt as a new ScriptHook constructed from this block and the source hook, and null hooks
     * stay null.
     */
    public Block(String id, Block block) {
        this(id, block.index, block.getProperties());
        this.extra = block.extra;
        this.appearanceIndex = block.appearanceIndex;
        this.variant = block.variant;
        this.glitchedGraphic = block.glitchedGraphic;
        this.glitch = block.glitch;
        if (block.onPlayerPush != null)
            this.onPlayerPush = new ScriptHook(this, block.onPlayerPush);
        if (block.onPlayerTouch != null)
            this.onPlayerTouch = new ScriptHook(this, block.onPlayerTouch);
        if (block.onPlayerInteract != null)
            this.onPlayerInteract = new ScriptHook(this, block.onPlayerInteract);
        if (block.onEnemiesDefeated != null)
            this.onEnemiesDefeated = new ScriptHook(this, block.onEnemiesDefeated);
        if (block.onLoot != null)
            this.onLoot = new ScriptHook(this, block.onLoot);
        if (block.onSceneLoad != null)
            this.onSceneLoad = new ScriptHook(this, block.onSceneLoad);
        this.looted = block.looted;
        this.jitter = block.jitter;
    }
    
    public int getJitter() {
        return jitter;
    }
    
    public void startJitter() {
        // The counter only changes through setJitter, so it stays at 20 until a caller lowers it.
        setJitter(20);
    }
    
    public void setJitter(int jitter) {
        this.jitter = jitter;
    }
    
    public boolean isLooted() {
        return looted;
    }
    
    public void setLooted(boolean looted) {
        this.looted = looted;
        changed();
    }
    
    public ScriptHook getOnSceneLoad() {
        return onSceneLoad;
    }
    
    public void setOnSceneLoad(ScriptHook onSceneLoad) {
        this.onSceneLoad = onSceneLoad;
        changed();
    }
    
    public ScriptHook getOnLoot() {
        return onLoot;
    }
    
    public void setOnLoot(ScriptHook onLoot) {
        this.onLoot = onLoot;
        changed();
    }
    
    public ScriptHook getOnEnemiesDefeated() {
        return onEnemiesDefeated;
    }

    public void setOnEnemiesDefeated(ScriptHook onEnemiesDefeated) {
        this.onEnemiesDefeated = onEnemiesDefeated;
        changed();
    }

    /**
     * True for any push, touch, interact or enemies-defeated hook, or for a kind with a doorway
     * hitbox. Unlike hasScript, it ignores onLoot.
     */
    public boolean isScripted() {
        return onPlayerPush != null ||
                onPlayerTouch != null ||
                onPlayerInteract != null ||
                getOnEnemiesDefeated() != null ||
                hasDoorwayHitbox();
    }

    public ScriptHook getOnPlayerInteract() {
        return onPlayerInteract;
    }

    public void setOnPlayerInteract(ScriptHook onPlayerInteract) {
        this.onPlayerInteract = onPlayerInteract;
        changed();
    }

    /**
     * Looks up the BlockConfig registered under configId and resets to that config's index.
     */
    public void reset(String configId) {
        reset(Assets.getInstance()
            .getRegistry(BlockRegistry.class).get(configId).getIndex());
    }
    
    /**
     * Clears only the index, extra, glitchedGraphic and looted, then reloads default properties.
     * The variant, appearanceIndex, glitch flag and every hook survive, and each setter call fires
     * changed() separately.
     */
    public void reset(int index) {
        setIndex(index);
        setExtra((byte)0);
        setGlitchedGraphic(false);
        setLooted(false);
        // Uses the argument rather than the field, so this line does not depend on setIndex having
        // run first.
        setProperties(BlockProperties.defaultKind(index));
    }
    
    public boolean isWalkable() {
        return getProperties().isPassable();
    }
    
    /**
     * A tile counts as plain floor here when its kind has a NORMAL floor, is passable and is not
     * drawn glitched. Hooks are ignored; isFloor adds that check.
     */
    public boolean isFloorMaybeScripted() {
        return getProperties().getFloor() == Floor.NORMAL
            && getProperties().isPassable() && !isGlitchedGraphic();
    }
    
    /**
     * For example, a passable NORMAL tile with an onPlayerTouch hook passes isFloorMaybeScripted
     * but fails this test.
     */
    public boolean isFloor() {
        return !isScripted() && isFloorMaybeScripted();
    }
    
    public boolean isHole() {
        return getProperties().getFloor() == Floor.HOLE;
    }
    
    public boolean isWater() {
        return getProperties().getFloor() == Floor.WATER;
    }
    
    public boolean isDeepWater() {
        return getProperties().getFloor() == Floor.DEEP_WATER;
    }
    
    public void setGlitch(boolean glitch) {
        this.glitch = glitch;
    }
    
    public boolean isGlitch() {
        return this.glitch;
    }
    
    public boolean isLockable() {
        return getProperties().isLockable();
    }
    
    public boolean isPathCorrectionEnabled() {
        return getProperties().isPathCorrectionEnabled();
    }

    @Override
    protected void updateChildParents() {
        // Blocks have no children
    }
    
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
        changed();
    }
    
    /**
     * Lazily rebuilds properties from index when the field is null, which happens after
     * deserialization.
     */
    public BlockProperties getProperties() {
        if (this.properties == null) {
            this.properties = BlockProperties.defaultKind(this.index);
        }
        return properties;
    }
    
    /**
     * The kind name goes through BlockKindRegistry.get, so an unknown name yields the "default"
     * kind, and glitch is then synced from that kind.
     */
    public void setProperties(String kind) {
        BlockProperties bp = Assets.getInstance()
            .getRegistry(BlockKindRegistry.class).get(kind);
        setProperties(bp);
        setGlitch(bp.isGlitched());
    }
    
    public void setProperties(BlockProperties properties) {
        this.properties = properties;
        changed();
    }
    
    /** Retrieve meaning-dependent "extra" information from this block. */
    public byte getExtra() {
        return extra;
    }
    
    /** Set the meaning-dependent "extra" information in this block. */
    public void setExtra(byte extra) {
        this.extra = extra;
        changed();
    }
    
    /**
     * Values outside -128..127 wrap: 200 is stored as -56, and getAppearanceIndex then returns
     * -56.
     */
    public void setAppearanceIndex(int appearanceIndex) {
        this.appearanceIndex = (byte)appearanceIndex;
        changed();
    }
    
    public int getAppearanceIndex() {
        return (int)appearanceIndex;
    }
    
    public void setVariant(byte variant) {
        this.variant = variant;
        changed();
    }
    
    public byte getVariant() {
        return this.variant;
    }
    
    public boolean isGlitchedGraphic() {
        return glitchedGraphic;
    }
    
    public void setGlitchedGraphic(boolean g) {
        this.glitchedGraphic = g;
        changed();
    }
    
    public int getKindRangeMin() {
        return getKindRangeMin(getIndex());
    }
    
    /**
     * Tests each named range in turn and returns its MIN. For example, 50 lies in the red lock
     * range 48..52 and returns 48, and 7 lies in the ledge range and returns 1.
     */
    public static int getKindRangeMin(int kind) {
        if (kind >= KIND_LEDGE_MIN && kind <= KIND_LEDGE_MAX)
            return KIND_LEDGE_MIN;
        if (kind >= KIND_BOMBABLE_WALL_MIN
        && kind <= KIND_BOMBABLE_WALL_MAX)
            return KIND_BOMBABLE_WALL_MIN;
        if (kind >= KIND_HIDDEN_BOMBABLE_MIN
        && kind <= KIND_HIDDEN_BOMBABLE_MAX)
            return KIND_HIDDEN_BOMBABLE_MIN;
        if (kind >= KIND_HOLE_MIN && kind <= KIND_HOLE_MAX)
            return KIND_HOLE_MIN;
        if (kind >= KIND_MOB_LOCK_MIN
        && kind <= KIND_MOB_LOCK_MAX)
            return KIND_MOB_LOCK_MIN;
        if (kind >= KIND_ARROW_LOCK_MIN
        && kind <= KIND_ARROW_LOCK_MAX)
            return KIND_ARROW_LOCK_MIN;
        if (kind >= KIND_RED_LOCK_MIN && kind <= KIND_RED_LOCK_MAX)
            return KIND_RED_LOCK_MIN;
        if (kind >= KIND_GREEN_LOCK_MIN
        && kind <= KIND_GREEN_LOCK_MAX)
            return KIND_GREEN_LOCK_MIN;
        if (kind >= KIND_BLUE_LOCK_MIN
        && kind <= KIND_BLUE_LOCK_MAX)
            return KIND_BLUE_LOCK_MIN;
        if (kind >= KIND_DOORFRAME_MIN
        && kind <= KIND_DOORFRAME_MAX)
            return KIND_DOORFRAME_MIN;
        if (kind >= KIND_BIGROCK_MIN && kind <= KIND_BIGROCK_MAX)
            return KIND_BIGROCK_MIN;
        if (kind >= KIND_BIGTREE_MIN && kind <= KIND_BIGTREE_MAX)
            return KIND_BIGTREE_MIN;
        if (kind >= KIND_ROAD_MIN && kind <= KIND_ROAD_MAX)
            return KIND_ROAD_MIN;
        if (kind >= KIND_ROSE_TELEPORT_MIN
        && kind <= KIND_ROSE_TELEPORT_MAX)
            return KIND_ROSE_TELEPORT_MIN;
        if (kind >= KIND_DUNGEONS_0_MIN
        && kind <= KIND_DUNGEONS_0_MAX)
            return KIND_DUNGEONS_0_MIN;
        if (kind >= KIND_PALACE_EXT_MIN
        && kind <= KIND_PALACE_EXT_MAX)
            return KIND_PALACE_EXT_MIN;
        if (kind >= KIND_DUNGEONS_1_MIN
        && kind <= KIND_DUNGEONS_1_MAX)
            return KIND_DUNGEONS_1_MIN;
        if (kind >= Block.KIND_DUNGEONS_2_MIN
        && kind <= Block.KIND_DUNGEONS_2_MAX)
            return Block.KIND_DUNGEONS_2_MIN;
        if (kind >= Block.KIND_DUNGEONS_3_MIN
        && kind <= Block.KIND_DUNGEONS_3_MAX)
            return Block.KIND_DUNGEONS_3_MIN;
        if (kind >= Block.KIND_DOUBLEDOOR_MIN
        && kind <= Block.KIND_DOUBLEDOOR_MAX)
            return Block.KIND_DOUBLEDOOR_MIN;
        if (kind >= Block.KIND_MEMORIAL_MIN
        && kind <= Block.KIND_MEMORIAL_MAX)
            return Block.KIND_MEMORIAL_MIN;
        if (kind >= Block.KIND_STAIRCASE_CAPS_MIN
        && kind <= Block.KIND_STAIRCASE_CAPS_MAX)
            return Block.KIND_STAIRCASE_CAPS_MIN;
        if (kind >= Block.KIND_BIOME_EDGE_MIN
        && kind <= Block.KIND_BIOME_EDGE_MAX)
            return Block.KIND_BIOME_EDGE_MIN;
        if (kind >= Block.KIND_WATER_EDGE_MIN
        && kind <= Block.KIND_WATER_EDGE_MAX)
            return Block.KIND_WATER_EDGE_MIN;
        if (kind >= Block.KIND_CEILING_EDGE_MIN
        && kind <= Block.KIND_CEILING_EDGE_MAX)
            return Block.KIND_CEILING_EDGE_MIN;
        // Indices outside the ranges tested above come back unchanged. That includes the water
        // (80..83), deep water (128..131), glitch wall and puzzle lock ranges, which have MIN/MAX
        // names but are not tested here, so 81 returns 81.
        return kind;
    }
    
    public boolean isKind(String kind) {
        return getProperties().is(kind);
    }
    
    /**
     * Returns null when no BlockConfig exists for the index. Otherwise it returns the color of
     * that config's kind, which falls back to the "default" kind if the name is unregistered.
     */
    public static IPindxed optColor(int kind) {
        Assets assets = Assets.getInstance();
        BlockRegistry bs = assets.getRegistry(BlockRegistry.class);
        BlockKindRegistry bks = assets.getRegistry(BlockKindRegistry.class);
        BlockConfig config = bs.optByIndex(kind);
        if (config == null)
            return null;
        else
            return bks.get(config.getKind()).optColor();
    }

    /**
     * Each of these lookups goes to the registry on every call; nothing is cached on the block.
     */
    public BlockConfig blockConfig() {
        return Assets.getInstance().getRegistry(BlockRegistry.class)
            .getByIndex(index);
    }
    
    public String blockConfigId() {
        return Assets.getInstance().getRegistry(BlockRegistry.class)
            .getByIndex(index).id();
    }

    public Direction getDirection() {
        return Assets.getInstance().getRegistry(BlockRegistry.class)
            .getByIndex(index).getDirection();
    }
    
    public boolean hasDoorwayHitbox() {
        return getProperties().hasDoorwayHitbox();
    }
    
    public boolean isNeverPassable() {
        return getProperties().isNeverPassable();
    }
    
    /**
     * True for any push, touch, interact, enemies-defeated or loot hook. Unlike isScripted, it
     * ignores doorway hitboxes.
     */
    public boolean hasScript() {
        return onPlayerPush != null
            || onPlayerTouch != null
            || onPlayerInteract != null
            || onEnemiesDefeated != null
            || onLoot != null
            ;
    }

    public ScriptHook getOnPlayerPush() {
        return onPlayerPush;
    }

    public void setOnPlayerPush(ScriptHook onPlayerPush) {
        this.onPlayerPush = onPlayerPush;
        changed();
    }

    public ScriptHook getOnPlayerTouch() {
        return onPlayerTouch;
    }

    public void setOnPlayerTouch(ScriptHook onPlayerTouch) {
        this.onPlayerTouch = onPlayerTouch;
        changed();
    }

    /**
     * The position is derived from the id string alone, via IdUtils.idLast and IdUtils.getVec2I,
     * so it changes only if the id does.
     */
    public Vec2I getVec2I() {
        return IdUtils.getVec2I(IdUtils.idLast(id));
    }
}
