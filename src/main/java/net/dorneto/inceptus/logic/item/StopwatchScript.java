/*
 * Toggles time freezing on the player mob with each press.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

public class StopwatchScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob self, PlayerData pdata,
			IMobLogic logic, boolean on) 
	{
		PlayerMob mob = (PlayerMob) self;

		// The item's invert flag flips together with the frozen state, so the two stay in step as
		// long as they start matching. Releases change nothing.
		if (on) {
			item.toggleInvert();
			mob.setTimeFrozen(!mob.isTimeFrozen());
		}
	}

}
