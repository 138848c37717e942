/*
 * Generates two-box puzzles with PuzzleGenerator and BoxLinesScoringMetric, then proves each one
 * solvable with solve, a breadth-first search over player position and box set. generate fixes the
 * seed, size, goal-attempt limit and a 60 s time limit, and the tests compare pictures of two runs
 * with equal arguments to check that the output repeats. picture draws boxes as '$' and any other
 * cell as the first letter of its tile.
 */
package net.dorneto.zosoko.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.zosoko.IPuzzle;

public class PuzzleGeneratorTest {

	/**
	 * Fewest player moves to get every box onto a goal, the player starting on the ring outside
	 * the puzzle and boxes kept on the puzzle's non-wall cells; -1 if unsolvable.
	 */
	static int solve(IPuzzle p) {
		// Goals and boxes are both TreeSets, so a state counts as solved only when the two sets
		// are equal: every goal holds a box and every box stands on a goal.
		Set<Vec2I> goals = new TreeSet<Vec2I>();
		for (int x = 0; x < p.getWidth(); x++)
			for (int y = 0; y < p.getHeight(); y++)
				if (p.getTile(x, y) == IPuzzle.Tile.GOAL)
					goals.add(new Vec2I(x, y));
		TreeSet<Vec2I> boxes0 = new TreeSet<Vec2I>(p.getBoxStartPositions());
		ArrayDeque<Object[]> queue = new ArrayDeque<Object[]>();
		Set<String> seen = new HashSet<String>();
		// Each state is {player, boxes, moves}; the player starts at (-1,-1), the corner of the
		// outside ring, with 0 moves.
		queue.add(new Object[] { new Vec2I(-1, -1), boxes0, 0 });
		while (!queue.isEmpty()) {
			Object[] s = queue.poll();
			Vec2I player = (Vec2I) s[0];
			@SuppressWarnings("unchecked")
			TreeSet<Vec2I> boxes = (TreeSet<Vec2I>) s[1];
			// TreeSet order makes equal box sets print alike, so this string identifies a state
			// and each state is expanded once.
			if (!seen.add(player + "" + boxes))
				continue;
			// States leave the FIFO queue in order of move count, so the first solved one polled
			// has the fewest moves.
			if (boxes.equals(goals))
				return (Integer) s[2];
			for (Direction d : Direction.CARDINALS) {
				Vec2I to = player.add(d);
				if (!walkable(p, to))
					continue;
				TreeSet<Vec2I> next = boxes;
				// Stepping onto a box pushes it one cell on; the push is refused if that cell is
				// off the puzzle, a wall or another box, so boxes never reach the ring.
				if (boxes.contains(to)) {
					Vec2I beyond = to.add(d);
					if (!inside(p, beyond) || p.getTile(beyond.x, beyond.y) == IPuzzle.Tile.WALL
							|| boxes.contains(beyond))
						continue;
					// A copy is made because the polled set is shared by the other successors of
					// this state.
					next = new TreeSet<Vec2I>(boxes);
					next.remove(to);
					next.add(beyond);
				}
				queue.add(new Object[] { to, next, (Integer) s[2] + 1 });
			}
		}
		return -1;
	}

	static boolean inside(IPuzzle p, Vec2I v) {
		return v.x >= 0 && v.y >= 0 && v.x < p.getWidth() && v.y < p.getHeight();
	}

	/** The puzzle and the one-cell ring around it. */
	static boolean walkable(IPuzzle p, Vec2I v) {
		if (inside(p, v))
			return p.getTile(v.x, v.y) != IPuzzle.Tile.WALL;
		// Off the puzzle only the one-cell ring is walkable, e.g. for a 6x3 puzzle x runs from -1
		// to 6 and y from -1 to 3.
		return v.x >= -1 && v.y >= -1 && v.x <= p.getWidth() && v.y <= p.getHeight();
	}

	static String picture(IPuzzle p) {
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < p.getHeight(); y++) {
			for (int x = 0; x < p.getWidth(); x++)
				sb.append(p.getBoxStartPositions().contains(new Vec2I(x, y)) ? '$'
						: p.getTile(x, y).name().charAt(0));
			sb.append('\n');
		}
		return sb.toString();
	}

	static IPuzzle generate(long seed, int w, int h, int goalAttempts) {
		PuzzleGenerator gen = new PuzzleGenerator(new Random(seed), w, h, 2, false);
		gen.setScoringMetric(new BoxLinesScoringMetric());
		gen.setGoalAttemptLimit(goalAttempts);
		gen.setTimeLimit(60000L);
		gen.generate();
		return gen.getPuzzle();
	}

	@Test
	public void generatedPuzzlesOfTheRoomSizesAreSolvable() {
		int[][] sizes = { { 6, 3 }, { 9, 3 }, { 6, 6 } };
		for (int[] size : sizes) {
			IPuzzle p = generate(7, size[0], size[1], 40);
			assertEquals(size[0], p.getWidth());
			assertEquals(size[1], p.getHeight());
			List<Vec2I> boxes = new ArrayList<Vec2I>(p.getBoxStartPositions());
			assertEquals(2, boxes.size());
			for (Vec2I b : boxes)
				assertEquals(IPuzzle.Tile.FLOOR, p.getTile(b.x, b.y));
			// Requiring more than 0 moves also rules out a puzzle that starts solved; the picture
			// is shown if the check fails.
			assertTrue(picture(p), solve(p) > 0);
			// The same seed gives the same puzzle.
			assertEquals(picture(p), picture(generate(7, size[0], size[1], 40)));
		}
	}

	@Test
	public void withNoAttemptsTheFallbackIsSolvable() {
		IPuzzle p = generate(1, 6, 3, 0);
		assertTrue(solve(p) > 0);
		assertEquals(2, p.getBoxStartPositions().size());
	}
}
