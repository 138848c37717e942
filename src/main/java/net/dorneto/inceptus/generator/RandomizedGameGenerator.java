/*
 * Builds a world from a single random 8x8 map, "map:start", seeded from the game seed, and uses
 * that map's default scene as the start unless one is already stored. Each new player gets the
 * items named in the config "equip" array.
 */
package net.dorneto.inceptus.generator;

import java.util.Random;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.mapgen.RandomizedMapGenerator;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;

public class RandomizedGameGenerator extends AbstractGameGenerator {

	public RandomizedGameGenerator(JSON config, IObserver observer) {
		super(config, observer);
	}

	@Override
	public void createWorld(IWorld world) {
		super.createWorld(world);

		WorldPersist persist = (WorldPersist) world.getPersist(Persist.Kind.WORLD);
		// A fresh Random from the seed makes the map depend only on the seed, not on other draws
		// from the shared random.
		GameMap map = makeRandomMap("map:start", 8, 8, new Random(getSeed()));
		persist.put(map);

		if (persist.getString("startSceneId") == null) {
			persist.setVar("startSceneId", new JSON(map.getDefaultSceneId()));
		}
	}

	public GameMap makeRandomMap(String mapName, int w, int h, Random rand) {
		RandomizedMapGenerator mapgen = new RandomizedMapGenerator(rand);
		mapgen.setWidth(w);
		mapgen.setHeight(h);
		return mapgen.generate(mapName);
	}

	@Override
	public PlayerData createPlayerData(IWorld world, Player player) {
		PlayerData data = super.createPlayerData(world, player);
		Inventory inv = data.getInventory();
		// Each listed name yields one generated item, so repeated names give repeated items.
		for (String itemName : config.get("equip").iterateArray(JSON.cString)) {
			inv.give(ItemRegistry.generate(itemName));
		}
		return data;
	}

}
