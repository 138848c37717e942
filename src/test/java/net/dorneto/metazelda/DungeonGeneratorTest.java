package net.dorneto.metazelda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.logging.ILogger;
import net.dorneto.metazelda.constraints.ColorMap;
import net.dorneto.metazelda.constraints.CountConstraints;
import net.dorneto.metazelda.constraints.FreeformConstraints;
import net.dorneto.metazelda.constraints.IDungeonConstraints;
import net.dorneto.metazelda.constraints.SpaceConstraints;
import net.dorneto.metazelda.constraints.SpaceMap;
import net.dorneto.metazelda.generators.LinearDungeonGenerator;
import net.dorneto.metazelda.util.GenerationFailureException;

/**
 * The guarantees the game relies on: every room reachable from the start by taking the keys in
 * order, rooms only where the constraints allow, freeform centres inside their own region.
 */
public class DungeonGeneratorTest {

	private static final ILogger QUIET = new ILogger() {
		@Override
		public void log(String msg) {
		}
	};

	/**
	 * Walks from the start through open links, picking up the next key (0, 1, ...) once it is
	 * reachable; with bossIsKey the boss room stands for the last key. A room first reached while
	 * holding k keys must have key level k, and every room must be reached.
	 */
	private static void assertReachableInKeyOrder(IDungeon d, int keys, boolean bossIsKey) {
		Room start = d.findStart();
		assertNotNull(start);
		Set<Integer> reached = new HashSet<Integer>();
		for (int held = 0; ; ++held) {
			Deque<Room> queue = new ArrayDeque<Room>();
			queue.add(start);
			reached.add(start.id);
			Set<Integer> seen = new HashSet<Integer>();
			seen.add(start.id);
			boolean nextKey = false;
			while (!queue.isEmpty()) {
				Room r = queue.poll();
				if (reached.add(r.id))
					assertEquals("key level of room " + r.id, held, r.getPrecond().getKeyLevel());
				Symbol item = r.getItem();
				if (item != null && (item.getValue() == held || bossIsKey && item.isBoss() && held == keys - 1))
					nextKey = true;
				for (Edge e : r.getEdges()) {
					Room t = d.get(e.getTargetRoomId());
					assertEquals(e.getSymbol(), t.getEdge(r.id).getSymbol());
					if ((!e.hasSymbol() || e.getSymbol().getValue() < held) && seen.add(t.id))
						queue.add(t);
				}
			}
			if (!nextKey || held == keys)
				break;
		}
		assertEquals(d.getRooms().size(), reached.size());
	}

	private static LinearDungeonGenerator generator(long seed, IDungeonConstraints c) {
		LinearDungeonGenerator gen = new LinearDungeonGenerator(QUIET, seed, c);
		gen.setGenerateGoal(false);
		return gen;
	}

	/** The 'x' cells of rows of one width, each ended by a newline. */
	private static SpaceMap spaceMap(String shape) {
		SpaceMap map = new SpaceMap();
		int row = shape.indexOf('\n') + 1;
		for (int i = 0; i < shape.length(); ++i)
			map.set(new Vec2I(i % row, i / row), shape.charAt(i) == 'x');
		return map;
	}

	/** Generates with the game's rule that the boss stands north of its parent. */
	private static IDungeon generateBossNorth(SpaceMap map, int keys, long seed, boolean goal) {
		final LinearDungeonGenerator[] gen = new LinearDungeonGenerator[1];
		SpaceConstraints c = new SpaceConstraints(map) {
			@Override
			public boolean roomCanFitItem(int roomId, Symbol item) {
				Room r = gen[0].getDungeon().get(roomId);
				return !item.isBoss() || r.getParent().getCenter().add(Direction.N).equals(r.getCenter());
			}
		};
		c.setMaxKeys(keys);
		gen[0] = generator(seed, c);
		gen[0].setGenerateGoal(goal);
		gen[0].setMaxRetries(300000000);
		gen[0].generate();
		return gen[0].getDungeon();
	}

