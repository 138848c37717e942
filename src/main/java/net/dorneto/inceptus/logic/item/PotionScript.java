/*
 * Drinking and pickup behaviour for potion items. A press with a nonzero argument hands the
 * potion's TunicPotion to the player logic, and a count is spent only if the drink succeeds.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

public class PotionScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob self, PlayerData pdata,
			IMobLogic logic, boolean pressed) 
	{
		// Releases, and items whose argument is 0, do nothing.
		if (!pressed || item.getArgument() == 0)
			return;

		// The modifier must be a TunicPotion.Potion, or the cast throws.
		TunicPotion.Potion potion = (TunicPotion.Potion) item.getModifier();
		TunicPotion tp = potion.getTunicPotion();

		// One is taken from the inventory only when liftPotion reports success and the player
		// lacks infinite consumables. For example, a count of 3 becomes 2.
		if (((PlayerMobLogic)logic).liftPotion(world, self, tp) &&
			!world.getPlayer().hasInfiniteConsumables()) 
		{
			Inventory inv = pdata.getInventory();
			inv.setCount(item, inv.getCount(item)-1);
		}
	}

	@Override
	public boolean onCombinedUse(GameItem item, IWorld world, Mob self,
			PlayerData pdata, IMobLogic logic, boolean pressed) 
	{
		return false;
	}

	@Override
	public void onPickUp(GameItem item, IWorld world, Mob self, PlayerData pdata,
			IMobLogic logic) 
	{
		// Picking up a potion adds it straight to the inventory.
		pdata.getInventory().give(item);
	}

}
