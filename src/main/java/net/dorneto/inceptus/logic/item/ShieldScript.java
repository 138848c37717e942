/*
 * Hands each onUse call to the player logic's setUseShield, passing the world, player data, player
 * mob and item. The logic must be a PlayerMobLogic and the mob a PlayerMob, or the casts throw.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

public class ShieldScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob self, PlayerData pdata,
			IMobLogic logic, boolean raise) 
	{
		((PlayerMobLogic) logic).setUseShield(world, pdata, (PlayerMob) self, item);
	}
	
}
