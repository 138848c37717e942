package net.dorneto.inceptus.generator.overworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.generator.IGameGenerator;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.generator.util.CommonKeys;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PetLibrarianMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;

/**
 * The places the west overworld lists besides its dungeons, and the laboratory of the east, in a
 * new story world: each leaves its way out beside it, and each door leads into its own map, whose
 * way out leads back.
 */
public class OverworldPlacesTest {

	private static final String OVERWORLD = "scene:testland-overworld-west:";
	private static final String EAST = "scene:testland-overworld-east:";

	/** The redirects the places put beside themselves, one a place (the bear houses have two doors). */
	private static final String[] WAYS_OUT = { "bear-cottage-exit", "bear-houses-exit0",
			"bear-houses-exit1", "elder-cave-exit", "guildbank-exit", "hammys-house-exit", "office-exit",
			"shadow-temple-exit", "library-exit", "palace-exit", "palace-sewer-exit",
			"school-exit", "shop-exit", "trader1-exit", "travellingmerchant1-exit", "woodcutter-exit" };

	/** Of those, the ones a tile below a door (the school last). */
	private static final String[] BELOW_DOORS = { "bear-cottage-exit", "bear-houses-exit0",
			"bear-houses-exit1", "elder-cave-exit", "guildbank-exit", "hammys-house-exit", "office-exit",
			"shadow-temple-exit", "library-exit", "palace-exit", "school-exit" };

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	@Test
	public void everyPlaceStandsInTheOverworldAndEachDoorLeadsInAndOut() throws Exception {
		final LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("places"));
		final IWorld world = layer.getWorld();
		GameMap overworld = world.getPersist(Persist.Kind.QUEST).getMap("map:testland-overworld-west");
		for (String way : WAYS_OUT) {
			Scene redirect = overworld.getScene(OVERWORLD + way);
			assertNotNull(way, redirect);
			assertNotNull(way, overworld.getScene(redirect.getRedirect()));
		}
		inAndOut(layer, EAST, "laboratory-exit", true);
		// The palace's sewer is dived into where its way out lies.
		inAndOut(layer, OVERWORLD, "palace-sewer-exit", false);
		for (String way : BELOW_DOORS)
			inAndOut(layer, OVERWORLD, way, true);
		// Out of the school (the last door), the intro chicken waits ahead of the player; come
		// near, it runs off the scene towards the elder's cave.
		final Scene school = world.getScene(current(world));
		NPCMob chicken = null;
		for (Mob m : school.getMobs())
			if (m instanceof NPCMob && "scripts.npcs.IntroChicken"
					.equals(((NPCMob) m).getScript().getScriptName()))
				chicken = (NPCMob) m;
		assertNotNull("the intro chicken", chicken);
		final String id = chicken.id;
		school.getPlayerMob().setPosition(chicken.getPosition());
		// The teleports' transitions end as drawn frames would end them, and the school's offer to
		// save is turned down.
		tickUntil("the chicken to run off", () -> {
			if (engine.getTopLayer() != layer)
				engine.popLayer(engine.getTopLayer());
			return school.getMob(id) == null;
		});
		engine.popLayer(layer);
	}

	/**
	 * The Guild LLC and the laboratory stand in for the entrances of the fourth and the eighth
	 * dungeon: a ladder inside each leads down into its dungeon. Each dungeon's way out lands where
	 * its code means: the fourth's in the guild bank, every other one below its own entrance, the
	 * spot that the way out named after its key item leads to.
	 */
	@Test
	public void guildBankAndLaboratoryLeadIntoTheirDungeonsAndEachWayOutLandsAsMeant()
			throws Exception {
		final LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("standins"));
		final IWorld world = layer.getWorld();
		String[][] ladders = { { OVERWORLD, "guildbank-exit", "scene:testland-dungeon3:" },
				{ EAST, "laboratory-exit", "scene:testland-dungeon7:" } };
		for (final String[] ladder : ladders) {
			Scene inside = in(layer, ladder[0], ladder[1], true);
			teleport(inside, false).startScript(world, inside, inside.getPlayerMob());
			tickUntil(ladder[2], () -> layer.isLoaded() && current(world).startsWith(ladder[2]));
		}
		WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);
		for (int n = 0; n < wp.getJSON("levels").size(); n++) {
			JSON blueprint = wp.getJSON("blueprint:map:testland-dungeon" + n);
			String exit = blueprint.getString("exit");
			GameMap half = world.getPersist(Persist.Kind.QUEST).getMap(IdUtils.parentMapId(exit));
			Scene way = half.getScene(exit);
			if (n == 3) {
				assertTrue(way.getRedirect(), way.getRedirect().startsWith("scene:testland-guildbank:"));
			} else {
				Scene key = half.getScene(IdUtils.childSceneId(half.id,
						"dungeon" + blueprint.getString("equipmentKey") + "-exit"));
				assertEquals(exit, key.getRedirect(), way.getRedirect());
				assertEquals(exit, key.getRedirectPosition(), way.getRedirectPosition());
			}
		}
		engine.popLayer(layer);
	}

	/**
	 * The east half begins at its bridge, whose end stands in the start ground, where the start
	 * cell is kept near the centre; in these worlds that ground is small, and the bridge's end
	 * falls on the start cell unless another overworld is tried.
	 */
	@Test
	public void eastHalfKeepsItsStartCellFreeOfTheBridge() {
		for (String name : new String[] { "W4", "W23" }) {
			GameMap map = generate(name, "east");
			Scene start = map.getScene(IdUtils.childSceneId(map.id, "default"));
			Vec2I cell = start.getRedirectPosition().floor();
			assertNull(name, map.getScene(start.getRedirect()).getBlock(cell.x, cell.y).getOnPlayerTouch());
		}
	}

	/**
	 * The area behind the first dungeon is a graveyard in some worlds, a glitch zone in others: its
	 * zones are graves (pushed off what they hide) or rows of undying fires.
	 */
	@Test
	public void someWorldsHaveAGraveyardAndSomeAGlitchZone() {
		boolean graves = false, fires = false;
		for (int n = 0; n < 10 && !(graves && fires); n++) {
			for (Scene s : generate("Zone" + n, "west").getScenes()) {
				for (int x = 0; x < s.getWidth(); x++)
					for (int y = 0; y < s.getHeight(); y++)
						graves |= s.getBlock(x, y).isKind("pushable") && s.getBlock(x, y).getOnLoot() != null;
				for (Mob m : s.getMobs())
					fires |= m instanceof NPCMob
							&& "scripts.misc.Permafire".equals(((NPCMob) m).getScript().getScriptName());
			}
		}
		assertTrue("a graveyard", graves);
		assertTrue("a glitch zone", fires);
	}

	/**
	 * In twenty story worlds each way out of each half (where the player stands outside a door or
	 * a cave's mouth) is reached by walking from the half's start with the keys of the levels
	 * before it: a dungeon's entrance with the keys of the levels below it, the guild bank and the
	 * laboratory as the entrances of their dungeons, the other places without the missinglasses,
	 * and the last dungeon's own entrance only with them. Trees stay closed until the lighter,
	 * glitch floor until the missinglasses, and an undying fire always.
	 */
	@Test
	public void everyEntranceIsReachedWithTheKeysOfTheLevelsBeforeIt() {
		for (int n = 0; n < 20; n++) {
			String name = n == 0 ? "meadow" : n == 1 ? "tarvo" : n == 2 ? "Beta" : "Reach" + n;
			WorldPersist wp = (WorldPersist) newWorld(name).getPersist(Persist.Kind.WORLD);
			// The sword is the player's from the start.
			List<String> keys = new ArrayList<String>(Collections.singleton("SWORD"));
			for (int l = 0; l < wp.getJSON("levels").size(); l++)
				keys.add(wp.getJSON("blueprint:map:" + name.toLowerCase() + "-dungeon" + l)
						.getString("equipmentKey"));
			int last = keys.size() - 2;
			for (String half : new String[] { "west", "east" }) {
				GameMap map = generate(name, half);
				for (Scene way : map.getScenes()) {
					// The palace's sewer is dived into, and some ways out lead into other maps.
					if (!way.id.endsWith("-exit") || way.id.matches(".*(dungeon[A-Z_]+|sewer)-exit")
							|| !IdUtils.parentMapId(way.getRedirect()).equals(map.id))
						continue;
					String place = way.id.substring(way.id.lastIndexOf(':') + 1);
					int levels = place.matches("dungeon\\d-exit") ? place.charAt(7) - '0'
							: place.equals("guildbank-exit") ? 3
							: place.startsWith("cave") ? last + 1 : last;
					if (levels == last && place.startsWith("dungeon")) {
						assertTrue(name + " " + place, !reached(map, keys.subList(0, last + 1), way));
						levels++;
					}
					assertTrue(name + " " + place, reached(map, keys.subList(0, levels + 1), way));
				}
			}
		}
	}

	/** Whether the player walks from the map's start to where the way out puts the player. */
	private static boolean reached(GameMap map, List<String> keys, Scene way) {
		Scene start = map.getScene(IdUtils.childSceneId(map.id, "default"));
		Vec2I to = global(map.getScene(way.getRedirect()), way.getRedirectPosition());
		Set<Vec2I> seen = new HashSet<Vec2I>();
		Deque<Vec2I> todo = new ArrayDeque<Vec2I>();
		todo.add(global(map.getScene(start.getRedirect()), start.getRedirectPosition()));
		while (!todo.isEmpty()) {
			Vec2I p = todo.poll();
			if (p.equals(to))
				return true;
			for (Direction d : Direction.CARDINALS) {
				Vec2I q = p.add(d);
				Scene s = map.getScene(Math.floorDiv(q.x, 20), Math.floorDiv(q.y, 11));
				if (s == null)
					continue;
				// A door or a cave's mouth leads elsewhere: it is a way in, not a way on.
				boolean door = s.getBlock(q.x % 20, q.y % 11).getOnPlayerTouch() != null;
				if ((door ? q.equals(to) : open(s, q.x % 20, q.y % 11, keys)) && seen.add(q))
					todo.add(q);
			}
		}
		return false;
	}

	private static Vec2I global(Scene s, Vec2D position) {
		Vec2I xy = IdUtils.idVec2I(IdUtils.idTail(IdUtils.idTail(s.id)));
		return position.floor().add(xy.x * 20, xy.y * 11);
	}

	/** Whether the player, holding the given keys, walks onto the tile or opens it. */
	private static boolean open(Scene s, int x, int y, List<String> keys) {
		// An undying fire burns the tiles it stands on, on a tile's top edge.
		for (Mob m : s.getMobs())
			if (m instanceof NPCMob && Math.abs(m.getX() - x - 0.5) < 1 && Math.abs(m.getY() - y - 0.5) < 1
					&& "scripts.misc.Permafire".equals(((NPCMob) m).getScript().getScriptName()))
				return false;
		Block b = s.getBlock(x, y);
		if (b.isGlitch() && !keys.contains("MISSINGLASSES") || b.isHole() || b.isDeepWater())
			return false;
		if (b.isWater())
			return keys.contains("SWIMMING_SHORTS");
		if (b.isWalkable() || b.isKind("pushable"))
			return true;
		GameItem key = CommonKeys.getKey(b);
		String kind = b.blockConfig().getKind();
		return key != null && keys.contains(key.id())
				|| kind.equals("arrow_lock") && keys.contains("BOW")
				|| b.getIndex() == 132 && keys.contains("CANE_OF_SOMALIA")
				|| kind.equals("tree") && keys.contains("LIGHTER");
	}

	/** The half ("west" or "east") of a new story world of the given name, generated alone. */
	private static GameMap generate(String name, String half) {
		LocalWorld world = newWorld(name);
		IGameGenerator gen = LocalWorldLayer.defaultGenerator(engine);
		WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);
		String id = "map:" + name.toLowerCase() + "-overworld-" + half;
		OverworldMapGenerator og = new OverworldMapGenerator(world, gen,
				new Random(wp.getLong("blueprint-seed:" + id)));
		og.setBlueprint(wp.getJSON("blueprint:" + id));
		return og.generate(id);
	}

	/** A new story world of the given name, none of its maps generated yet. */
	private static LocalWorld newWorld(String name) {
		GameConfig config = new GameConfig();
		config.getGenOptions().add("worldName=" + name);
		engine.setConfig(config);
		return new LocalWorld(engine, null, LocalWorldLayer.defaultGenerator(engine));
	}

	/**
	 * From the way out, the player steps up into the door (or dives where it lies), whose hook
	 * takes the player into the place's own map; its way out nearest to where the player came in
	 * leads back there.
	 */
	private static void inAndOut(final LocalWorldLayer layer, String half, String way,
			boolean door) throws Exception {
		final IWorld world = layer.getWorld();
		Scene inside = in(layer, half, way, door);
		// Paige, the librarian, waits in the library to be asked along.
		if (way.equals("library-exit"))
			assertTrue(inside.getMobs().stream().anyMatch(m -> m instanceof PetLibrarianMob
					&& !((PetLibrarianMob) m).getPet().isRecruited()));
		teleport(inside, true).startScript(world, inside, inside.getPlayerMob());
		tickUntil("out of " + way, () -> layer.isLoaded() && current(world).startsWith(half));
		Scene back = world.getPersist(Persist.Kind.QUEST).getMap(IdUtils.parentMapId(half + way))
				.getScene(half + way);
		assertEquals(way, back.getRedirect(), current(world));
		assertEquals(way, back.getRedirectPosition(),
				world.getScene(current(world)).getPlayerMob().getPosition());
	}

	/** Through the door above the way out (or the dive where it lies) into the place's own map. */
	private static Scene in(final LocalWorldLayer layer, String half, String way, boolean door)
			throws Exception {
		final IWorld world = layer.getWorld();
		world.gotoScene(engine.getPlayer(), half + way);
		tickUntil(way, () -> layer.isLoaded() && current(world).startsWith(half));
		Scene outside = world.getScene(current(world));
		PlayerMob pm = outside.getPlayerMob();
		if (door)
			pm.setPosition(pm.getPosition().add(0, -1));
		// The HUD reads the hearts every frame, which a teleport's revival needs.
		pm.getHearts();
		Block entrance = outside.getBlock((int) pm.getX(), (int) pm.getY());
		(door ? entrance.getOnPlayerTouch() : entrance.getOnLoot()).startScript(world, outside, pm);
		tickUntil("inside " + way, () -> layer.isLoaded() && !current(world).startsWith(half));
		return world.getScene(current(world));
	}

	/** The scene's teleport nearest to the player, or the farthest. */
	private static ScriptHook teleport(Scene inside, boolean nearest) {
		PlayerMob in = inside.getPlayerMob();
		ScriptHook found = null;
		double best = nearest ? Double.MAX_VALUE : -1;
		for (int x = 0; x < inside.getWidth(); x++)
			for (int y = 0; y < inside.getHeight(); y++) {
				Block b = inside.getBlock(x, y);
				double d = in.getPosition().distanceTo(new Vec2D(x + 0.5, y + 0.5));
				for (ScriptHook h : new ScriptHook[] { b.getOnPlayerPush(), b.getOnPlayerTouch(), b.getOnLoot() })
					if (h != null && h.getScriptName().endsWith("TeleportScript")
							&& (nearest ? d < best : d > best)) {
						found = h;
						best = d;
					}
			}
		assertNotNull("a way out of " + inside.id, found);
		return found;
	}

	private static String current(IWorld world) {
		return world.getPlayerData().getCurrentScene();
	}

	private static void tickUntil(String what, java.util.concurrent.Callable<Boolean> done)
			throws Exception {
		ShippedGame.tickUntil(engine, what, done);
	}
}
