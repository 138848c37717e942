/*
 * Drives challenge modes through the mode menu of one engine that all tests share, then checks the
 * started world, the permadeath game-over menus and the high-score file. Each step that changes
 * layers is followed by ticking the engine until the expected layer or state appears. The tests
 * pop what they pushed in reverse order, so the next test starts from the same stack.
 */
package net.dorneto.inceptus.logic.layer.menu;

import libloader.ShippedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;


import org.junit.BeforeClass;
import org.junit.Test;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.util.HighScores;
import net.dorneto.inceptus.logic.layer.IGameLayer;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.PermadeathGameOverLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.LegendFileUtil;
import net.dorneto.inceptus.util.Util;
import net.dorneto.json.JSON;

/**
 * Challenges of the shipped /data/challenges.json started from the mode menu, headless, as the
 * player picks them.
 */
public class ChallengeStartTest {

	/**
	 * Started once for the whole class, so layers left on its stack by one test are seen by the
	 * next.
	 */
	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	/**
	 * The string names the awaited condition for ShippedGame.tickUntil, which ticks the shared
	 * engine until done holds.
	 */
	private static void tickUntil(String what, Callable<Boolean> done) throws Exception {
		ShippedGame.tickUntil(engine, what, done);
	}

	/** Opens the mode menu, steps right to the named mode and chooses it. */
	private static void chooseMode(String name) throws Exception {
		final ModeMenuLayer menu = new ModeMenuLayer(engine);
		engine.pushLayer(menu);
		// Steps right until the menu's modeName parameter equals the wanted name; the menu is
		// pushed first so it is on top when confirmed.
		while (!name.equals(menu.rootParameters().getString("modeName"))) {
			// Captured before the step so the wait below ends only once the shown mode has
			// actually changed.
			final String before = menu.rootParameters().getString("modeName");
			menu.handleAction("right-release", new JSON("mode"));
			tickUntil("the next mode",
					() -> !before.equals(menu.rootParameters().getString("modeName")));
		}
		// Choosing the mode pushes that mode's next layer; callers read it with top().
		menu.handleAction("confirm", new JSON("mode"));
	}

	private static IGameLayer top() {
		return engine.getTopLayer();
	}

	/** The seeded challenge, so that the world is the same in every run. */
	private static LocalWorldLayer startSeededChallenge() throws Exception {
		chooseMode("Seeded");
		((ChallengeSeedEntryMenuLayer) top()).done("12345");
		final LocalWorldLayer layer = (LocalWorldLayer) top();
		// The world loads over several ticks, so its layer is only usable once isLoaded holds.
		tickUntil("the world", () -> layer.isLoaded());
		return layer;
	}

	@Test
	public void challengeStartsItsWorldWithItsOptions() throws Exception {
		LocalWorldLayer layer = startSeededChallenge();

		GameConfig config = engine.getConfig();
		assertTrue(config.isPermadeath() && config.isShowTimer() && config.isRecordTimelapse());
		assertEquals("seeded", config.getBoardId());
		// The seed reaches the generator as a "seed=12345" entry among the generation options.
		assertTrue(config.getGenOptions().contains("seed=12345"));
		assertFalse(config.isHeartContainersEnabled());
		WorldPersist persist = (WorldPersist) layer.getWorld().getPersist(Persist.Kind.WORLD);
		assertEquals(12345L, persist.getVar("seed").getLong());
		// The challenge has created its score file on disk by the time the world is loaded.
		assertTrue(new File(config.getScoreFile()).isFile());
		assertTrue(layer.getWorld().isPermadeath());
		assertTrue(layer.getWorld().getPlayerData().getCurrentScene().startsWith("scene:dungeon0:"));

		// a won challenge skips its count-up on a key and offers its GIF and Quit, but no Retry
		PermadeathGameOverLayer won = new PermadeathGameOverLayer(engine,
				PermadeathGameOverLayer.Kind.WIN);
		engine.pushLayer(won);
		// The key skips the count-up, so the menu follows after a few ticks instead of after the
		// whole count.
		won.onKeyDown(Key.CONFIRM1);
		tickUntil("the menu", () -> top() instanceof MenuLayer);
		List<String> items = new ArrayList<>();
		for (MenuItem item : ((MenuLayer) top()).getMenu().getItems())
			items.add(item.getText());
		// Exact list and order: GIF then Quit, with no Retry for a won challenge.
		assertEquals(Arrays.asList("Save GIF", "Quit"), items);
		// Popped top first, in reverse order of pushing, to leave the shared engine's stack as it
		// was.
		engine.popLayer(top());
		engine.popLayer(won);
		engine.popLayer(layer);
	}

	@Test
	public void aGifSavedWithoutATimelapseKeepsTheScore() throws Exception {
		LocalWorldLayer layer = startSeededChallenge();

		// nothing was drawn, so there is no timelapse: the score's GIF path stays empty
		PermadeathGameOverLayer died = new PermadeathGameOverLayer(engine,
				PermadeathGameOverLayer.Kind.DEATH);
		engine.pushLayer(died);
		// Skips the death screen's count-up so its menu appears.
		died.onKeyDown(Key.CONFIRM1);
		tickUntil("the menu", () -> top() instanceof MenuLayer);
		for (MenuItem item : ((MenuLayer) top()).getMenu().getItems())
			if (item.getText().equals("Save GIF"))
				item.choose();
		((PlayerNameEntryMenuLayer) top()).done("Tester");
		// Kept so the wait ends as soon as any other layer replaces it on top.
		final IGameLayer gifLayer = top();
		tickUntil("the upload question", () -> top() != gifLayer);

		// One entry in the high-score file shows the score was saved even though no GIF was
		// written.
		JSON scores = JSON.load(LegendFileUtil.getGameLocalFile(HighScores.FILENAME));
		assertEquals(1, scores.size());
		engine.popLayer(top());
		engine.popLayer(gifLayer);
		engine.popLayer(died);
		engine.popLayer(layer);
	}

	@Test
	public void theDailyIsPlayedOnce() throws Exception {
		// today's daily has a save already, so it does not start again
		engine.getSaveSystem().createFile("challenges/daily_" + Util.getGMTDate()).save();
		// A save for today's daily already exists, so choosing the mode shows a text box instead
		// of starting a world.
		chooseMode("Daily");
		assertTrue(top() instanceof TextBoxLayer);
	}
}