	@Test
	public void spaceMapDungeonFillsItsShapeWithTheBossNorthOfItsParent() {
		SpaceMap map = spaceMap("  x  \n xxx \nxxxxx\n  x  \n");
		IDungeon d = generateBossNorth(map, 3, 5, false);

		assertReachableInKeyOrder(d, 3, false);
		Set<Vec2I> cells = new HashSet<Vec2I>();
		for (Room r : d.getRooms())
			cells.add(r.getCenter());
		assertEquals(map.positions(), cells);
		Room boss = d.findBoss();
		assertEquals(new Symbol(2), boss.getEdge(boss.getParent().id).getSymbol());
		assertEquals(boss.getCenter(), boss.getParent().getCenter().add(Direction.N));
		assertFalse(map.get(d.findStart().getCenter().add(Direction.S)));
		assertNull(d.findGoal());
	}

	@Test(timeout = 10000)
	public void treeShapeWithAGoalLeavesOutTheRoomsTheBossCutsOff() {
		// The first tower shape: a tree whose leaves all hang off rooms with a side branch or no
		// room south, so the goal beside the boss (north of its parent) always cuts rooms off
		IDungeon d = generateBossNorth(spaceMap("  x\nxxx\n x \n x \nxxx\n"), 2, 1, true);

		assertReachableInKeyOrder(d, 2, false);
		assertNotNull(d.findGoal());
		Room boss = d.findBoss();
		assertEquals(boss.getCenter(), boss.getParent().getCenter().add(Direction.N));
	}

	@Test
	public void countDungeonStaysNorthOfTheEntranceRow() {
		CountConstraints c = new CountConstraints(25, 4, 0);
		LinearDungeonGenerator gen = generator(11, c);
		gen.generate();
		IDungeon d = gen.getDungeon();

		assertReachableInKeyOrder(d, 4, false);
		assertEquals(25, d.getRooms().size());
		for (Room r : d.getRooms()) {
			assertTrue(r.getCenter().y <= 0);
			assertEquals(r.id, c.getRoomId(r.getCenter()));
		}
		assertEquals(Vec2I.ZERO, d.findStart().getCenter());
	}

	@Test
	public void freeformRoomsAreRegionsWithCentresInside() {
		// 5x5 blocks of 4x4 cells, colour = block index; the middle of block 12 is a separate
		// region 25, so block 12 is a ring whose mean cell lies outside it.
		ColorMap map = new ColorMap();
		for (int y = 0; y < 20; ++y)
			for (int x = 0; x < 20; ++x) {
				boolean hole = x >= 9 && x <= 10 && y >= 9 && y <= 10;
				map.set(x, y, hole ? 25 : x / 4 + 5 * (y / 4));
			}
		FreeformConstraints c = new FreeformConstraints(map);
		c.setMaxKeys(3);
		LinearDungeonGenerator gen = generator(3, c);
		gen.setBossRoomLocked(false);
		gen.generate();
		IDungeon d = gen.getDungeon();

		assertReachableInKeyOrder(d, 3, true);
		assertEquals(26, d.getRooms().size());
		for (Room r : d.getRooms())
			assertEquals(Integer.valueOf(r.id), map.get(r.getCenter().x, r.getCenter().y));
		assertEquals(2, d.findBoss().getPrecond().getKeyLevel());
	}

	@Test(expected = GenerationFailureException.class)
	public void impossibleConstraintsFailAfterTheRetries() {
		SpaceMap map = new SpaceMap();
		map.set(new Vec2I(0, 0), true);
		map.set(new Vec2I(0, 1), true);
		SpaceConstraints c = new SpaceConstraints(map);
		c.setMaxKeys(2);
		LinearDungeonGenerator gen = generator(1, c);
		gen.setMaxRetries(3);
		gen.generate();
	}
}
