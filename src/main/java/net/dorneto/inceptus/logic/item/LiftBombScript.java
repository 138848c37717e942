/*
 * On the initial press with a non-zero argument, this equipment asks PlayerMobLogic.liftBomb to
 * act, and it spends one ammo only when that call succeeds.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

public class LiftBombScript extends BaseEquipmentScript {
    @Override
    public void onUse(GameItem item, IWorld world, Mob mob,
            PlayerData data, IMobLogic logic, boolean pressedInitially) {
        // Short-circuit order matters here: liftBomb is not called when the argument is 0. The
        // logic must be PlayerMobLogic, or the cast throws.
        if (pressedInitially && item.getArgument()!=0 &&
            ((PlayerMobLogic)logic).liftBomb(world, mob)) {
            reduceAmmo(world.getPlayer(), item, 1);
        }
    }
}
