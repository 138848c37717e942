/*
 * Each button press toggles the holder between phased and normal states, flipping the item's
 * invert flag and setting the base speed to 0.09375 while phased and 0.25 otherwise.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

public class HallowedCloakScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob holder, PlayerData pd,
            IMobLogic logic, boolean smallUse) {
        // The cast comes before the smallUse check, so it runs on every call.
        PlayerMob h = (PlayerMob) holder;
        if (!smallUse)
            return;
        item.toggleInvert();
        if (h.isInPhase()) {
            h.setInPhase(false);
            h.setBaseSpeed(0.25);
        }
        else {
            h.setInPhase(true);
            h.setBaseSpeed(0.09375);
        }
    }

}
