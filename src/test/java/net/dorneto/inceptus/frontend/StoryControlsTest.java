package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SkeletonWarriorMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.Key;

/**
 * A new story game played with the default keys, pressed as the window's key bindings press them.
 */
public class StoryControlsTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	private static void hold(int keyCode, String what, Callable<Boolean> done) throws Exception {
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		controls.handleKeyPress(keyCode);
		ShippedGame.tickUntil(engine, what, done);
		controls.handleKeyRelease(keyCode);
	}

	private static PlayerMob player(IWorld world) {
		return ShippedGame.playerScene(world).getPlayerMob();
	}

	private static Scene scene(LocalWorldLayer layer) {
		return ShippedGame.playerScene(layer.getWorld());
	}

	/** A new tower game with the given generator options, in a save of that name, once loaded. */
	private static LocalWorldLayer startTower(String file, String options) throws Exception {
		GameConfig config = new GameConfig();
		config.parse(new String[] { "-gen", "TOWER", "-exgen", options });
		engine.setConfig(config);
		LocalWorldLayer layer = new LocalWorldLayer(engine,
				engine.getSaveSystem().createFile(file), true);
		engine.pushLayer(layer);
		ShippedGame.tickUntil(engine, "the tower game", () -> layer.isLoaded());
		return layer;
	}

	/** A slime on the tile the player faces. */
	private static SlimeMob slimeInFront(PlayerMob mob, LocalWorldLayer layer) {
		Scene scene = scene(layer);
		SlimeMob slime = new SlimeMob(scene.makeMobId());
		slime.setPosition(mob.getPosition().add(mob.getDirectionFacing().toVec2D()));
		scene.addMob(slime);
		return slime;
	}

	@Test
	public void swordKillsAMonsterFromTheStart() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("sword"));
		PlayerMob mob = player(layer.getWorld());
		SlimeMob slime = slimeInFront(mob, layer);
		hold(KeyEvent.VK_O, "a sword swing", () -> mob.getActions().has("sword_swing"));
		ShippedGame.tickUntil(engine, "the slime's death", () -> !scene(layer).getMobs().contains(slime));
		engine.popLayer(layer);
	}

	@Test
	public void shieldRaisedFromTheStartBlocksAMonster() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("shield"));
		PlayerMob mob = player(layer.getWorld());
		slimeInFront(mob, layer);
		double hearts = mob.getHearts();
		long end = System.currentTimeMillis() + 2000;
		hold(KeyEvent.VK_SPACE, "the shield held against the slime",
				() -> mob.getActions().has("shield") && System.currentTimeMillis() > end);
		assertEquals(hearts, mob.getHearts(), 0);
		engine.popLayer(layer);
	}

	/**
	 * A skeleton warrior charges its sword into the raised shield: the shield stops the charge
	 * instead of the blocked thrust pushing the player on every tick of it.
	 */
	@Test
	public void shieldStopsAChargingSkeletonWithoutThrowingThePlayer() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("charge"));
		PlayerMob mob = player(layer.getWorld());
		// A clear run of floor for the charge, whatever the world's start scene holds there.
		for (int x = 2; x <= 12; x++)
			scene(layer).getBlock(x, 5).reset(0);
		mob.setPosition(new Vec2D(10.5, 5.5));
		mob.setDirectionFacing(Direction.W);
		SkeletonWarriorMob skeleton = new SkeletonWarriorMob(scene(layer).makeMobId());
		skeleton.setPosition(mob.getPosition().add(-4, 0));
		scene(layer).addMob(skeleton);
		Vec2D start = mob.getPosition();
		double hearts = mob.getHearts();
		AtomicBoolean charged = new AtomicBoolean();
		hold(KeyEvent.VK_SPACE, "the skeleton's charge", () -> {
			charged.compareAndSet(false, skeleton.getState() == 1);
			return charged.get() && skeleton.getState() != 1;
		});
		assertEquals(hearts, mob.getHearts(), 0);
		assertTrue("thrown " + mob.getPosition().distanceTo(start),
				mob.getPosition().distanceTo(start) < 1);
		engine.popLayer(layer);
	}

	@Test
	public void walkingOutOfADungeonLandsBesideItsDoor() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("exit"));
		IWorld world = layer.getWorld();
		world.gotoScene(engine.getPlayer(), "scene:testland-dungeon0:default");
		ShippedGame.tickUntil(engine, "dungeon 0", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:testland-dungeon0:"));
		Scene exit = world.getPersist(Persist.Kind.QUEST).getScene(
				"scene:testland-overworld-west:dungeon0-exit");
		hold(KeyEvent.VK_S, "the overworld", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().equals(exit.getRedirect()));
		assertEquals(exit.getRedirectPosition().floor(), player(world).getPosition().floor());
		engine.popLayer(layer);
	}

	/**
	 * The player mob stored again under its own id, as a persist stores a changed copy, replaces
	 * the old one among the scene's players too, so a scene change leaves no player behind.
	 */
	@Test
	public void aPlayerStoredAgainUnderItsIdLeavesWithTheSceneChange() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("again"));
		IWorld world = layer.getWorld();
		Scene start = scene(layer);
		PlayerMob copy = new PlayerMob(player(world).id, player(world));
		start.addMob(copy);
		assertSame(copy, start.getPlayerMob());
		world.gotoScene(engine.getPlayer(), "scene:testland-dungeon0:default");
		ShippedGame.tickUntil(engine, "dungeon 0", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:testland-dungeon0:"));
		assertTrue(start.getPlayerMobs().isEmpty());
		engine.popLayer(layer);
	}

	/** Takes the player to where the way out of the palace lands, below its door. */
	private static Scene belowThePalace(LocalWorldLayer layer) throws Exception {
		IWorld world = layer.getWorld();
		Scene exit = world.getPersist(Persist.Kind.QUEST).getScene(
				"scene:testland-overworld-west:palace-exit");
		world.gotoScene(engine.getPlayer(), exit.id);
		ShippedGame.tickUntil(engine, "below the palace", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().equals(exit.getRedirect()));
		return exit;
	}

	/** From below the palace's door, the player walks up into the palace and down out of it. */
	@Test
	public void walkingIntoThePalaceAndOutAgain() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("palace"));
		IWorld world = layer.getWorld();
		Scene exit = belowThePalace(layer);
		hold(KeyEvent.VK_W, "the palace", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:testland-palace:"));
		hold(KeyEvent.VK_S, "the overworld", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().equals(exit.getRedirect()));
		assertEquals(exit.getRedirectPosition().floor(), player(world).getPosition().floor());
		engine.popLayer(layer);
	}

	/**
	 * Below the palace's door lies its sewer. Without the swimming shorts it refuses a step; with
	 * them the player swims onto it, dives into the palace beside the palace's own sewer, walks
	 * into that, dives out onto the overworld's sewer spot and walks away from it.
	 */
	@Test
	public void divingThroughThePalaceSewerAndOutAgain() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("sewer"));
		IWorld world = layer.getWorld();
		Scene sewer = world.getPersist(Persist.Kind.QUEST).getScene(
				"scene:testland-overworld-west:palace-sewer-exit");
		belowThePalace(layer);
		Vec2I start = player(world).getPosition().floor();
		long end = System.currentTimeMillis() + 1000;
		hold(KeyEvent.VK_S, "a step refused", () -> System.currentTimeMillis() > end);
		assertEquals(start, player(world).getPosition().floor());
		world.getPlayerData().getInventory().give(ItemRegistry.generate("SWIMMING_SHORTS"));
		hold(KeyEvent.VK_S, "a swim on the sewer", () -> player(world).getState() == -5
				&& player(world).getPosition().floor().equals(sewer.getRedirectPosition().floor()));
		hold(KeyEvent.VK_SPACE, "the palace", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:testland-palace:"));
		hold(KeyEvent.VK_D, "a swim on the palace's sewer", () -> player(world).getState() == -5
				&& scene(layer).getBlock(player(world).getPosition().floor().x,
						player(world).getPosition().floor().y).isWater());
		hold(KeyEvent.VK_SPACE, "the overworld", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().equals(sewer.getRedirect()));
		assertEquals(sewer.getRedirectPosition().floor(), player(world).getPosition().floor());
		hold(KeyEvent.VK_W, "a step away", () -> player(world).getPosition().floor().equals(start));
		assertTrue(player(world).getHearts() > 0);
		engine.popLayer(layer);
	}

	/**
	 * A tower whose second level is the missinglasses' (the other keys skipped), started there:
	 * holding them, the player walks onto the glitch floor that locks a door, on the room's edge,
	 * and on through the door into the next room.
	 */
	@Test
	public void missinglassesLeadThroughAGlitchLockedDoor() throws Exception {
		LocalWorldLayer layer = startTower("glitchdoor", "seed=1 levels=2 level=1"
				+ " skip-equip=SWIMMING_SHORTS skip-equip=AMULET_OF_STRENGTH skip-equip=LIGHTER"
				+ " skip-equip=BOW skip-equip=BOMBS skip-equip=CANE_OF_SOMALIA");
		IWorld world = layer.getWorld();
		Scene room = null;
		Vec2I door = null;
		for (Scene s : world.getPersist(Persist.Kind.QUEST).getMap("map:dungeon1").getScenes())
			for (int x = 0; x < s.getWidth(); x++)
				for (int y = 0; y < s.getHeight(); y++)
					if (s.getBlock(x, y).isGlitch() && s.getBlock(x, y).isWalkable()) {
						room = s;
						door = new Vec2I(x, y);
					}
		assertNotNull("a glitch-locked door", room);
		final Scene from = room;
		Direction out = door.y == 0 ? Direction.N : door.y == room.getHeight() - 1 ? Direction.S
				: door.x == 0 ? Direction.W : Direction.E;
		world.gotoScene(engine.getPlayer(), room.id);
		ShippedGame.tickUntil(engine, "the room", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().equals(from.id));
		// On the tile inside the door.
		player(world).setPosition(new Vec2D(door.x + .5, door.y + .5).add(out.toVec2D().multiply(-1)));
		GameItem glasses = ItemRegistry.generate("MISSINGLASSES");
		world.getPlayerData().getInventory().give(glasses);
		world.getPlayerData().getInventory().setBinding(Key.ACTION_X, glasses);
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		controls.handleKeyPress(KeyEvent.VK_P);
		hold(new int[] { KeyEvent.VK_W, KeyEvent.VK_D, KeyEvent.VK_S, KeyEvent.VK_A }[
				"NESW".indexOf(out.name())], "the next room", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().equals(from.getSceneLink(out)));
		controls.handleKeyRelease(KeyEvent.VK_P);
		engine.popLayer(layer);
	}

	/**
	 * The tower's demo overworld option: the player starts on its map, walks up through its door
	 * into the first dungeon and walks back out onto its map.
	 */
	@Test
	public void demoOverworldDoorLeadsIntoTheFirstDungeonAndBack() throws Exception {
		LocalWorldLayer layer = startTower("demo", "seed=2 overworldDemo=1");
		IWorld world = layer.getWorld();
		assertTrue(world.getPlayerData().getCurrentScene().startsWith("scene:demo-overworld:"));
		hold(KeyEvent.VK_W, "the first dungeon", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:dungeon0:"));
		hold(KeyEvent.VK_S, "the demo overworld again", () -> layer.isLoaded()
				&& world.getPlayerData().getCurrentScene().startsWith("scene:demo-overworld:"));
		engine.popLayer(layer);
	}
}
