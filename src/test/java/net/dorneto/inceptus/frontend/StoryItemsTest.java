/*
 * Plays a new story game per test on one shared engine, driving items through the same key
 * handling the window uses and ticking the engine until the expected world state appears. Each
 * test starts its own save, gives the player an item, shapes the tiles or mobs around the player
 * and then presses, taps or holds keys. The ahead and pickupOn helpers find tiles and pick-ups to
 * check. Every test ends by popping its LocalWorldLayer, so the next test starts from the engine
 * alone.
 */
package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import assets.Assets;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.NewItemLayer;
import net.dorneto.inceptus.logic.layer.QuestMessageLayer;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.LiftableObject;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetLibrarianMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Key;

/**
 * Items of the shipped item data used in a new story game as a player uses them, with the default
 * keys: X (P) is the first slot new equipment is bound to.
 */
public class StoryItemsTest {

	/**
	 * Set once before any test and shared by all of them; each test pushes its own world layer and
	 * pops it at the end.
	 */
	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	/** Taps the key, a press and a release on ticks of their own, until done holds. */
	private static void tap(int keyCode, String what, Callable<Boolean> done) throws Exception {
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		// The done check runs before any press, so no further tap is sent once the state is
		// reached. This matters where one key toggles, as P first lifts a bomb and then sets it
		// down.
		ShippedGame.tickUntil(engine, what, () -> {
			if (done.call())
				return true;
			controls.handleKeyPress(keyCode);
			// The tick between press and release gives the controls one tick with the key down
			// before it comes up again.
			engine.tick();
			controls.handleKeyRelease(keyCode);
			return false;
		});
	}

	/** A new story game, its player given the item as a pick-up gives it (bound to X). */
	private static GameItem give(IWorld world, String id) {
		// Binding is left to the inventory's own handling of new equipment; no setBinding call is
		// made here.
		GameItem item = ItemRegistry.generate(id);
		world.getPlayerData().getInventory().give(item);
		return item;
	}

	/** The tile the given number of tiles ahead of the player. */
	private static Vec2I ahead(PlayerMob pm, int tiles) {
		// Adds the facing step times tiles to the exact position and then floors it. For example,
		// a player at (5.5, 7.5) whose facing step is (1, 0), with tiles 3, gives (8.5, 7.5),
		// which floors to tile (8, 7).
		return pm.getPosition().add(pm.getDirectionFacing().toVec2D().multiply(tiles)).floor();
	}

	/** The item on the given tile of the scene, or null. */
	private static String pickupOn(Scene scene, Vec2I tile) {
		// Returns the item id of the first pick-up found on that tile. Callers compare with
		// "HEART".equals(...) so that a null result simply fails the check.
		for (Mob m : scene.getMobs())
			if (m instanceof PickupMob && m.getPosition().floor().equals(tile))
				return ((PickupMob) m).getItem().id();
		return null;
	}

