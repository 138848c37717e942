/*
 * Records what is needed to generate a map later: a seed, a map id, a map type and the blueprint
 * JSON, kept in its text form. When applied, it writes these into the world's persisted variables.
 */
package net.dorneto.inceptus.generator.mapgen;

import java.io.Serializable;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.json.JSON;

public class DeferredBlueprint implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long seed;
    public final String mapId;
    public final String mapType;
    public final String blueprint;

    public DeferredBlueprint(long seed, String mapId, String mapType,
            JSON blueprint) {
        this.seed = seed;
        this.mapId = mapId;
        this.mapType = mapType;
        this.blueprint = blueprint.repr();
    }

    public void apply(IWorld world) {
        WorldPersist persist = (WorldPersist)world.getPersist(Persist.Kind.WORLD);
        // Only the first blueprint applied for a given map id takes effect; later calls return
        // without writing anything.
        if (persist.getVar("blueprint:"+mapId) != null) return;
        persist.setVar("blueprint-seed:"+mapId, new JSON(seed));
        persist.setVar("blueprint-map-type:"+mapId, new JSON(mapType));
        persist.setVar("blueprint:"+mapId, JSON.parse(blueprint));
    }
}
