/*
 * Builds the table of spatial block kinds, locks and key items from a base JSON config and
 * optional bundle configs. It also converts between these kinds and game Blocks through a list of
 * loaded conversion scripts. Subclasses must call init before using anything else, because init
 * fills every map and the named default kinds. init builds the keys first, then the blocks, which
 * look up keys, then the locks, which look up both keys and blocks. toSpatial and toLegend try the
 * scripts in list order, and the first non-null result wins.
 */
package net.dorneto.inceptus.generator.spatial;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.KeyItem;
import net.dorneto.spatial.LockKind;

public abstract class SpatialBlockMapping {

    /**
     * Scripts may return null from either method to pass the block on to the next script in the
     * list.
     */
    public static interface IBlockConversionScript {
        public abstract SpatialBlockKind toSpatial(SpatialBlockMapping mapping,
                Block block);
        public abstract Block fromSpatial(SpatialBlockMapping mapping,
                String blockId, Vec2I pos, SpatialBlockKind blkind);
    }

    /**
     * The block kind carries its config id and a pindx value that blockFromJSON reads from the
     * block's hex "color" field.
     */
    public static class SpatialBlockKind extends BlockKind {
        private String id;
        public final int pindx;

        public SpatialBlockKind(String id, Adjacency adj, double growthRate,
            boolean blocks, boolean wall, boolean writable,
            boolean requiresAdjacent, boolean requiresOpposite,
            boolean providesFloor, KeyItem key, int pindx) {
            super(adj, growthRate, blocks, wall, writable,
                requiresAdjacent, requiresOpposite, providesFloor, key);
            this.pindx = pindx;
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * Wraps a Block that has no spatial equivalent. It uses id "?", PERMITTED adjacency, growth
     * rate 0, no key, and it blocks movement while requiring floor on both the adjacent and the
     * opposite side.
     */
    public static class BlackBoxBlockKind extends SpatialBlockKind {
        public Block block;

        public BlackBoxBlockKind(Block block, int pindx) {
            super("?", Adjacency.PERMITTED, 0, true, false, false,
                    true, true, false, null, pindx);
            this.block = block;
        }

        public BlackBoxBlockKind(Block block) {
            this(block, 0x505);
        }
    }

    /**
     * Same fixed flags as the black box, but reports itself as external and passes its own pindx
     * value.
     */
    public static class ExternalBlockKind extends BlackBoxBlockKind {

        public ExternalBlockKind(Block block) {
            super(block, 0x303);
        }

        @Override
        public boolean isExternal() {
            return true;
        }
    }

    /**
     * A key item tied to a game item id. getLockKind and the spatial client match keys against
     * that id.
     */
    public static class EqKeyItem extends KeyItem {
        public final String itemId;

        public EqKeyItem(String itemId, int value) {
            super(value);
            this.itemId = itemId;
        }
    }

    /**
     * These stay null until init runs, and also stay null if the config has no block or lock with
     * the expected id.
     */
    public SpatialBlockKind DEFAULT_FLOOR;
    public SpatialBlockKind ALT_FLOOR;
    public SpatialBlockKind DEFAULT_WALL;
    public SpatialBlockKind ALT_WALL;

    public LockKind NULL_LOCK;

    protected ILennaSpatialClient client;

    private JSON config;
    private Map<String,SpatialBlockKind> blocks;
    private Map<String,LockKind> locks;
    private Map<String,KeyItem> keys;
    /**
     * Maps each lock's key id to the lock id. If two locks name the same key, the later one in
     * config order replaces the earlier.
     */
    private Map<String,String> keyLocks;
    private List<IBlockConversionScript> conversionScripts;

    public SpatialBlockMapping(ILennaSpatialClient client) {
        this.client = client;
    }

    protected void init(Map<String,Integer> keyVals, List<String> bundles) {
        JSONLoader loader = Assets.getInstance().getLoader(JSONLoader.class);

        config = loader.get("/generation/spatial/base.json");
        // Missing bundle files are skipped. The ones found are merged one after another onto the
        // base config, in list order.
        for (String bundle : bundles) {
            JSON bundleConf = loader.opt(
                "/generation/spatial/" + bundle+".json");
            if (bundleConf != null)
                config = config.forceMerge(bundleConf);
        }

        keys = new LinkedHashMap<String,KeyItem>();
        for (Map.Entry<String,Integer> e : keyVals.entrySet()) {
            keys.put(e.getKey(), new EqKeyItem(e.getKey(), e.getValue()));
        }
        // Sentinel keys holding the extreme int values. blockFromJSON falls back to max_key when a
        // block names a key that is not in keyVals.
        keys.put("min_key", new EqKeyItem("min_key", Integer.MIN_VALUE));
        keys.put("max_key", new EqKeyItem("max_key", Integer.MAX_VALUE));

        // LinkedHashMap keeps config order, which getBlocks and getLocks return and which
        // getLockKind's search follows.
        blocks = new LinkedHashMap<String,SpatialBlockKind>();
        for (Map.Entry<String,JSON> e :
                config.get("blocks").iterateObject()) {
            String blockId = e.getKey();
            SpatialBlockKind blkind = blockFromJSON(blockId, e.getValue());
            blocks.put(blockId, blkind);
        }

        locks = new LinkedHashMap<String,LockKind>();
        keyLocks = new LinkedHashMap<String,String>();
        for (Map.Entry<String,JSON> e :
                config.get("locks").iterateObject()) {
            String id = e.getKey();
            LockKind lk = lockFromJSON(e.getValue());
            locks.put(id, lk);
            keyLocks.put(e.getValue().getString("key"), id);
        }

        DEFAULT_FLOOR = blocks.get("default_floor");
        ALT_FLOOR = blocks.get("alt_floor");
        DEFAULT_WALL = blocks.get("default_wall");
        ALT_WALL = blocks.get("alt_wall");

        NULL_LOCK = locks.get("null_lock");

        // A script that cannot be created is reported and left out, and init goes on with the
        // rest.
        conversionScripts = new ArrayList<IBlockConversionScript>();
        for (String scriptId : config.get("blockConversions").iterateArray(JSON.cString)) {
            ScriptLoader scriptLoader = 
                Assets.getInstance().getLoader(ScriptLoader.class);
            try {
                IBlockConversionScript script = (IBlockConversionScript)
                    scriptLoader.newInstance(scriptId);
                // Inserting at index 0 reverses the list: the script listed last in
                // blockConversions is tried first.
                conversionScripts.add(0, script);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private SpatialBlockKind blockFromJSON(String blockId, JSON data) {
        KeyItem key = null;
        // A block without a "key" field gets a null key. One naming an unknown key gets max_key
        // instead.
        if (data.opt("key") != null) {
            key = keys.get(data.getString("key"));
            if (key == null)
                key = keys.get("max_key");
        }
        return new SpatialBlockKind(blockId,
            data.get(JSONUtil.cEnum(BlockKind.Adjacency.class), "adjacency"),
            data.getDouble("growthRate"),
            data.getBoolean("blocks"),
            data.getBoolean("providesWall"),
            data.getBoolean("writable", false),
            data.getBoolean("requiresAdjacentFloor"),
            data.getBoolean("requiresOppositeFloor"),
            data.getBoolean("providesFloor"),
            key,
            data.get(JSON.cHexInt, "color").intValue()
            );
    }

    private LockKind lockFromJSON(JSON data) {
        return new LockKind(data.getString("name"),
            data.getDouble("introductionRate"),
            data.getDouble("zoneGrowthRate"),
            data.getDouble("doorRate"),
            data.getInt("guaranteedExpansions"),
            keys.get(data.getString("key")),
            blocks.get(data.getString("lockTile")),
            blocks.get(data.getString("wallTile")));
    }

    /**
     * The getters below return read-only views of the maps that init built. They are null-based
     * and fail if called before init.
     */
    public Map<String,SpatialBlockKind> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }
    public SpatialBlockKind getBlock(String blockId) {
        return getBlocks().get(blockId); }

    public Map<String,LockKind> getLocks() {
        return Collections.unmodifiableMap(locks);
    }
    public LockKind getLock(String lockId) {
        return getLocks().get(lockId); }

    public Map<String,KeyItem> getKeys() {
        return Collections.unmodifiableMap(keys);
    }
    public KeyItem getKey(String id) { return getKeys().get(id); }

    public Map<String,String> getKeyLocks() {
        return Collections.unmodifiableMap(keyLocks);
    }
    /**
     * Two lookups: from the key id to the lock id, then from the lock id to the LockKind. The
     * result is null if the key has no lock.
     */
    public LockKind getKeyLock(String keyId) {
        String lockId = getKeyLocks().get(keyId);
        if (lockId == null)
            return null;
        return getLock(lockId);
    }

    public JSON getConfig() { return config; }

    public ILennaSpatialClient getClient() { return client; }

    public BlockKind createBlackBox(Block legend) {
        return new BlackBoxBlockKind(legend);
    }

    public BlockKind createExternalBlock(Block block) {
        return new ExternalBlockKind(block);
    }

    /**
     * Exceptions from a script are printed and the next script is tried. If no script returns a
     * kind, the Block is wrapped as a black box, so this never returns null.
     */
    public BlockKind toSpatial(Block legend) {
        for (IBlockConversionScript script : conversionScripts) {
            try {
                SpatialBlockKind k = script.toSpatial(this, legend);
                if (k == null) continue;
                return k;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new BlackBoxBlockKind(legend);
    }

    public Block toLegend(String blockId, int x, int y, BlockKind block) {
        // The kind passed in must be a SpatialBlockKind, or this cast throws.
        SpatialBlockKind blkind = (SpatialBlockKind) block;

        Vec2I pos = new Vec2I(x,y);

        for (IBlockConversionScript script : conversionScripts) {
            try {
                Block b = script.fromSpatial(this, blockId, pos, blkind);
                if (b == null) continue;
                return b;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unlike toSpatial there is no fallback: if every script returns null or throws, this
        // conversion fails with an exception.
        throw new RuntimeException("Conversion from spatial block to " +
            "actual failed on " + blkind.id());
    }
}
