/*
 * Calls or commands the player's first pet. A press with no pets shows a text box. With an
 * inactive pet, the secondary action starts, and a pet mob is created unless one for that pet is
 * already in the scene. With an active pet, the primary action starts instead. Release ends the
 * primary action and then defers to the base release.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;

public class WhistleScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob mob, PlayerData pdata,
			IMobLogic logic, boolean activated) 
	{
		if (!activated)
			return;

		LocalPlayer lp = world.getPlayer();
		// With no pets, the message is shown and the method stops before any tool action.
		if (pdata.getPets().size() == 0) {
			lp.showTextBoxes("You have no pets to call!");
			return;
		}

		// Only the first pet returned by the collection's iterator is considered.
		Pet pet = pdata.getPets().iterator().next();
		if (!pet.isActive()) {
			Scene scene = world.getScene(IdUtils.parentSceneId(mob.id));
			boolean petExists = false;
			// Mobs are matched by reference to the same Pet object, searching the wearer's parent
			// scene.
			for (Mob m : scene.getMobs()) {
				if (m instanceof PetMob && ((PetMob)m).getPet() == pet) {
					petExists = true;
					break;
				}
			}

			// if the pet is already out, but somehow the game is here,
			// fall through to the secondaryAction.

			((PlayerMobLogic)logic).activateTool(world, (PlayerMob) mob, item, "secondaryAction");

			// The pet is marked active before its mobs are created at the wearer's position, so
			// the next press takes the primary-action branch.
			if (!petExists) {
				pet.setActive(true);
				lp.createPetMobs(world.getScene(IdUtils.parentSceneId(mob.id)),
								 pdata,
								 mob.getPosition());
			}
		} else {
			((PlayerMobLogic)logic).activateTool(world, (PlayerMob) mob, item, "primaryAction");
		}
	}

	/** The send-away ends with the press, as the call-back does in the base release. */
	@Override
	public void onRelease(GameItem item, IWorld world, Mob mob, PlayerData pdata,
			IMobLogic logic)
	{
		((PlayerMobLogic)logic).deactivateTool(world, (PlayerMob) mob, item, "primaryAction");
		super.onRelease(item, world, mob, pdata, logic);
	}

}
