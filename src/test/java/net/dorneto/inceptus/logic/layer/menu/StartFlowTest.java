package net.dorneto.inceptus.logic.layer.menu;

import libloader.ShippedGame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.CreditsLayer;
import net.dorneto.inceptus.logic.layer.IGameLayer;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.PermadeathGameOverLayer;
import net.dorneto.inceptus.logic.layer.TitleLayer;
import net.dorneto.inceptus.util.Key;

/**
 * The launch flags' first screens and the ways out of them, on the shipped data, headless.
 */
public class StartFlowTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	/**
	 * Starts the engine as Main does with these flags, and leaves the warning and art-style screens
	 * as the player does, until the flag's own screen is on top.
	 */
	private static IGameLayer startWith(String initLayer, Class<?> screen, String... args) {
		engine.popAll();
		GameConfig config = new GameConfig();
		config.parse(args);
		engine.setConfig(config);
		engine.start();
		engine.setInitLayer(initLayer);
		while (!screen.isInstance(engine.getTopLayer()))
			engine.popLayer();
		return engine.getTopLayer();
	}

	@Test
	public void leavingTheCreditsReachesTheTitle() {
		startWith("credits", CreditsLayer.class, "-credits");
		engine.popLayer();
		assertTrue(engine.getTitleLayer() != null);
		for (IGameLayer layer : engine.getLayers())
			assertFalse(layer instanceof CreditsLayer);
	}

	@Test
	public void theMainMenuOpensBesideASaveInAFolder() {
		// a save named "ab/run", as -file gives, keeps a folder of its own among the saves
		engine.getSaveSystem().createFile("ab/run").save();
		assertTrue(new MainMenuLayer(engine).rootParameters().has("continue"));
	}

	@Test
	public void newGameRetriesAndQuitsToTheTitle() throws Exception {
		// a named world, as the generator's asserts fail on some random names
		final LocalWorldLayer first = (LocalWorldLayer) startWith("newgame", LocalWorldLayer.class,
				"-newgame", "-permadeath", "-exgen", "worldName=Testland");
		ShippedGame.tickUntil(engine, "the world", () -> first.isLoaded());

		// the game-over menu's Retry starts a new run in a save of its own
		PermadeathGameOverLayer over = new PermadeathGameOverLayer(engine,
				PermadeathGameOverLayer.Kind.DEATH);
		engine.pushLayer(over);
		over.onKeyDown(Key.CONFIRM1);
		ShippedGame.tickUntil(engine, "the menu", () -> engine.getTopLayer() instanceof MenuLayer);
		for (MenuItem item : ((MenuLayer) engine.getTopLayer()).getMenu().getItems())
			if (item.getText().equals("Retry"))
				item.choose();
		final IGameLayer retry = engine.getTopLayer();
		assertTrue(retry instanceof LocalWorldLayer);
		assertNotSame(first, retry);
		ShippedGame.tickUntil(engine, "the new world", () -> ((LocalWorldLayer) retry).isLoaded());

		engine.exitToTitle();
		assertTrue(engine.getTopLayer() instanceof TitleLayer);
	}
}
