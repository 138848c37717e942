/*
 * A pickup holding a DUNGEON_MAP item together with scene mapping links keyed by string, with no
 * soul. Copies share the same map instance, and replacing it through the setter calls changed().
 */
package net.dorneto.inceptus.model.mob;

import java.util.HashMap;

import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.SceneMappingLinks;

public class DungeonMapPickupMob extends PickupMob {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given, so edits made through getMappingData reach every mob sharing the same map.
     */
    private HashMap<String, SceneMappingLinks> mappingData;

    public DungeonMapPickupMob(String id, HashMap<String, SceneMappingLinks> mappingData) {
        super(id, ItemRegistry.generate("DUNGEON_MAP"));
        this.mappingData = mappingData;
    }

    public DungeonMapPickupMob(String id, DungeonMapPickupMob mob) {
        super(id, mob);
        this.mappingData = mob.mappingData;
    }

    public HashMap<String, SceneMappingLinks> getMappingData() {
        return mappingData;
    }

    public void setMappingData(HashMap<String, SceneMappingLinks> mappingData) {
        this.mappingData = mappingData;
        changed();
    }

    @Override
    public boolean hasSoul() {
        return false;
    }
}
