/*
 * Checks the shipped spawn data against the dungeon generators; assets load once first, as every
 * test reads them through Assets.getInstance(). One test requires each listed profile's locations
 * to be known spawn-location types, and each DungeonMonster from BAT to WEREBUN to be a listed
 * factory. Another generates two maps per theme, cave or dungeon by its biome, and checks each
 * evil non-boss mob's class against the biome's profiles.
 */
package net.dorneto.inceptus.generator;

import libloader.ShippedGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.DungeonMonster;
import net.dorneto.inceptus.generator.dungeon.Theme;
import net.dorneto.inceptus.generator.mapgen.CaveGenerator;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.generator.mapgen.MapGenerator;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.BlockKindRegistry;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.json.JSON;

/**
 * The shipped spawn profiles and themes: every monster of the dungeons' list meets the player
 * through a profile that a biome lists, and the dungeons and caves of every theme, generated from
 * the blueprints the tower planner and the cave manager write, hold monsters of their biome.
 */
public class ThemeMonstersTest {

	@BeforeClass
	public static void start() throws Exception {
		ShippedGame.startAssets();
	}

	@Test
	public void everyMonsterHasAProfileThatABiomeListsOnTilesThatHaveIts() {
		SpawnerRegistry spawners = Assets.getInstance().getRegistry(SpawnerRegistry.class);
		Set<String> locations = new HashSet<String>();
		// adjacentToWall is accepted beside the types the block kinds report, so a profile naming
		// it passes whether or not a kind reports it.
		locations.add("adjacentToWall");
		for (BlockProperties kind : Assets.getInstance().getRegistry(BlockKindRegistry.class).assets())
			locations.add(kind.optSpawnLocationType());
		Set<Object> listed = new HashSet<Object>();
		for (Biome biome : Assets.getInstance().getRegistry(BiomeRegistry.class).assets())
			for (SpawnProfile profile : spawners.sortedByRank(biome.monsterSpawners())) {
				// Factories are kept as plain objects because the check below looks up
				// DungeonMonster constants here, which passes only where a profile's factory
				// equals that constant.
				listed.add(profile.factory());
				assertTrue(profile.id(), locations.containsAll(profile.location()));
			}
		// EnumSet.range takes BAT through WEREBUN inclusive in declaration order; constants
		// declared outside that span are not checked.
		for (DungeonMonster monster : EnumSet.range(DungeonMonster.BAT, DungeonMonster.WEREBUN))
			assertTrue(monster.name(), listed.contains(monster));
	}

	@Test
	public void dungeonsAndCavesOfEveryThemeHoldMonstersOfTheirBiome() {
		for (Theme theme : Theme.values()) {
			Biome biome = theme.getBiome();
			assertNotNull(theme.name(), biome);
			int monsters = 0;
			// The monster count sums both seeds, so one map with a monster is enough for a theme;
			// the miniboss count is checked per map.
			for (int seed = 0; seed < 2; seed++) {
				MapGenerator gen;
				if (biome.isCave()) {
					gen = new CaveGenerator(seed);
					gen.setBlueprint(JSON.object("buffEnemies", 1, "worldKeyLevel", 0,
							"exit", "scene:t-overworld:cave-exit", "difficulty", 0.5, "playerHas", "",
							"equipmentKey", "LANTERN", "entranceKind", 111, "theme", theme.getBiomeId()));
				} else {
					gen = new DungeonMapGenerator(seed);
					gen.setBlueprint(JSON.object("prize", "ARTIFACT_OF_TERRA", "equipmentKey", "LANTERN",
							"boss", "SLIME_BOSS", "difficulty", 1.0, "level", 1, "playerHas", "",
							"theme", theme.getBiomeId(), "onWin", "scene:t-dungeon1:default"));
				}
				GameMap map = gen.generate("map:t-" + theme.getBiomeId());
				// The first scene serves only as the scene the probe mobs are created in; their
				// classes, not the mobs, are kept.
				Scene first = map.getScenes().iterator().next();
				Set<Class<?>> kinds = new HashSet<Class<?>>();
				for (SpawnProfile profile : Assets.getInstance().getRegistry(SpawnerRegistry.class)
						.sortedByRank(biome.monsterSpawners()))
					kinds.add(profile.factory().create(first, false).getClass());
				int minibosses = 0;
				for (Scene s : map.getScenes())
					for (Mob m : s.getMobs()) {
						// NPC mobs are counted before the alignment test, so they are never
						// checked against the biome's classes.
						if (m instanceof NPCMob)
							minibosses++;
						else if (m.getAlignment() == Mob.Alignment.EVIL && !m.isBoss()) {
							assertTrue(theme + ": " + m, kinds.contains(m.getClass()));
							monsters++;
						}
					}
				// Each cave map must hold exactly one NPC mob and each dungeon map none.
				assertEquals(theme.name(), biome.isCave() ? 1 : 0, minibosses);
			}
			assertTrue(theme.name(), monsters > 0);
		}
	}

	@Test
	public void aDungeonWithNoBossNamedGetsOneAtTheLowestDifficulty() {
		DungeonMapGenerator gen = new DungeonMapGenerator(0);
		// No boss key is given and difficulty and level are zero; the generator must still place a
		// mob that reports isBoss.
		gen.setBlueprint(JSON.object("prize", "ARTIFACT_OF_TERRA", "equipmentKey", "LANTERN",
				"difficulty", 0.0, "level", 0, "playerHas", "", "theme", "dungeon_misc_level",
				"onWin", "scene:t-dungeon1:default"));
		boolean boss = false;
		for (Scene s : gen.generate("map:t-dungeon0").getScenes())
			for (Mob m : s.getMobs())
				boss |= m.isBoss();
		assertTrue(boss);
	}

	@Test
	public void eachCaveTakesTheKeyAndDifficultyOfItsOwnEntrance() {
		GameMap map = new GameMap("map:t-overworld");
		Scene scene = new Scene(map.makeSceneId(0, 0), 20, 11);
		map.putScene(scene);
		CaveManager caves = new CaveManager(new Random(0), map);
		final Map<String, Double> found = new HashMap<String, Double>();
		CaveManager.ICallback keep = (sc, pos, idx, bp, aux) -> {
			JSON j = JSON.parse(bp.blueprint);
			found.put(j.getString("equipmentKey"), j.getDouble("difficulty"));
		};
		caves.playerHas = new ArrayList<String>();
		String[] keys = { "LANTERN", "BOMBS" };
		for (int i = 0; i < keys.length; i++) {
			// Each request runs with the key and difficulty set just before it; if these fields
			// were read only at settle, both entries would record 1.0.
			caves.eqKey = ItemRegistry.generate(keys[i]);
			caves.difficulty = i;
			caves.requestCaveTeleport(scene, new Vec2I(5 + i, 5), 110, false, keep);
		}
		caves.settle();
		// The casts select assertEquals(Object, Object); a key the callback never recorded gives
		// null and fails.
		assertEquals((Double) 0.0, found.get("LANTERN"));
		assertEquals((Double) 1.0, found.get("BOMBS"));
	}
}
