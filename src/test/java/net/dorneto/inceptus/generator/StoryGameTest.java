package net.dorneto.inceptus.generator;

import libloader.ShippedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;


import org.junit.BeforeClass;
import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.FileUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.save.FormatConverter;
import net.dorneto.inceptus.frontend.save.SaveFile;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.generator.overworld.importantobjs.DevsHouseImpObj;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BatMob;
import net.dorneto.inceptus.model.mob.BossMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.save.ISaveSystem;

/**
 * A new story game on the shipped data, headless, as the menus start, play, save and load it.
 */
public class StoryGameTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	/** The story options as ModeMenuLayer.setupStory gives them: the world name seeds the world. */
	private static void storyConfig(String worldName) {
		GameConfig config = new GameConfig();
		config.getGenOptions().add("worldName=" + worldName);
		engine.setConfig(config);
	}

	private static void tickUntil(String what, java.util.concurrent.Callable<Boolean> done)
			throws Exception {
		ShippedGame.tickUntil(engine, what, done);
	}

	private static boolean hasMob(GameMap map, Class<?> kind, String itemId) {
		for (Scene s : map.getScenes())
			for (Mob m : s.getMobs())
				if (kind.isInstance(m) && (itemId == null
						|| ((PickupMob) m).getItem().id().equals(itemId)))
					return true;
		return false;
	}

	@Test
	public void storyWorldIsGeneratedPlayedSavedAndLoaded() throws Exception {
		ISaveSystem saves = engine.getSaveSystem();
		final String name = saves.newUnusedName();
		final LocalWorldLayer layer = ShippedGame.startStory(engine, saves.createFile(name));

		// The overworld has an entrance for each dungeon and the player is in its start scene.
		final IWorld world = layer.getWorld();
		GameMap overworld = world.getPersist(Persist.Kind.QUEST).getMap("map:testland-overworld-west");
		for (int i = 0; i < 2; i++) {
			Scene exit = overworld.getScene(overworld.makeSceneId("dungeon" + i + "-exit"));
			assertNotNull("entrance of dungeon " + i, exit);
			assertNotNull(overworld.getScene(exit.getRedirect()));
		}
		assertEquals(overworld.getDefaultScene().getRedirect(), world.getPlayerData().getCurrentScene());

		// Entering dungeon 0 (its entrance's teleport target) generates it from its blueprint.
		world.gotoScene(engine.getPlayer(), "scene:testland-dungeon0:default");
		tickUntil("dungeon 0", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:testland-dungeon0:"));
		GameMap dungeon = world.getPersist(Persist.Kind.QUEST).getMap("map:testland-dungeon0");
		assertTrue(hasMob(dungeon, BossMob.class, null));
		assertTrue(hasMob(dungeon, PickupMob.class, "LANTERN"));
		boolean wayOut = false;
		for (Scene s : dungeon.getScenes())
			wayOut |= "scene:testland-overworld-west:dungeon0-exit".equals(s.getSceneLink(Direction.S));
		assertTrue(wayOut);

		// Saved through the pause menu's path, then read back as the load menu does.
		final String playerId = engine.getPlayer().id;
		String before = saves.serialize(world.getPlayerData());
		final boolean[] saved = { false };
		engine.save(() -> saved[0] = true);
		tickUntil("the save", () -> saved[0]);
		engine.popLayer(layer);

		storyConfig("Elsewhere");
		LocalWorld loaded = new LocalWorld(engine, saves.getFile(name),
				LocalWorldLayer.defaultGenerator(engine));
		WorldPersist persist = (WorldPersist) loaded.getPersist(Persist.Kind.WORLD);
		assertEquals(before, saves.serialize(persist.getPlayerData(playerId)));
		assertEquals("Tester", saves.getMeta(name).playerName);
		assertNotNull(persist.getJSON("blueprint:map:testland-dungeon1"));
	}

	/** A save in a format that no converter takes is refused, not handed on as current. */
	@Test
	public void saveOfAFormatThatCannotBeConvertedIsNotLoaded() throws Exception {
		ISaveSystem saves = engine.getSaveSystem();
		String name = saves.newUnusedName();
		File dir = Files.createTempDirectory("old-save").toFile();
		FileUtil.writeText(new File(dir, "VERSION"), "15");
		FileUtil.zip(SaveFile.getFileName(name), dir.getPath());
		RuntimeException e = assertThrows(RuntimeException.class, () -> saves.getFile(name));
		assertTrue(e.getCause() instanceof FormatConverter.FormatConversionException);
	}

	/**
	 * Loot is hidden only under a destructible whose breaking item the generator knows ("W25" has
	 * one that is not a cracked rock beside a loot spot).
	 */
	@Test
	public void storyWorldHidesLootBesideEveryDestructibleKind() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("w25"), "W25");
		engine.popLayer(layer);
	}

	/** The start spot is the world's own, on floor (in "Serna" a fixed spot is inside a wall). */
	@Test
	public void storyWorldStartsThePlayerOnFloor() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("serna"), "Serna");
		IWorld world = layer.getWorld();
		Scene startScene = ShippedGame.playerScene(world);
		Vec2D at = startScene.getPlayerMob().getPosition();
		assertTrue(startScene.getBlock((int) at.x, (int) at.y).isWalkable());
		engine.popLayer(layer);
	}

	/**
	 * The shipped spawners put slimes and bats in overworld scenes besides the start scene (the
	 * start area stays free, though another area may share its scene).
	 */
	@Test
	public void storyOverworldHasMonstersOutsideItsStartScene() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("monsters"));
		IWorld world = layer.getWorld();
		String start = world.getPlayerData().getCurrentScene();
		int outside = 0;
		for (Scene s : world.getPersist(Persist.Kind.QUEST)
				.getMap("map:testland-overworld-west").getScenes())
			for (Mob m : s.getMobs())
				if ((m instanceof SlimeMob || m instanceof BatMob) && !s.id.equals(start))
					outside++;
		assertTrue("no monsters outside the start scene", outside > 0);
		engine.popLayer(layer);
	}

	@Test
	public void konamiCodeLeadsIntoTheDevsHouseAndOutBesideItInTheOverworld() throws Exception {
		final LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("konami"));
		final IWorld world = layer.getWorld();
		DevsHouseImpObj.konamiCodeCheat(engine, world);
		tickUntil("the dev's house", () -> layer.isLoaded() && world.getPlayerData()
				.getCurrentScene().startsWith("scene:cheat-devs-house:"));
		assertTrue(world.getSaveFile().getMeta().cheated);
		// The house's way out, as its map names it, is the redirect the overworld put beside it.
		GameMap overworld = world.getPersist(Persist.Kind.QUEST).getMap("map:testland-overworld-west");
		Scene exit = overworld.getScene("scene:testland-overworld-west:devs-house-exit");
		assertNotNull(overworld.getScene(exit.getRedirect()));
		engine.popLayer(layer);
	}

	@Test
	public void battleArenaCaveIsEnteredFromTheOverworldAndSetsMonstersOnThePlayer() throws Exception {
		final LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("arena"));
		final IWorld world = layer.getWorld();
		// The arena's way out lies one tile below its cave entrance: the player goes there and
		// steps up into the cave.
		world.gotoScene(engine.getPlayer(), "scene:testland-overworld-west:battle-arena-exit");
		tickUntil("the arena's entrance", () -> layer.isLoaded() && world.getPlayerData()
				.getCurrentScene().startsWith("scene:testland-overworld-west:"));
		Scene outside = ShippedGame.playerScene(world);
		PlayerMob pm = outside.getPlayerMob();
		pm.setPosition(pm.getPosition().add(0, -1));
		// The HUD reads the hearts every frame, which a teleport's revival needs; the player's
		// logic starts the touch hook of each tile the player steps onto.
		pm.getHearts();
		outside.getBlock((int) pm.getX(), (int) pm.getY()).getOnPlayerTouch().startScript(world, outside, pm);
		tickUntil("the arena", () -> layer.isLoaded() && world.getPlayerData()
				.getCurrentScene().contains("battle-arena"));
		tickUntil("the arena's monsters", () -> {
			for (Mob m : ShippedGame.playerScene(world).getMobs())
				if (m instanceof SlimeMob)
					return true;
			return false;
		});
		engine.popLayer(layer);
	}

	/**
	 * The world name seeds the world, so a name typed again, or a map generated only after a
	 * load, gives the same map.
	 */
	@Test
	public void sameWorldNameGivesSameOverworld() {
		String[] tiles = new String[2];
		for (int n = 0; n < 2; n++) {
			storyConfig("Seedville");
			IGameGenerator gen = LocalWorldLayer.defaultGenerator(engine);
			LocalWorld world = new LocalWorld(engine, null, gen);
			WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);
			String id = "map:seedville-overworld-west";
			OverworldMapGenerator og = new OverworldMapGenerator(world, gen,
					new Random(wp.getLong("blueprint-seed:" + id)));
			og.setBlueprint(wp.getJSON("blueprint:" + id));
			GameMap map = og.generate(id);
			StringBuilder sb = new StringBuilder();
			for (Scene s : map.getScenes())
				for (int x = 0; x < s.getWidth(); x++)
					for (int y = 0; y < s.getHeight(); y++)
						sb.append(s.getBlock(x, y).getIndex()).append(',');
			tiles[n] = sb.toString();
		}
		assertEquals(tiles[0], tiles[1]);
	}
}
