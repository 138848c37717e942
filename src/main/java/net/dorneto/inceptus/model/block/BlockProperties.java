/*
 * Holds the properties one block kind shares across all its tiles, parsed once from a kind's JSON.
 * Flags default to false when absent, except passable, which is required, and
 * pathCorrectionEnabled, which defaults to true. Blocks obtain instances through defaultKind,
 * which maps a block index to a kind name and then to a registry entry. The script logic is
 * created lazily on first getLogic call and cached in a transient field, so it is rebuilt after
 * deserialization.
 */
package net.dorneto.inceptus.model.block;

import assets.Assets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import net.dorneto.inceptus.logic.block.IBlockLogic;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

/**
 * Global properties that block tiles inherit unless overriden.
 */
public class BlockProperties implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Surface type that Block's isHole, isWater, isDeepWater and floor checks compare against; a
     * missing "floor" key means NORMAL.
     */
    public enum Floor {
        NORMAL, HOLE, WATER, DEEP_WATER
    };

    private String id;
    private Floor floor;
    private boolean passable, neverPassable,
        doorwayHitbox, biomeEdge, overwritable, glitched,
        lockable, pathCorrectionEnabled, waterBorder,
        grappleable, clinks, jitters, doubleJumpable;
    private Pindxed color;
    private JSON reactiveColors, script, sounds;
    private HashSet<String> breakingActions, breakingTools;
    private String spawnLocationType;
    private transient IBlockLogic logicCache;
    
    public BlockProperties(String id, JSON json) {
        this.id = id;
        floor = json.get(JSONUtil.cEnum(Floor.class), "floor", Floor.NORMAL);
        // Read without a default, so the kind JSON must supply "passable".
        passable = json.getBoolean("passable");
        neverPassable = json.getBoolean("neverPassable", false);
        // True only when "hitbox" is exactly the JSON string "doorway"; any other value or a
        // missing key gives false.
        doorwayHitbox = new JSON("doorway").equals(json.opt("hitbox"));
        biomeEdge = json.getBoolean("biomeEdge", false);
        overwritable = json.getBoolean("overwritable", false);
        glitched = json.getBoolean("glitched", false);
        lockable = json.getBoolean("lockable", false);
        waterBorder = json.getBoolean("waterBorder", false);
        // The one flag here that defaults to true.
        pathCorrectionEnabled = json.getBoolean("pathCorrectionEnabled", true);
        grappleable = json.getBoolean("grappleable", false);
        clinks = json.getBoolean("clinks", false);
        jitters = json.getBoolean("jitters", false);
        doubleJumpable = json.getBoolean("doubleJumpable", false);
        
        color = Pindxed.fromJSON(json.opt("color"));
        reactiveColors = json.opt("reactiveColors");
        // Required; BlockKindRegistry inlines a default script before construction so this key is
        // present.
        script = json.get("script");
        sounds = json.get("sfx", JSON.object());
        // Missing sets default to empty sets rather than null, so breakingActions and
        // breakingTools never return null.
        breakingActions = json.get(JSONUtil.cHashSet(JSON.cString), "breakingActions", new HashSet<String>());
        breakingTools = json.get(JSONUtil.cHashSet(JSON.cString), "breakingTools", new HashSet<String>());
        spawnLocationType = json.optString("spawnLocationType");
        logicCache = null;
    }
    
    public boolean is(String kind) {
        return id.equals(kind);
    }
    
    public String id() {
        return id;
    }
    
    public String optSpawnLocationType() {
        return this.spawnLocationType;
    }
    
    public JSON optReactiveColors() {
        return reactiveColors;
    }
    
    public boolean hasDoorwayHitbox() {
        return doorwayHitbox;
    }
    
    public boolean hasWaterBorder() {
        return waterBorder;
    }
    
    public boolean isOverwritable() {
        return overwritable;
    }
    
    public boolean isBiomeEdge() {
        return biomeEdge;
    }
    
    public Floor getFloor() {
        return floor;
    }
    
    public boolean isPassable() {
        return passable;
    }
    
    public boolean isNeverPassable() {
        return neverPassable;
    }
    
    public boolean isGlitched() {
        return glitched;
    }
    
    public boolean isLockable() {
        return lockable;
    }
    
    public boolean isPathCorrectionEnabled() {
        return pathCorrectionEnabled;
    }
    
    public boolean isGrappleable() {
        return grappleable;
    }
    
    public Pindxed optColor() {
        return color;
    }
    
    /**
     * The first call creates the logic through ScriptLoader from the stored script JSON and casts
     * it to IBlockLogic; later calls reuse the cached instance.
     */
    public IBlockLogic getLogic() {
        if (logicCache == null) {
            logicCache = (IBlockLogic) Assets.getInstance().getLoader(ScriptLoader.class)
                    .getInstance(script);
        }
        return logicCache;
    }
    
    /**
     * Resolves index to BlockConfig, then that config's kind name to properties, using the
     * "default" kind when the name is unregistered.
     */
    public static BlockProperties defaultKind(int index) {
        Assets assets = Assets.getInstance();
        BlockRegistry bs = assets.getRegistry(BlockRegistry.class);
        BlockKindRegistry bks = assets.getRegistry(BlockKindRegistry.class);
        return bks.get(bs.getByIndex(index).getKind());
    }

    /**
     * Looks up the key in the "sfx" object, which is empty when absent.
     */
    public String optSound(String key) {
        return sounds.optString(key);
    }
    
    public boolean clinks() {
        return clinks;
    }
    
    public boolean jitters() {
        return jitters;
    }
    
    public boolean doubleJumpable() {
        return doubleJumpable;
    }

    /**
     * Returns the stored set itself, so a caller that mutates it changes these shared properties.
     */
    public Set<String> breakingActions() {
        return breakingActions;
    }

    public Set<String> breakingTools() {
        return breakingTools;
    }
}
