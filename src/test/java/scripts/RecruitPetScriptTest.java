package scripts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.dorneto.inceptus.model.mob.PetBatMob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptHook;

import scripts.pets.PetInteractScript;

public class RecruitPetScriptTest {

	@Test
	public void recruitingMakesTheWildPetThePlayersAndDropsItsRecruitHook() {
		// A pet as GoodiesPhase places it in the wild, waiting to be tamed.
		Pet pet = new Pet(Pet.Kind.BAT);
		PetMob mob = new PetBatMob("mob:test:0,0:1", pet);
		pet.setParent(mob);
		mob.setOnInteract(new ScriptHook(mob, pet.getKind().getRecruitScript()));
		PlayerData pd = new PlayerData("player:test", "Tester");

		RecruitPetScript.recruit(mob, pd);

		assertTrue(pet.isRecruited());
		assertTrue(pd.getPets().contains(pet));
		// PetMobLogic installs the interact script only on a mob without a hook.
		assertNull(mob.getOnInteract());
	}

	@Test
	public void everyPetKindNamesLoadableScripts() throws Exception {
		// ScriptLoader loads these names with newInstance, after the main build put them on the
		// class path.
		for (Pet.Kind kind : Pet.Kind.values()) {
			assertTrue(kind.name(), Class.forName(kind.getRecruitScript())
					.newInstance() instanceof RecruitPetScript);
			assertTrue(kind.name(), Class.forName(kind.getInteractScript())
					.newInstance() instanceof PetInteractScript);
		}
	}
}
