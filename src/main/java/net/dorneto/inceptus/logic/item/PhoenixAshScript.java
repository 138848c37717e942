/*
 * Pet item that works only on chicken pets. When applied, it evolves the chicken into a phoenix
 * through the base class's evolve, passing the scene, the pet record and its mob.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;

public class PhoenixAshScript extends BasePetItemScript {

	@Override
	protected boolean isApplicablePet(Pet pet) {
		// Every other kind, phoenix included, fails this check.
		return pet.getKind() == Pet.Kind.CHICKEN;
	}

	@Override
	protected void apply(GameItem item, IWorld world, Scene scene,
			PlayerMob player, Pet pet, PetMob petMob, PlayerData pdata,
			LocalPlayer lp) 
	{
		evolve(scene, pet, petMob, Pet.Kind.PHOENIX, lp);
	}
	
}
