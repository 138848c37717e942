package net.dorneto.inceptus.generator;

import libloader.ShippedGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import assets.Assets;
import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.generator.dungeon.DungeonMonster;
import net.dorneto.inceptus.generator.dungeon.SpaceMaps;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.json.JSON;

/**
 * The shipped tower plan, as a Classic challenge's world stores it: a level for each dungeon shape
 * and each dungeon entrance of the story overworld's two halves, and each level's dungeon
 * generated from its blueprint with its key, prize and boss in it; the missinglasses' dungeon has
 * its doors locked by them drawn as glitch floors, which only a player holding them walks, and the
 * swimming shorts' dungeon keeps a water lock on both sides of a door.
 */
public class LevelPlanTest {

	private static Set<String> mobsOf(GameMap map) {
		Set<String> found = new HashSet<String>();
		for (Scene s : map.getScenes())
			for (Mob m : s.getMobs())
				found.add(m instanceof PickupMob ? ((PickupMob) m).getItem().id()
						: m.getClass().getName());
		return found;
	}

	/** Walkable glitch blocks on the edges of the map's rooms, where their doors are. */
	private static int glitchDoors(GameMap map) {
		int n = 0;
		for (Scene s : map.getScenes())
			for (int x = 0; x < s.getWidth(); x++)
				for (int y = 0; y < s.getHeight(); y++)
					if ((x == 0 || y == 0 || x == s.getWidth() - 1 || y == s.getHeight() - 1)
							&& s.getBlock(x, y).isGlitch() && s.getBlock(x, y).isWalkable())
						n++;
		return n;
	}

	/**
	 * Water on a room's edge met by water across the edge in the next room: a door whose water lock
	 * both rooms keep.
	 */
	private static int waterDoorsMetByWater(GameMap map) {
		int n = 0;
		for (Scene s : map.getScenes())
			for (int x = 0; x < s.getWidth(); x++)
				for (int y = 0; y < s.getHeight(); y++) {
					Direction d = y == 0 ? Direction.N : y == s.getHeight() - 1 ? Direction.S
							: x == 0 ? Direction.W : x == s.getWidth() - 1 ? Direction.E : null;
					if (d == null || !s.getBlock(x, y).isWater() || s.getSceneLink(d) == null)
						continue;
					if (map.getScene(s.getSceneLink(d)).getBlock(x - d.x * (s.getWidth() - 1),
							y - d.y * (s.getHeight() - 1)).isWater())
						n++;
				}
		return n;
	}

	@Test
	public void everyLevelGeneratesWithItsKeyPrizeAndBoss() throws Exception {
		GameEngine engine = ShippedGame.startEngine();
		GameConfig config = new GameConfig();
		config.parse(new String[] { "-gen", "TOWER", "-exgen", "seed=5" });
		engine.setConfig(config);
		LocalWorld world = new LocalWorld(engine, null, LocalWorldLayer.defaultGenerator(engine));
		WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);

		int levels = wp.getJSON("levels").size();
		int entrances = 0;
		Set<String> halves = new HashSet<String>();
		for (JSON m : Assets.getInstance().getLoader(JSONLoader.class)
				.get("/generation/game_generators.json").get("generators").get("overworld")
				.get("maps").iterateArray()) {
			halves.add(m.getString("id"));
			entrances += m.getInt("dungeons");
		}
		assertTrue(halves.contains("map:*-overworld-west") && halves.contains("map:*-overworld-east"));
		assertEquals(entrances, levels);
		assertEquals(SpaceMaps.SPACE_MAPS.length, levels);
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < levels; i++) {
			TowerGamePlanner.Level level = TowerGamePlanner.Level.fromJSON(wp.getJSON("levels").get(i));
			String id = "map:dungeon" + i;
			DungeonMapGenerator gen = new DungeonMapGenerator(wp.getLong("blueprint-seed:" + id));
			gen.setBlueprint(wp.getJSON("blueprint:" + id));
			GameMap map = gen.generate(id);
			Set<String> found = mobsOf(map);
			String boss = DungeonMonster.valueOf(level.boss)
					.create(map.getScenes().iterator().next(), false).getClass().getName();
			assertTrue("level " + i + " key", found.contains(level.itemKey().id()));
			assertTrue("level " + i + " prize", found.contains(level.prize().id()));
			assertTrue("level " + i + " boss", found.contains(boss));
			assertTrue("level " + i + " key again", keys.add(level.itemKey().id()));
			if (level.itemKey().id().equals("MISSINGLASSES"))
				assertTrue("glitch doors", glitchDoors(map) > 0);
			// A water lock stays on the side of the room behind it too.
			if (level.itemKey().id().equals("SWIMMING_SHORTS"))
				assertTrue("water doors", waterDoorsMetByWater(map) > 0);
		}
		assertTrue(keys.contains("MISSINGLASSES"));
	}
}
