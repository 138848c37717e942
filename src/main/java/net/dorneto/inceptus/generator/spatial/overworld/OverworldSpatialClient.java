/*
 * Answers the spatial generator's questions about one overworld group from the shared GenData: its
 * theme, key items, scene edges and chaos modifier. Key ownership rests on the key level in the
 * precondition of the group's item-puzzle room, and a group without a room counts as level -1.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import java.util.Random;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.generator.spatial.ILennaSpatialClient;
import net.dorneto.inceptus.generator.spatial.ISpatialAreaTheme;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.KeyItem;

public class OverworldSpatialClient implements ILennaSpatialClient {

    protected Random rand;
    protected GenData data;
    protected Group group;
    
    public OverworldSpatialClient(Random rand, GenData data, Group group) {
        this.rand = rand;
        this.data = data;
        this.group = group;
    }
    
    public GenData getData() {
        return data;
    }
    
    @Override
    public Random getRandom() {
        return rand;
    }

    /**
     * Town groups get their biome wrapped in a TownAreaTheme and the others get the biome itself.
     */
    @Override
    public ISpatialAreaTheme getAreaTheme() {
        Biome biome = data.getBiome(group);
        if (data.townGroups.contains(group.id)) return new TownAreaTheme(biome);
        else return biome;
    }

    private int getKeyLevel() {
        Room r = data.itemPuzzle.get(group.id);
        if (r == null) return -1;
        return r.getPrecond().getKeyLevel();
    }
    
    /**
     * The key level indexes data.levels, and a level equal to the array length means there is no
     * key. With 3 levels, level 3 returns null and level 1 returns the key of levels[1].
     */
    @Override
    public GameItem getAreaPrimaryKey() {
        int key = getKeyLevel();
        if (key == -1) return null;
        assert key >= 0 && key <= data.levels.length;
        if (key == data.levels.length) return null;
        return data.levels[key].itemKey();
    }

    /**
     * Same border-ring test as OverworldScene.isSceneEdge, with the bounding box recomputed from
     * the group's edges on each call.
     */
    @Override
    public boolean isSceneEdge(int x, int y) {
        Rect2I bounds = Rect2I.boundingBox(group.edges);
        x += bounds.x;
        y += bounds.y;
        x %= data.sceneWidth;
        y %= data.sceneHeight;
        return x == 0 || x == data.sceneWidth - 1 || y == 0 || y == data.sceneHeight - 1;
    }

    /**
     * Returns the index of the first level whose item list contains an item with the same id,
     * skipping null slots, or -1 if there is none.
     */
    @Override
    public int getKeyValue(GameItem item) {
        for (int l = 0; l < data.levels.length; l++) {
            TowerGamePlanner.Level lev = data.levels[l];
            for (int i = 0; i < lev.items.length; i++) {
                if (lev.items[i] == null) continue;
                if (item.id().equals(lev.items[i].id())) return l;
            }
        }
        return -1;
    }

    @Override
    public boolean playerHas(KeyItem key) {
        int hasKey = getKeyLevel();
        if (hasKey == -1) {
            return false;
        }
        // The player owns every key whose value is below the group's key level; at level 2, key
        // values 0 and 1 are owned.
        return key.value < hasKey;
    }

    @Override
    public double getChaosModifier() {
        Double mod = data.chaosModifiers.get(group.id);
        // Groups with no entry use a neutral modifier of 1.0.
        return mod != null ? mod.doubleValue() : 1.0;
    }

    public Group getGroup() {
        return group;
    }
}
