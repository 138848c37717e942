/*
 * Ends the primary action on release, replacing the base release handling; press still starts the
 * primary action through the base script.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

public class ChargeGloveScript extends BaseEquipmentScript {

    /**
     * Calls deactivateTool even if the config has no "primaryAction", and ignores secondaryAction
     * and tertiaryAction.
     */
    @Override
    public void onRelease(GameItem item, IWorld world, Mob mob,
                          PlayerData data, IMobLogic mobLogic) {
        ((PlayerMobLogic)mobLogic).deactivateTool(world,
                (PlayerMob)mob, item, "primaryAction");
    }

}
