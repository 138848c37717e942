/*
 * This lighter equipment tries castFire on the initial press and otherwise activates the tool's
 * primaryAction; on release, it clears a pending dash_windup.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

public class LighterScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob mob, PlayerData data,
            IMobLogic logic, boolean pressedInitially) {
        // While a dash_windup action is present, use does nothing.
        if (mob.getActions().has("dash_windup")) {
            return;
        }
        PlayerMobLogic playerMobLogic = (PlayerMobLogic) logic;
        // Held calls skip castFire and go straight to activateTool. On the initial press,
        // activateTool runs only if castFire returns false.
        if (!pressedInitially || !playerMobLogic.castFire(mob, world)) {
            ((PlayerMobLogic) logic).activateTool(world, (PlayerMob) mob,
                    item, "primaryAction");
        }
    }

    @Override
    public void onRelease(GameItem item, IWorld world, Mob mob,
            PlayerData data, IMobLogic logic) {
        // dash_windup is removed and the state reset to 0 only in state 13; the base release runs
        // in every case.
        if (mob.getState() == 13) {
            mob.getActions().remove("dash_windup");
            mob.setState(0);
        }
        super.onRelease(item, world, mob, data, logic);
    }
}
