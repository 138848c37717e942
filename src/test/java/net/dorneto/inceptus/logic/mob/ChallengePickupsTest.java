/*
 * Starts a seeded classic challenge tower on the shared engine, drops pickup mobs at a floor tile
 * kept away from the player, and ticks until the pickup is gone or changed. One test moves the
 * challenge's pet onto a coin and then a heart and checks the coin count and the pet's hearts; the
 * other raises a heart container with heart containers disabled and checks that it lands as a
 * heart.
 */
package net.dorneto.inceptus.logic.mob;

import libloader.ShippedGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.player.PlayerData;

/**
 * Pickups in a challenge tower on the shipped data, headless, started as TowerWinTest starts one:
 * the challenge's chicken pet meets them, and a challenge without heart containers swaps them.
 */
public class ChallengePickupsTest {

	/**
	 * Shared by both tests; each starts its own tower in a fresh save.
	 */
	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	/** The first scene of a classic tower with the given extra flags, once it is shown. */
	private static Scene startTower(String... flags) throws Exception {
		// Seed 1 makes the tower and the first scene the same in every run.
		List<String> args = new ArrayList<>(Arrays.asList(
				"-permadeath", "-gen", "TOWER", "-challenge", "classic", "-exgen", "seed=1"));
		// Extra flags come after the base ones, e.g. "-no-heart-containers" for the second test.
		args.addAll(Arrays.asList(flags));
		GameConfig config = new GameConfig();
		config.parse(args.toArray(new String[0]));
		engine.setConfig(config);
		// An unused save name keeps each tower from loading an earlier test's file.
		LocalWorldLayer layer = new LocalWorldLayer(engine,
				engine.getSaveSystem().createFile(engine.getSaveSystem().newUnusedName()), true);
		engine.pushLayer(layer);
		ShippedGame.tickUntil(engine, "the tower", () -> layer.isLoaded());
		return ShippedGame.playerScene(layer.getWorld());
	}

	/** The centre of a floor tile at least three tiles from the player. */
	private static Vec2D awayFromThePlayer(Scene scene) {
		Vec2D player = scene.getPlayerMob().getPosition();
		// Scans column by column, so it returns the first walkable tile in x-then-y order whose
		// centre is more than three tiles from the player, or null if none is.
		for (int x = 0; x < scene.getWidth(); x++)
			for (int y = 0; y < scene.getHeight(); y++) {
				// Tile (4, 2) gives centre (4.5, 2.5).
				Vec2D at = new Vec2D(x + 0.5, y + 0.5);
				if (scene.getBlock(x, y).isWalkable() && at.subtract(player).magnitude() > 3)
					return at;
			}
		return null;
	}

	private static PickupMob drop(Scene scene, String itemId, Vec2D at) {
		PickupMob pickup = new PickupMob(scene.makeMobId(itemId), ItemRegistry.generate(itemId));
		pickup.setPosition(at);
		scene.addMob(pickup);
		return pickup;
	}

	@Test
	public void petFetchesACoinForThePlayerAndEatsAHeartWhenHurt() throws Exception {
		Scene scene = startTower();
		PetMob pet = null;
		for (Mob m : scene.getMobs())
			if (m instanceof PetMob)
				pet = (PetMob) m;
		assertNotNull("the challenge's pet", pet);
		PlayerData pd = engine.getWorld().getPlayerData();
		int coins = pd.getCoins();

		Vec2D away = awayFromThePlayer(scene);
		// Putting the pet on the coin's spot, away from the player, makes the pet the one that
		// reaches it.
		pet.setPosition(away);
		PickupMob coin = drop(scene, "COIN", away);
		ShippedGame.tickUntil(engine, "the coin", () -> scene.getMob(coin.id) == null);
		assertEquals(coins + 1, pd.getCoins());

		// One point of damage leaves the pet below its maximum, so the heart has something to
		// restore.
		pet.takeDamage(1);
		pet.setPosition(away);
		PickupMob heart = drop(scene, "HEART", away);
		ShippedGame.tickUntil(engine, "the heart", () -> scene.getMob(heart.id) == null);
		// Delta 0: the hearts must equal the maximum exactly.
		assertEquals(pet.getPet().getMaxHearts(), pet.getHearts(), 0);
	}

	@Test
	public void bannedHeartContainerLandsAsAHeart() throws Exception {
		Scene scene = startTower("-no-heart-containers");
		PickupMob container = drop(scene, "HEART_CONTAINER", awayFromThePlayer(scene));
		// Raised off the ground so it falls and lands, which is when the swap is checked.
		container.setZ(1);
		ShippedGame.tickUntil(engine, "the landing",
				() -> !container.getItem().id().equals("HEART_CONTAINER"));
		assertEquals("HEART", container.getItem().id());
	}
}
