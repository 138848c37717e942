package scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Key;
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

	@Test
	public void aWildPetRecruitedInTheStoryWorldLeavesNoWildTwinInTheQuest() throws Exception {
		GameEngine engine = ShippedGame.startEngine();
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("pet"));
		IWorld world = layer.getWorld();
		// GoodiesPhase leaves a bat and a pumpkin in the overworld, waiting to be tamed.
		PetMob wild = null;
		for (Scene s : world.getPersist(Persist.Kind.QUEST)
				.getMap("map:testland-overworld-west").getScenes())
			for (Mob m : s.getMobs())
				if (m instanceof PetMob)
					wild = (PetMob) m;
		final String wildId = wild.id, sceneId = IdUtils.parentSceneId(wild.id);
		world.gotoScene(engine.getPlayer(), sceneId);
		ShippedGame.tickUntil(engine, "the pet's scene", () -> layer.isLoaded()
				&& world.getScene(sceneId).getMob(wildId).getOnInteract() != null);

		// Talked to, as PlayerMobLogic starts the hook of the mob in reach, and answered yes.
		Scene scene = world.getScene(sceneId);
		scene.getMob(wildId).getOnInteract().startScript(world, scene, scene.getPlayerMob());
		ShippedGame.tickUntil(engine, "the question", () -> engine.getTopLayer() instanceof MenuLayer);
		((MenuLayer) engine.getTopLayer()).onKeyDown(Key.CONFIRM1);
		ShippedGame.tickUntil(engine, "the recruit", () -> world.getPlayerData().getPets().size() == 1);

		// The quest's copy, which the map is cloned from again on a return or a load, has no wild
		// twin, and the scene holds the pet once (the other wild pet may share its scene).
		assertNull(world.getPersist(Persist.Kind.QUEST).getMob(wildId));
		int pets = 0;
		for (Mob m : scene.getMobs())
			if (m.getClass() == wild.getClass())
				pets++;
		assertEquals(1, pets);
		engine.popLayer(layer);
	}
}
