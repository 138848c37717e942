/*
 * Places each registered important object that has no location yet in a group returned by its own
 * chooseArea. Null registry entries are skipped, and an object whose chooseArea returns null stays
 * unplaced.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.inceptus.generator.overworld.importantobjs.OverworldObject;

public class PlanImportantObjectsPhase extends AbstractPostTerrainPhase {

    public PlanImportantObjectsPhase(Random r) {
        super(r);
    }
    
    @Override
    protected void runImpl() throws RetryException {
        for (OverworldObject o : data.impObjRegistry) {
            if (o == null) continue;
            // Locations already set by earlier phases, such as the dungeons and bridges from
            // MetazeldaPhase, are kept.
            if (data.objectLocations.containsKey(o.id())) continue;
            Group g = o.chooseArea(data, r);
            if (g != null) {
                data.objectLocations.put(o.id(), g);
            }
        }
    }

}
