/*
 * Styles every zone of a scene by drawing one ZoneStylist per zone, each with a chance
 * proportional to the weight it reports for that scene and zone. If partialDesignIsOK rejects the
 * scene, style first throws RetryException so that the caller starts over.
 */
package net.dorneto.spatial;

import java.util.Random;

public abstract class SceneStylist {
    protected Random rand;
    
    public SceneStylist(Random r) {
        rand = r;
    }
    
    public abstract ZoneStylist[] zoneStylists();
    
    public ZoneStylist chooseZoneStylist(IScene scene, Zone zone) {
        ZoneStylist[] zoneStylists = zoneStylists();
        if (zoneStylists == null || zoneStylists.length == 0)
            return null;
        double[] weights = new double[zoneStylists.length];
        double totalWeight = 0;
        for (int i = 0; i < zoneStylists.length; i++) {
            weights[i] = zoneStylists[i].getWeight(scene, zone);
            totalWeight += weights[i];
        }
        
        // Roulette pick: with weights 1 and 3, r falls in [0,4). An r of 2.5 drops to 1.5 after
        // the first weight and to -1.5 after the second, so the second stylist wins. If all
        // weights are zero, r never goes below zero and the result is null.
        double r = rand.nextDouble() * totalWeight;
        for (int i = 0; i < zoneStylists.length; i++) {
            r -= weights[i];
            if (r < 0) {
                return zoneStylists[i];
            }
        }
        return null;
    }
    
    protected boolean partialDesignIsOK(IScene scene) {
        return true;
    }

    public void style(IScene scene) throws RetryException {
        if (!partialDesignIsOK(scene))
            throw new RetryException();
        for (Zone z: scene.getZones()) {
            ZoneStylist zoneStylist = chooseZoneStylist(scene, z);
            if (zoneStylist != null)
                zoneStylist.style(scene, z);
        }
    }
}
