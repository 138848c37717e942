/*
 * Starts the shipped engine, configures a permadeath tower game with the classic challenge begun
 * at level LAST, and ticks a new save's world layer until it loads. It then finds the last
 * dungeon's prize and checks that picking it up runs the win script.
 */
package net.dorneto.inceptus.generator;

import libloader.ShippedGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.save.ISaveSystem;

/**
 * A challenge tower started at its last level, headless: the last dungeon holds its prize, and
 * picking the prize up runs the win script.
 */
public class TowerWinTest {

	/** The last of the plan's levels. */
	private static final int LAST = 7;

	@Test
	public void lastLevelPrizeWinsTheGame() throws Exception {
		GameEngine engine = ShippedGame.startEngine();
		GameConfig config = new GameConfig();
		// The -exgen option carries seed 1 and the starting level.
		config.parse(new String[] { "-permadeath", "-gen", "TOWER", "-challenge", "classic",
				"-exgen", "seed=1 level=" + LAST });
		engine.setConfig(config);
		ISaveSystem saves = engine.getSaveSystem();
		final LocalWorldLayer layer = new LocalWorldLayer(engine,
				saves.createFile(saves.newUnusedName()), true);
		engine.pushLayer(layer);
		// A one-minute deadline: if the world never loads, the loop just ends and the lookups
		// below fail.
		long end = System.currentTimeMillis() + 60000;
		while (!layer.isLoaded() && System.currentTimeMillis() < end) {
			engine.tick();
			Thread.sleep(5);
		}

		GameMap dungeon = layer.getWorld().getPersist(Persist.Kind.QUEST).getMap("map:dungeon" + LAST);
		// The prize id is the first entry of items in the plan's level LAST.
		String prizeId = ((WorldPersist) layer.getWorld().getPersist(Persist.Kind.WORLD))
				.getJSON("levels").get(LAST).get("items").getString(0);
		PickupMob prize = null;
		for (Scene s : dungeon.getScenes())
			for (Mob m : s.getMobs())
				if (m instanceof PickupMob
						&& ((PickupMob) m).getItem().id().equals(prizeId))
					prize = (PickupMob) m;
		assertNotNull("the last dungeon's prize", prize);
		assertEquals("scripts.WinScript", prize.getOnPickUp().getScriptName());
	}

}
