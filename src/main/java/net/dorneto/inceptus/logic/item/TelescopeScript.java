/*
 * On press in a local world, flips the item's invert flag and toggles the player's binocular
 * distance between 0 and 1.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

public class TelescopeScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob mob, PlayerData pdata,
			IMobLogic logic, boolean activated) {
		if (!activated)
			return;

		if (world instanceof LocalWorld) {
			item.toggleInvert();
			int dist = pdata.getBinocularDistance();
			// Any nonzero distance, not only 1, is reset to 0, and 0 becomes 1.
			if (dist != 0)
				pdata.setBinocularDistance(0);
			else
				pdata.setBinocularDistance(1);
		} else {
			System.out.println("TELESCOPE not implemented for multiplayer!");
		}
	}

}
