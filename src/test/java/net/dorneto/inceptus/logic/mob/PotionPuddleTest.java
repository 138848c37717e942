package net.dorneto.inceptus.logic.mob;

import static org.junit.Assert.assertEquals;

import libloader.ShippedGame;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.LiftablePotion;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.model.mob.ThrownLiftableMob;

/** A thrown potion's puddle in a story game on the shipped data, headless. */
public class PotionPuddleTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	private LocalWorldLayer layer;
	private Scene scene;
	private TunicPotion potion;

	/** A new story game on its start scene, and its first potion. */
	private void startStory(String file) throws Exception {
		layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile(file));
		IWorld world = layer.getWorld();
		scene = ShippedGame.playerScene(world);
		potion = TunicsAndPotions.getAllPotions(world.getPlayerData()).get(0);
	}

	@Test
	public void steppingIntoAThrownPotionsPuddleTellsWhatItWas() throws Exception {
		startStory("puddle");

		// Left where the thrown potion broke, as ThrownLiftableMobLogic leaves it: here, under the
		// player.
		PotionPuddleMob puddle = new PotionPuddleMob(scene.makeMobId(), potion, false, true);
		puddle.setPosition(scene.getPlayerMob().getPosition());
		scene.addMob(puddle);
		ShippedGame.tickUntil(engine, "the potion's text",
				() -> engine.getTopLayer() instanceof TextBoxLayer);
	}

	@Test
	public void aThrownPotionLandingAtTheSceneEdgeLeavesOnePuddle() throws Exception {
		startStory("landing");

		// Landed at the west edge still facing west, so a step after the landing would be blocked.
		ThrownLiftableMob thrown = new ThrownLiftableMob(scene.makeMobId(),
				new LiftablePotion(potion), Direction.W);
		thrown.setPosition(new Vec2D(0.25, scene.getPlayerMob().getY()));
		thrown.setZVelocity(0);
		scene.addMob(thrown);
		new ThrownLiftableMobLogic().tick(thrown, scene, layer.getWorld());

		assertEquals(1, scene.getMobs().stream().filter(m -> m instanceof PotionPuddleMob).count());
		engine.popLayer(layer);
	}
}
