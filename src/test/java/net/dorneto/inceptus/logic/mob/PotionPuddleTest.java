package net.dorneto.inceptus.logic.mob;

import libloader.ShippedGame;

import org.junit.Test;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;

/** A thrown potion's puddle in a story game on the shipped data, headless. */
public class PotionPuddleTest {

	@Test
	public void steppingIntoAThrownPotionsPuddleTellsWhatItWas() throws Exception {
		GameEngine engine = ShippedGame.startEngine();
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("puddle"));
		IWorld world = layer.getWorld();
		Scene scene = world.getScene(world.getPlayerData().getCurrentScene());
		TunicPotion potion = TunicsAndPotions.getAllPotions(world.getPlayerData()).get(0);

		// Left where the thrown potion broke, as ThrownLiftableMobLogic leaves it: here, under the
		// player.
		PotionPuddleMob puddle = new PotionPuddleMob(scene.makeMobId(), potion, false, true);
		puddle.setPosition(scene.getPlayerMob().getPosition());
		scene.addMob(puddle);
		ShippedGame.tickUntil(engine, "the potion's text",
				() -> engine.getTopLayer() instanceof TextBoxLayer);
	}
}
