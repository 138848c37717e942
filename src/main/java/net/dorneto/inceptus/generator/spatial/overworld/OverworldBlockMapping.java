/*
 * Builds the overworld block mapping from the area's level keys and tags, then indexes the
 * resulting locks by their key's item id, so getLockKind can find the lock for a given item.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.spatial.LockKind;

public class OverworldBlockMapping extends SpatialBlockMapping {

    protected LinkedHashMap<String, LockKind> eqIdToLock =
        new LinkedHashMap<String, LockKind>();

    public OverworldBlockMapping(OverworldSpatialClient client) {
        super(client);

        Map<String, Integer> eqIdToLockLevel =
            new LinkedHashMap<String, Integer>();
        int index = 0;
        // index counts every level, so a key keeps its level's position even when earlier levels
        // have no key.
        for (TowerGamePlanner.Level lvl : client.getData().levels) {
            if (lvl.itemKey() != null) {
                eqIdToLockLevel.put(lvl.itemKey().id(), index);
            }
            ++index;
        }

        // The tags are overworld, the biome id, town when the group is a town group, and the
        // area's primary key id when there is one.
        List<String> tags = new ArrayList<String>();
        tags.add("overworld");
        tags.add(client.getAreaTheme().getBiomeId());
        if (client.getData().townGroups.contains(client.getGroup().id))
            tags.add("town");
        if (client.getAreaPrimaryKey() != null)
            tags.add(client.getAreaPrimaryKey().id());
        init(eqIdToLockLevel, tags);
        for (LockKind l : getLocks().values()) {
            // Locks without a key are left out, and the cast requires every keyed lock to hold an
            // EqKeyItem.
            if (l.key == null) continue;
            eqIdToLock.put(((EqKeyItem)l.key).itemId, l);
        }
    }

    public LockKind getLockKind(GameItem item) {
        LockKind lk = eqIdToLock.get(item.id());
        // Every item is expected to map to a lock; with assertions off, an unknown id returns
        // null.
        assert lk != null;
        return lk;
    }
}
