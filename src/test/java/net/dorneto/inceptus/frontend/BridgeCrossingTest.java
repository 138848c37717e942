/*
 * Starts the shipped engine and a new story world, then warps the player to the west overworld
 * half's bridge exit. It then holds one movement key at a time (W up, D right, W up, A left) while
 * ticking the engine until the player's current scene id starts with the expected prefix. Each
 * wait fails once tickUntil's 30 s limit passes.
 */
package net.dorneto.inceptus.frontend;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;

/**
 * A new story world's bridge, walked with the default keys: up onto it from below its end in the
 * west half, along the bridge into the east half, and back the same way.
 */
public class BridgeCrossingTest {

	private static GameEngine engine;

	private static void hold(int keyCode, String what, Callable<Boolean> done) throws Exception {
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		// The key is released only after the wait, so the next held key is not combined with it.
		controls.handleKeyPress(keyCode);
		ShippedGame.tickUntil(engine, what, done);
		controls.handleKeyRelease(keyCode);
	}

	private static Callable<Boolean> in(LocalWorldLayer layer, String scenePrefix) {
		// The layer must be loaded as well as the scene prefix matching, so a step does not end
		// while the layer is still loading.
		return () -> layer.isLoaded()
				&& layer.getWorld().getPlayerData().getCurrentScene().startsWith(scenePrefix);
	}

	@Test
	public void bridgeLeadsFromTheWestHalfToTheEastAndBack() throws Exception {
		engine = ShippedGame.startEngine();
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("bridge"));
		IWorld world = layer.getWorld();
		world.gotoScene(engine.getPlayer(), "scene:testland-overworld-west:bridge-exit");
		// The test waits for the warp to land before pressing any key.
		ShippedGame.tickUntil(engine, "the west bridge's end", in(layer, "scene:testland-overworld-west:"));
		hold(KeyEvent.VK_W, "the bridge", in(layer, "scene:testland-bridge:"));
		hold(KeyEvent.VK_D, "the east half", in(layer, "scene:testland-overworld-east:"));
		hold(KeyEvent.VK_W, "the bridge again", in(layer, "scene:testland-bridge:"));
		hold(KeyEvent.VK_A, "the west half", in(layer, "scene:testland-overworld-west:"));
		engine.popLayer(layer);
	}
}
