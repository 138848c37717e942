/*
 * Exercises shipped equipment items, with one engine started before all tests. One test builds an
 * Action for every configured action key of every equipment item. The other two start a story
 * world, wait for the player's logic cache, and call an item's script as a press would: the
 * lighter must change a bush placed in front of the player, and the whistle must send the chicken
 * pet away and call it back, twice.
 */
package net.dorneto.inceptus.item;

import libloader.ShippedGame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.json.JSON;

/**
 * The bindable equipment of the shipped item data, as the equipment page binds it and a use
 * starts its actions.
 */
public class EquipmentItemsTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	@Test
	public void everyEquipmentActionIsConfigured() {
		// PlayerMobLogic.activateTool builds an Action from the item config key; Action reads the
		// id's entry of /actions/actions.json, which throws when it is missing.
		ItemRegistry reg = Assets.getInstance().getRegistry(ItemRegistry.class);
		// Guards the loop below, which would pass vacuously on an empty category.
		assertFalse(reg.getByCategory("equipment").isEmpty());
		for (ItemDefinition def : reg.getByCategory("equipment")) {
			GameItem item = ItemRegistry.generate(def.id());
			assertNotNull(def.id(), item.getScript());
			for (String key : new String[] { "primaryAction", "secondaryAction",
					"tertiaryAction", "createAction", "deleteAction" }) {
				JSON config = item.getConfig().opt(key);
				// Keys an item lacks are skipped; only configured ones must resolve.
				if (config != null)
					assertNotNull(def.id() + " " + key,
							new Action(config.getString("id"), config).config());
			}
		}
	}

	@Test
	public void lighterFlameBurnsTheBushInFrontOfThePlayer() throws Exception {
		IWorld world = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("fire"))
				.getWorld();
		final Scene scene = ShippedGame.playerScene(world);
		final PlayerMob pm = scene.getPlayerMob();
		// The tile ahead is the position plus the facing vector, floored: from (5.5, 5.5) with a
		// facing of (1, 0) it is (6, 5).
		final Vec2I front = pm.getPosition().add(pm.getDirectionFacing().toVec2D()).floor();
		final int bush = Assets.getInstance().getRegistry(BlockRegistry.class).get("bush").getIndex();
		scene.getBlock(front.x, front.y).reset(bush);

		// Used as the player's logic uses a bound item on a press.
		ShippedGame.tickUntil(engine, "the player's logic", () -> pm.logicCache != null);
		GameItem lighter = ItemRegistry.generate("LIGHTER");
		lighter.getScript().onUse(lighter, world, pm, world.getPlayerData(), pm.logicCache, true);
		// Any index other than the bush counts as burnt.
		ShippedGame.tickUntil(engine, "the bush to burn",
				() -> scene.getBlock(front.x, front.y).getIndex() != bush);
	}

	@Test
	public void whistleSendsThePetAwayAndCallsItBack() throws Exception {
		IWorld world = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("whistle"),
				"Testland", "pet=CHICKEN").getWorld();
		final Scene scene = ShippedGame.playerScene(world);
		final PlayerMob pm = scene.getPlayerMob();
		final Pet pet = world.getPlayerData().getPets().iterator().next();
		ShippedGame.tickUntil(engine, "the pet beside the player", () -> pm.logicCache != null
				&& pet.isActive() && scene.getMobs().stream().anyMatch(m -> m instanceof PetMob));
		GameItem whistle = ItemRegistry.generate("WHISTLE");

		// Two rounds show the whistle works again after a recall.
		for (int i = 0; i < 2; i++) {
			blow(whistle, world, pm);
			ShippedGame.tickUntil(engine, "the pet to go away", () -> !pet.isActive());
			blow(whistle, world, pm);
			ShippedGame.tickUntil(engine, "the pet to come back", () -> pet.isActive());
			// After 45 more ticks the pet must still be active, so a recall that lapses fails.
			for (int t = 0; t < 45; t++)
				engine.tick();
			assertTrue("the pet stays", pet.isActive());
		}
	}

	/** A press and a release on world ticks of their own, as PlayerMobLogic drives a bound item. */
	private static void blow(GameItem whistle, IWorld world, PlayerMob pm) {
		whistle.getScript().onUse(whistle, world, pm, world.getPlayerData(), pm.logicCache, true);
		// Ticks at least once and stops on a world tick, so the press and the release land on
		// different world ticks.
		do
			engine.tick();
		while (!engine.isWorldTick());
		whistle.getScript().onRelease(whistle, world, pm, world.getPlayerData(), pm.logicCache);
	}
}
