/*
 * Makes the wearer jump on press, using a jump count read from the item's config.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.MobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

public class SpringScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob self, PlayerData pdata,
			IMobLogic logic, boolean on) {
		// Only presses act. A config without jumpCount gives one jump, and the logic must be a
		// MobLogic or the cast throws.
		if (on) {
			((MobLogic)logic).setJumping(world, self,
			                             item.getConfig().getInt("jumpCount", 1));
		}
	}

}
