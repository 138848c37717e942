package net.dorneto.inceptus.frontend;

import libloader.ShippedGame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.Key;

/**
 * Blocks that open the story world by play, headless on the shipped data: the lantern's locks and
 * the trees, with the player walking and using items by the default keys.
 */
public class LanternAndTreeTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	private static int keyFor(Direction dir) {
		return dir == Direction.N ? KeyEvent.VK_W : dir == Direction.E ? KeyEvent.VK_D
				: dir == Direction.S ? KeyEvent.VK_S : KeyEvent.VK_A;
	}

	private static void hold(int keyCode, String what, Callable<Boolean> done) throws Exception {
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		controls.handleKeyPress(keyCode);
		try {
			ShippedGame.tickUntil(engine, what, done);
		} finally {
			controls.handleKeyRelease(keyCode);
		}
	}

	/**
	 * Takes the player to the first such block in the map that has floor beside it, puts the
	 * player on that floor and returns the way from there to the block.
	 */
	private static Direction besideFirst(LocalWorldLayer layer, String mapId, String what,
			Predicate<Block> such, Vec2I[] where, String[] sceneId) throws Exception {
		IWorld world = layer.getWorld();
		for (Scene s : world.getPersist(Persist.Kind.QUEST).getMap(mapId).getScenes())
			for (int x = 0; x < s.getWidth(); x++)
				for (int y = 0; y < s.getHeight(); y++)
					for (Direction dir : Direction.CARDINALS) {
						Vec2I from = new Vec2I(x, y).add(-dir.x, -dir.y);
						if (!such.test(s.getBlock(x, y)) || from.x < 0 || from.y < 0
								|| from.x >= s.getWidth() || from.y >= s.getHeight()
								|| !s.getBlock(from.x, from.y).isWalkable())
							continue;
						where[0] = new Vec2I(x, y);
						sceneId[0] = s.id;
						world.gotoScene(engine.getPlayer(), s.id);
						ShippedGame.tickUntil(engine, "the " + what + "'s scene", () -> layer.isLoaded()
								&& world.getPlayerData().getCurrentScene().equals(s.id));
						PlayerMob pm = world.getScene(s.id).getPlayerMob();
						pm.setPosition(new Vec2D(from.x + 0.5, from.y + 0.5));
						return dir;
					}
		throw new AssertionError("no " + what + " with floor beside it in " + mapId);
	}

	/** Walks into the first lantern lock of the map until it is open. */
	private static void openLanternLock(LocalWorldLayer layer, String mapId) throws Exception {
		Vec2I[] at = new Vec2I[1];
		String[] sceneId = new String[1];
		Direction dir = besideFirst(layer, mapId, "lantern lock", b -> b.isKind("lantern_lock"),
				at, sceneId);
		IWorld world = layer.getWorld();
		hold(keyFor(dir), "the lock in " + mapId + " open", () -> !world.getScene(sceneId[0])
				.getBlock(at[0].x, at[0].y).isKind("lantern_lock"));
	}

	@Test
	public void lanternOpensItsLocksInTheOverworldAndTheFirstDungeon() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("lantern"));
		IWorld world = layer.getWorld();
		world.getPlayerData().getInventory().give(ItemRegistry.generate("LANTERN"));
		openLanternLock(layer, "map:testland-overworld-west");

		world.gotoScene(engine.getPlayer(), "scene:testland-dungeon0:default");
		ShippedGame.tickUntil(engine, "dungeon 0", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:testland-dungeon0:"));
		openLanternLock(layer, "map:testland-dungeon0");
		engine.popLayer(layer);
	}

	/**
	 * Burns the first block of the id in the overworld with the lighter's flame until it is gone
	 * and returns the way into it.
	 */
	private static Direction burnFirst(LocalWorldLayer layer, String id, Vec2I[] at,
			String[] sceneId) throws Exception {
		IWorld world = layer.getWorld();
		String mapId = "map:" + world.getPlayerData().getCurrentScene().split(":")[1];
		GameItem lighter = ItemRegistry.generate("LIGHTER");
		world.getPlayerData().getInventory().give(lighter);
		world.getPlayerData().getInventory().setBinding(Key.ACTION_X, lighter);
		Direction dir = besideFirst(layer, mapId, id, b -> b.blockConfigId().equals(id), at,
				sceneId);
		PlayerMob pm = world.getScene(sceneId[0]).getPlayerMob();
		hold(keyFor(dir), "the player facing the " + id, () -> pm.getDirectionFacing() == dir);
		hold(KeyEvent.VK_P, "the " + id + " burnt", () -> !world.getScene(sceneId[0])
				.getBlock(at[0].x, at[0].y).blockConfigId().equals(id));
		return dir;
	}

	@Test
	public void treeBurnsToItsStump() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("tree"));
		Vec2I[] at = new Vec2I[1];
		String[] sceneId = new String[1];
		burnFirst(layer, "tree", at, sceneId);
		assertTrue(layer.getWorld().getScene(sceneId[0]).getBlock(at[0].x, at[0].y)
				.blockConfigId().equals("treestump"));
		engine.popLayer(layer);
	}

	/** "Beta" has a secret tree on a scene's east edge with floor inside it. */
	@Test
	public void burntSecretTreeOpensTheWayIntoItsGrove() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("grove"), "Beta");
		Vec2I[] at = new Vec2I[1];
		String[] sceneId = new String[1];
		Direction dir = burnFirst(layer, "secret_tree", at, sceneId);
		IWorld world = layer.getWorld();
		hold(keyFor(dir), "the grove", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().contains(":grove-"));
		engine.popLayer(layer);
	}
}
