/*
 * Holds one biome's settings taken from its JSON object. The constructor copies the music
 * selection, required keys, player items, drop pools and monster spawner names out of the JSON,
 * and resolves the floor block name to a block index once. Most other flags are read from the kept
 * JSON on every call. Static helpers find a biome by name in the biome registry, or by height
 * through the overworld generation file's height table.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Selection;
import net.dorneto.inceptus.generator.spatial.ISpatialAreaTheme;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class Biome implements ISpatialAreaTheme {
    private String id;
    private LinkedHashSet<String> monsterSpawners;
    private List<String> dropPools;
    private List<String> requiredKeys;
    private List<String> playerHas;
    private Selection<String> music;
    private JSON config;
    private int floorTile;

    public Biome(String id, JSON json) {
        this.id = id;
        this.music = json.opt(JSONUtil.cSelection(JSON.cString), "music");
        this.requiredKeys = json.getList(JSON.cString, "requiredKeys", new ArrayList<String>());
        this.playerHas = json.getList(JSON.cString, "playerHas", new ArrayList<String>());
        this.dropPools = json.getList(JSON.cString, "dropPools", new ArrayList<String>());
        // The cast holds only if cStringSet decodes to a LinkedHashSet; any other Set type makes
        // the constructor throw ClassCastException.
        this.monsterSpawners = (LinkedHashSet<String>) json.get(
                JSONUtil.cStringSet,
                "monsterSpawners",
                new LinkedHashSet<String>());
        // Without a "floor" key the block named "floor" is used; the name is resolved through the
        // block registry here, so that registry must be loaded before any Biome is built.
        this.floorTile = ((BlockConfig)Assets.getInstance().getRegistry(BlockRegistry.class)
                .get(json.getString("floor", "floor"))).getIndex();
        this.config = json;
    }

    public String id() { return id; }

    @Override
    public String getBiomeId() {
        return id;
    }

    public boolean is(String id) { return this.id.equals(id); }

    @Override
    public boolean isPlainsLike() { return config.getBoolean("plainslike", false); }

    @Override
    public boolean isChaotic() { return config.getBoolean("chaotic", false); }

    public JSON config() { return config; }

    public Selection<String> getMusic() { return music; }

    public List<String> getRequiredKeys() { return requiredKeys; }

    public List<String> getPlayerHas() { return playerHas; }

    public List<String> getDropPools() { return dropPools; }

    public Set<String> monsterSpawners() { return monsterSpawners; }

    public boolean isReplacedByMountain() {
        return config.getBoolean("replacedByMountain", false);
    }

    public String getTilesheet() {
        return config.getString("tilesheet");
    }

    public String optTilesheet() {
        return config.optString("tilesheet");
    }

    public int getFloorTile() { return floorTile; }

    /**
     * Returns null rather than zero when either the graphifyChance object or its entry for type is
     * missing; e.g. with {"cave":0.3} it gives 0.3 for "cave" and null for any other type.
     */
    public Double getGraphifyChance(String type) {
        if (!config.has("graphifyChance") || !config.get("graphifyChance").has(type))
            return null;
        return config.get("graphifyChance").getDouble(type);
    }

    /**
     * Unlike the other flags here, this one defaults to true.
     */
    public boolean canHostBridge() {
        return config.getBoolean("canHostBridge", true);
    }

    public boolean hasRoads() {
        return config.getBoolean("hasRoads", false);
    }

    public boolean hasCityObjects() { return config.getBoolean("cityObjects", false); }

    public boolean forced() { return config.getBoolean("forced", false); }

    public boolean isCave() { return config.getBoolean("cave", false); }

    /**
     * Resolved through the block registry on every call, unlike floorTile; null when the key is
     * absent.
     */
    public Integer optBlankSceneFillTile() {
        if (config.has("blankSceneFillTile")) {
            return ((BlockConfig)Assets.getInstance().getRegistry(BlockRegistry.class)
                    .get(config.getString("blankSceneFillTile"))).getIndex();
        }
        return null;
    }

    public boolean wallsToTrees() {
        return config.getBoolean("wallsToTrees", false);
    }

    public static Biome fromName(String name) {
        return Assets.getInstance().getRegistry(BiomeRegistry.class).get(name);
    }

    /**
     * The height is used as a decimal string key, e.g. height 3 looks up "3" in "biomeFromHeight",
     * and the name found is resolved by fromName; the file is fetched and the map decoded on each
     * call.
     */
    public static Biome fromHeight(int height) {
        JSON overworldJSON = (JSON) Assets.getInstance()
                .getLoader(JSONLoader.class).get("/generation/overworld.json");
        String biome = overworldJSON.get(JSONUtil.cDefaultHashMap(JSON.cString), "biomeFromHeight").get(Integer.toString(height));
        return fromName(biome);
    }
}
