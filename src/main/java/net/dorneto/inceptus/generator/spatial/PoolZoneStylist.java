/*
 * Scatters one randomly chosen block kind across the inner cells of a zone's safe box. getWeight
 * offers this style only to zones whose safe box is larger than three cells on both axes.
 * styleImpl takes both the candidate kinds and their per-tile chance from the "pool" entry under
 * areaStyles in the mapping config.
 */
package net.dorneto.inceptus.generator.spatial;

import java.util.Map;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;

public class PoolZoneStylist extends LennaZoneStylist {

    public PoolZoneStylist(ILennaSpatialClient client) {
        super(client);
    }

    public double getWeight(IScene scene, Zone zone) {
        Rect2I internalBox = zone.getSafeInternalBox();
        // Zones with no safe box, or one whose width or height is 3 or less, get weight 0, so this
        // style is never picked for them.
        if (internalBox == null ||
                internalBox.size().x <=3 || internalBox.size().y <=3)
            return 0;
        return 0.05;
    }    

    public void styleImpl(IScene scene, Zone zone) 
            throws RetryException {
        JSON style = mapping().getConfig().get("areaStyles").get("pool");
        Selection sel = randomlyPlacedObjects(style.get("randomlyPlacedObjects"));
        // The chosen kind's id is the key for the tileProbability lookup below, so each candidate
        // kind needs an entry there.
        SpatialBlockMapping.SpatialBlockKind poolBlock = (SpatialBlockMapping.SpatialBlockKind) RandUtil.choice(
            rand, sel);
        @SuppressWarnings("unchecked")
        Map<String,Double> tileProb = (Map<String, Double>) 
        style.get(JSONUtil.cDefaultHashMap(JSON.cDouble), "tileProbability");
        double poolProb = tileProb.get(poolBlock.id());
        Rect2I internalBox = zone.getSafeInternalBox();
        // Both loops skip the first and last index on each axis. With topLeft.x 2 and
        // bottomRight.x 8, x runs from 3 to 6. Each cell is replaced on its own with chance
        // poolProb.
        for (int x = internalBox.topLeft().x+1; 
             x < internalBox.bottomRight().x-1; x++) {
            for (int y = internalBox.topLeft().y+1;
                 y < internalBox.bottomRight().y-1; y++) {
                if (rand.nextDouble() < poolProb)
                    scene.set(new Vec2I(x,y), poolBlock);
            }
        }
    }

}