	@Test
	public void bombSetDownBlowsUpTheBombableWallBeside() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("bombs"));
		IWorld world = layer.getWorld();
		final Scene scene = ShippedGame.playerScene(world);
		final PlayerMob pm = scene.getPlayerMob();
		final Vec2I front = ahead(pm, 1);
		// Resetting the tile to "b16" gives it block index 16, which is the value the wall-blown
		// check below waits to see change.
		scene.getBlock(front.x, front.y).reset("b16");
		give(world, "BOMBS");

		tap(KeyEvent.VK_P, "a bomb lifted", () -> pm.getHolding() == LiftableObject.BOMB);
		tap(KeyEvent.VK_P, "the bomb set down", () -> pm.getHolding() == null);
		ShippedGame.tickUntil(engine, "the bomb on the ground", () -> scene.getMobs().stream()
				.anyMatch(m -> m instanceof BombMob));
		ShippedGame.tickUntil(engine, "the wall blown up",
				() -> scene.getBlock(front.x, front.y).getIndex() != 16);
		// After the one bomb that was lifted and set down, the BOMBS item's argument is expected
		// to read 9.
		assertEquals(9, world.getPlayerData().getInventory().getAny("BOMBS").getArgument());
		engine.popLayer(layer);
	}

	@Test
	public void bowFiresALiftedBombThatBlowsUpTheBombableWallAhead() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("missile"));
		IWorld world = layer.getWorld();
		final Scene scene = ShippedGame.playerScene(world);
		final PlayerMob pm = scene.getPlayerMob();
		final Vec2I wall = ahead(pm, 3);
		// Only tiles 1 and 2 ahead are turned to floor so the fired bomb has a clear path. The
		// wall sits at tile 3.
		for (int d = 1; d < 3; d++)
			scene.getBlock(ahead(pm, d).x, ahead(pm, d).y).reset("floor");
		scene.getBlock(wall.x, wall.y).reset("b16");
		give(world, "BOMBS");
		give(world, "BOW");

		tap(KeyEvent.VK_P, "a bomb lifted", () -> pm.getHolding() == LiftableObject.BOMB);
		tap(KeyEvent.VK_OPEN_BRACKET, "the bomb fired", () -> pm.getHolding() == null);
		ShippedGame.tickUntil(engine, "the wall blown up",
				() -> scene.getBlock(wall.x, wall.y).getIndex() != 16);
		engine.popLayer(layer);
	}

	@Test
	public void hallowedCloakPhasesThePlayer() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("cloak"));
		final PlayerMob pm = ShippedGame.playerScene(layer.getWorld()).getPlayerMob();
		give(layer.getWorld(), "HALLOWED_CLOAK");
		// The cloak only needs a tap; the test passes as soon as the player reports being out of
		// phase.
		tap(KeyEvent.VK_P, "the player out of phase", () -> !pm.isInPhase());
		engine.popLayer(layer);
	}

	@Test
	public void caneOfSomaliaSetsTheChosenTileInFront() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("somalia"));
		final Scene scene = ShippedGame.playerScene(layer.getWorld());
		final Vec2I front = ahead(scene.getPlayerMob(), 1);
		// The target tile becomes floor first, so any change the cane makes to it can be seen in
		// the block index.
		scene.getBlock(front.x, front.y).reset("floor");
		// Chosen as the tile menu (TileSelectMenuLayer) sets it.
		give(layer.getWorld(), "CANE_OF_SOMALIA").setArgument(16);
		tap(KeyEvent.VK_P, "the chosen tile", () -> scene.getBlock(front.x, front.y).getIndex() == 16);
		engine.popLayer(layer);
	}

	@Test
	public void hornOfPlentyMakesTheChosenPickupInFront() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("horn"));
		IWorld world = layer.getWorld();
		final Vec2I front = ahead(ShippedGame.playerScene(world).getPlayerMob(), 1);
		// Chosen as the pick-up menu (PickupSelectMenuLayer) sets it: an index of every item.
		give(world, "HORN_OF_PLENTY").setArgument(Assets.getInstance().getRegistry(ItemRegistry.class)
				.assets().indexOf(Assets.getInstance().getRegistry(ItemRegistry.class).get("HEART")));
		// playerScene is called again inside the check rather than captured once, so the check
		// always reads the scene the player is in at that moment.
		tap(KeyEvent.VK_P, "a heart made", () -> "HEART".equals(pickupOn(ShippedGame.playerScene(world), front)));
		engine.popLayer(layer);
	}

	@Test
	public void missinglassesLetThePlayerThroughAGlitchTile() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("glasses"));
		IWorld world = layer.getWorld();
		final Scene scene = ShippedGame.playerScene(world);
		final PlayerMob pm = scene.getPlayerMob();
		final Vec2I front = ahead(pm, 1);
		scene.getBlock(front.x, front.y).reset("floor");
		scene.getBlock(front.x, front.y).setGlitch(true);
		// The facing name's place in "NESW" picks the walk key. Facing S gives index 2, which is
		// VK_S. Any name outside N, E, S and W would give -1 and throw.
		int walk = new int[] { KeyEvent.VK_W, KeyEvent.VK_D, KeyEvent.VK_S, KeyEvent.VK_A }[
				"NESW".indexOf(pm.getDirectionFacing().name())];
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		controls.handleKeyPress(walk);
		// Forty ticks with the walk key held and no glasses must not bring the player onto the
		// glitch tile.
		for (int i = 0; i < 40; i++)
			engine.tick();
		assertFalse(pm.getPosition().floor().equals(front));

		give(world, "MISSINGLASSES");
		// The walk key is still held from before; P, the X slot the glasses go to, is now held as
		// well, and both are released only after the player reaches the tile.
		controls.handleKeyPress(KeyEvent.VK_P);
		ShippedGame.tickUntil(engine, "the player on the glitch tile", () -> pm.getPosition().floor().equals(front));
		controls.handleKeyRelease(KeyEvent.VK_P);
		controls.handleKeyRelease(walk);
		engine.popLayer(layer);
	}

	@Test
	public void phoenixAshTurnsAChickenPetIntoAPhoenix() throws Exception {
		// The "pet=CHICKEN" option starts the game with a chicken pet, so the first pet checked
		// below is that chicken.
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("ash"),
				"Testland", "pet=CHICKEN");
		final PlayerData pd = layer.getWorld().getPlayerData();
		give(layer.getWorld(), "PHOENIX_ASH");
		tap(KeyEvent.VK_P, "the question", () -> engine.getTopLayer() instanceof MenuLayer);
		((MenuLayer) engine.getTopLayer()).onKeyDown(Key.CONFIRM1);
		assertEquals(Pet.Kind.PHOENIX, pd.getPets().iterator().next().getKind());
		engine.popLayer(layer);
	}

	@Test
	public void attractionDrawsAPickupToThePlayer() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("power2"));
		final Scene scene = ShippedGame.playerScene(layer.getWorld());
		final PlayerMob pm = scene.getPlayerMob();
		final PickupMob coin = new PickupMob(scene.makeMobId(), ItemRegistry.generate("COIN"));
		// The coin is placed two tiles behind the player, against the facing direction.
		coin.setPosition(pm.getPosition().add(pm.getDirectionFacing().toVec2D().multiply(-2)));
		scene.addMob(coin);
		give(layer.getWorld(), "POWER2");
		final double away = coin.getPosition().distanceTo(pm.getPosition());
		// The test passes once the coin is more than half a tile nearer than where it started, or
		// once it has left the scene because it was picked up.
		ShippedGame.tickUntil(engine, "the coin drawn near", () -> !scene.getMobs().contains(coin)
				|| coin.getPosition().distanceTo(pm.getPosition()) < away - 0.5);
		engine.popLayer(layer);
	}

	@Test
	public void everyFourthVentricleGivesAHeart() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("ventricles"));
		final Scene scene = ShippedGame.playerScene(layer.getWorld());
		final PlayerMob pm = scene.getPlayerMob();
		PlayerData pd = layer.getWorld().getPlayerData();
		int hearts = pd.getHeartContainers();
		// The check at the top of each pass runs before that pass's ventricle is added. So the
		// first three ventricles, and the state just before the fourth, must leave the heart
		// containers unchanged; only after the fourth does the count rise by one.
		for (int i = 1; i <= 4; i++) {
			assertEquals(hearts, pd.getHeartContainers());
			final PickupMob ventricle = new PickupMob(scene.makeMobId(), ItemRegistry.generate("VENTRICLE"));
			// Each ventricle is placed on the player's own position, so it is collected without
			// any walking.
			ventricle.setPosition(pm.getPosition());
			scene.addMob(ventricle);
			// Its box is closed, as a press closes it.
			ShippedGame.tickUntil(engine, "ventricle " + i + " shown", () -> engine.getTopLayer() instanceof NewItemLayer);
			// Popping the NewItemLayer lets play, and the next ventricle, go on.
			engine.popLayer(engine.getTopLayer());
		}
		assertEquals(4, pd.getCollectibles().getOwned(Collectibles.Kind.VENTRICLE));
		assertEquals(hearts + 1, pd.getHeartContainers());
		engine.popLayer(layer);
	}

	@Test
	public void allTokensAndQuestsStartAGameWhereASlimeDropsAMarshmallow() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("tokens"),
				"Testland", "giveAllTokens", "giveAllQuests");
		final Scene scene = ShippedGame.playerScene(layer.getWorld());
		final PlayerMob pm = scene.getPlayerMob();
		// Holding CRIME_FILE confirms that the "giveAllTokens" and "giveAllQuests" options took
		// effect.
		assertTrue(layer.getWorld().getPlayerData().getInventory().contains("CRIME_FILE"));
		final SlimeMob slime = new SlimeMob(scene.makeMobId());
		slime.setPosition(pm.getPosition().add(pm.getDirectionFacing().toVec2D()));
		scene.addMob(slime);
		AWTGameControls controls = (AWTGameControls) engine.getControls();
		// O is held through the slime's whole death rather than tapped, and is released before the
		// test waits for the drop.
		controls.handleKeyPress(KeyEvent.VK_O);
		ShippedGame.tickUntil(engine, "the slime's death", () -> !scene.getMobs().contains(slime));
		controls.handleKeyRelease(KeyEvent.VK_O);
		ShippedGame.tickUntil(engine, "its marshmallow", () -> scene.getMobs().stream().anyMatch(
				m -> m instanceof PickupMob && ((PickupMob) m).getItem().id().equals("MARSHMALLOW")));
		engine.popLayer(layer);
	}

	@Test
	public void paigeGivesTheLostBooksAndTakesTheMarshmallows() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine, engine.getSaveSystem().createFile("paige"),
				"Testland", "pet=LIBRARIAN", "giveAllBooks");
		IWorld world = layer.getWorld();
		final Scene scene = ShippedGame.playerScene(world);
		// This needs the librarian pet that the "pet=LIBRARIAN" option adds; get() throws if no
		// PetLibrarianMob is in the start scene.
		final PetLibrarianMob paige = (PetLibrarianMob) scene.getMobs().stream()
				.filter(m -> m instanceof PetLibrarianMob).findFirst().get();
		Journal journal = world.getPlayerData().getJournal();
		// Monsters of the ground beside the start may share its scene; Paige is at ease without them.
		for (Mob m : scene.getAlignedMobs(Mob.Alignment.EVIL))
			scene.removeMob(m.id);
		// With the lost books owned she asks for marshmallows: her indicator shows.
		ShippedGame.tickUntil(engine, "Paige at ease, asking", () -> paige.getOnInteract() != null
				&& paige.getFloatingIcon() != null);
		talk(world, paige);
		assertTrue(journal.getQuest("find-books").isInProgress());
		ShippedGame.tickUntil(engine, "her marshmallow news", () -> engine.getTopLayer() instanceof QuestMessageLayer);
		engine.popLayer(engine.getTopLayer());
		assertTrue(journal.getQuest("marshmallow").isInProgress());

		// Setting the marshmallow count to its kind's max is what she asks for; her indicator
		// returns once that holds, and the next talk completes the quest.
		world.getPlayerData().getCollectibles().setOwned(Collectibles.Kind.MARSHMALLOW,
				Collectibles.Kind.MARSHMALLOW.max);
		ShippedGame.tickUntil(engine, "her quest indicator", () -> paige.getFloatingIcon() != null);
		talk(world, paige);
		assertTrue(journal.getQuest("marshmallow").isComplete());
		engine.popLayer(layer);
	}

	/** Talked to, as PlayerMobLogic starts the hook of the mob in reach; her quest news closed. */
	private static void talk(IWorld world, PetLibrarianMob paige) throws Exception {
		Scene scene = ShippedGame.playerScene(world);
		// The interact hook is started directly instead of with a key, so the player need not
		// stand in reach. getOnInteract must be non-null, which the wait before the first talk
		// makes sure of.
		paige.getOnInteract().startScript(world, scene, scene.getPlayerMob());
		ShippedGame.tickUntil(engine, "her quest news", () -> engine.getTopLayer() instanceof QuestMessageLayer);
		engine.popLayer(engine.getTopLayer());
	}
}
