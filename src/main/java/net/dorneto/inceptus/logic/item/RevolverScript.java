/*
 * Fires a bullet on activation when the item's argument is nonzero. One round of ammo is spent
 * only if the player logic reports that the shot was fired.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

public class RevolverScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob mob,
			PlayerData pdata, IMobLogic logic, boolean activated) {
		if (activated && item.getArgument() != 0) {
			// A fireBullet that returns false leaves the ammo untouched.
			if (((PlayerMobLogic)logic).fireBullet(world, mob))
				reduceAmmo(world.getPlayer(), item, 1);
		}
	}

}
