package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.LiftableObject;
import net.dorneto.inceptus.model.mob.PlayerMob;

/**
 * Items of the shipped item data used in a new story game as a player uses them, with the default
 * keys: X (P) is the first slot new equipment is bound to.
 */
public class StoryItemsTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	/** Taps the key, a press and a release on ticks of their own, until done holds. */
	private static void tap(int keyCode, String what, Callable<Boolean> done) throws Exception {
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		ShippedGame.tickUntil(engine, what, () -> {
			if (done.call())
				return true;
			controls.handleKeyPress(keyCode);
			engine.tick();
			controls.handleKeyRelease(keyCode);
			return false;
		});
	}

	private static Scene scene(IWorld world) {
		return world.getScene(world.getPlayerData().getCurrentScene());
	}

	@Test
	public void bombSetDownBlowsUpTheBombableWallBeside() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("bombs"));
		IWorld world = layer.getWorld();
		final Scene scene = scene(world);
		final PlayerMob pm = scene.getPlayerMob();
		final Vec2I front = pm.getPosition().add(pm.getDirectionFacing().toVec2D()).floor();
		scene.getBlock(front.x, front.y).reset("b16");
		world.getPlayerData().getInventory().give(ItemRegistry.generate("BOMBS"));

		tap(KeyEvent.VK_P, "a bomb lifted", () -> pm.getHolding() == LiftableObject.BOMB);
		tap(KeyEvent.VK_P, "the bomb set down", () -> pm.getHolding() == null);
		ShippedGame.tickUntil(engine, "the bomb on the ground", () -> scene.getMobs().stream()
				.anyMatch(m -> m instanceof BombMob));
		ShippedGame.tickUntil(engine, "the wall blown up",
				() -> scene.getBlock(front.x, front.y).getIndex() != 16);
		assertEquals(9, world.getPlayerData().getInventory().getAny("BOMBS").getArgument());
		engine.popLayer(layer);
	}
}
