// Small working replacement, written from the game's callers, for the maker's unpublished
// box-pushing puzzle library (package net.dorneto.zosoko).
package net.dorneto.zosoko.generator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.logging.ILogger;
import net.dorneto.zosoko.IPuzzle;

/**
 * Makes a puzzle by reverse play: walls are scattered, the boxes start on their goals, and a
 * random walk pulls them away; where the walk stops is the start. Each candidate is then solved
 * breadth-first with the player starting on the ring round the puzzle, and the solvable one
 * that scores best is kept. Cells are numbered on the puzzle grown by the ring, index
 * (y+1)*(width+2) + x+1.
 */
public class PuzzleGenerator implements IPuzzleGenerator {

	/** Chance that a puzzle cell of a candidate is a wall. */
	private static final double WALL_CHANCE = 0.15;
	/** Steps of the reverse walk, per puzzle cell. */
	private static final int STEPS_PER_CELL = 8;
	/** Chance that a step that can pull a box does so. */
	private static final double PULL_CHANCE = 0.7;

	private final Random rand;
	private final int width, height, boxes;
	/** Width and height with the ring. */
	private final int ew, eh;

	private BoxLinesScoringMetric metric = new BoxLinesScoringMetric();
	private int goalAttemptLimit = 100;
	private long timeLimit = 1000;
	private ILogger logger;
	private Puzzle puzzle;

	/**
	 * The flag is taken for the callers; this replacement has no use for it. States are packed 8
	 * bits a cell into a long, so the puzzle with its ring holds at most 256 cells and 6 boxes.
	 */
	public PuzzleGenerator(Random rand, int width, int height, int boxes, boolean flag) {
		if ((width + 2) * (height + 2) > 256 || boxes > 6)
			throw new IllegalArgumentException("Puzzle too large: " + width + "x" + height
					+ " with " + boxes + " boxes");
		this.rand = rand;
		this.width = width;
		this.height = height;
		this.boxes = boxes;
		ew = width + 2;
		eh = height + 2;
	}

	public void setScoringMetric(BoxLinesScoringMetric metric) {
		this.metric = metric;
	}

	/** How many goal layouts are tried. */
	public void setGoalAttemptLimit(int limit) {
		goalAttemptLimit = limit;
	}

	/**
	 * No new attempt starts after this many milliseconds. Only while every attempt fits in the
	 * limit is the result fixed by the Random alone.
	 */
	public void setTimeLimit(long millis) {
		timeLimit = millis;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * If no attempt gives a solvable puzzle, a plain one is made: each box one push from its goal.
	 */
	@Override
	public void generate() {
		long startTime = System.currentTimeMillis();
		Puzzle best = null;
		int bestScore = -1;
		int attempt = 0;
		for (; attempt < goalAttemptLimit; attempt++) {
			if (System.currentTimeMillis() - startTime > timeLimit)
				break;
			boolean[] wall = new boolean[ew * eh];
			int[] goals = placeGoals(wall);
			if (goals == null)
				continue;
			int[] start = reversePlay(wall, goals);
			if (start == null)
				continue;
			List<int[]> pushes = solve(wall, goals, start);
			if (pushes == null)
				continue;
			int score = score(pushes);
			if (score > bestScore) {
				best = new Puzzle(wall, goals, start);
				bestScore = score;
			}
		}
		if (best == null)
			best = fallback();
		puzzle = best;
		if (logger != null)
			logger.log("Puzzle " + width + "x" + height + ": score " + bestScore + " after "
					+ attempt + " attempts, " + (System.currentTimeMillis() - startTime) + " ms");
	}

	@Override
	public IPuzzle getPuzzle() {
		return puzzle;
	}

	private int index(int x, int y) {
		return (y + 1) * ew + x + 1;
	}

	private boolean inPuzzle(int i) {
		int ex = i % ew, ey = i / ew;
		return ex >= 1 && ex <= width && ey >= 1 && ey <= height;
	}

	/** The next cell in direction d, or -1 off the ring. */
	private int move(int i, Direction d) {
		int ex = i % ew + d.x, ey = i / ew + d.y;
		if (ex < 0 || ey < 0 || ex >= ew || ey >= eh)
			return -1;
		return ey * ew + ex;
	}

	/** Scatters walls into wall and returns the sorted goal cells, or null if room is short. */
	private int[] placeGoals(boolean[] wall) {
		List<Integer> free = new ArrayList<Integer>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = index(x, y);
				if (rand.nextDouble() < WALL_CHANCE)
					wall[i] = true;
				else
					free.add(i);
			}
		}
		if (free.size() <= boxes)
			return null;
		int[] goals = new int[boxes];
		for (int b = 0; b < boxes; b++)
			goals[b] = free.remove(rand.nextInt(free.size()));
		Arrays.sort(goals);
		return goals;
	}

	/**
	 * Walks the player at random from a free cell, pulling boxes along: a step away from a box
	 * right behind the player drags the box onto the cell the player leaves, provided that cell
	 * is inside the puzzle. Returns the sorted box cells where the walk ends, or null if a box is
	 * left on a goal (the room would show it as plain floor).
	 */
	private int[] reversePlay(boolean[] wall, int[] goals) {
		boolean[] box = new boolean[ew * eh];
		for (int g : goals)
			box[g] = true;
		List<Integer> free = new ArrayList<Integer>();
		for (int i = 0; i < ew * eh; i++)
			if (!wall[i] && !box[i])
				free.add(i);
		int player = free.get(rand.nextInt(free.size()));
		int steps = STEPS_PER_CELL * width * height;
		for (int s = 0; s < steps; s++) {
			Direction d = Direction.CARDINALS[rand.nextInt(4)];
			int to = move(player, d);
			if (to < 0 || wall[to] || box[to])
				continue;
			int behind = move(player, d.opposite());
			if (behind >= 0 && box[behind] && inPuzzle(player)
					&& rand.nextDouble() < PULL_CHANCE) {
				box[behind] = false;
				box[player] = true;
			}
			player = to;
		}
		int[] start = new int[boxes];
		int n = 0;
		for (int i = 0; i < ew * eh; i++) {
			if (box[i]) {
				if (Arrays.binarySearch(goals, i) >= 0)
					return null;
				start[n++] = i;
			}
		}
		return start;
	}

	private static long key(int player, int[] boxCells) {
		long k = player;
		for (int b = 0; b < boxCells.length; b++)
			k |= (long) boxCells[b] << (8 * (b + 1));
		return k;
	}

	private int[] boxesOf(long key) {
		int[] b = new int[boxes];
		for (int i = 0; i < boxes; i++)
			b[i] = (int) (key >>> (8 * (i + 1))) & 0xFF;
		return b;
	}

	/**
	 * The cells the player reaches from player without crossing walls or boxes; the ring is
	 * walkable.
	 */
	private boolean[] reach(boolean[] wall, int[] boxCells, int player) {
		boolean[] seen = new boolean[ew * eh];
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		seen[player] = true;
		queue.add(player);
		while (!queue.isEmpty()) {
			int i = queue.poll();
			for (Direction d : Direction.CARDINALS) {
				int n = move(i, d);
				if (n >= 0 && !seen[n] && !wall[n] && Arrays.binarySearch(boxCells, n) < 0) {
					seen[n] = true;
					queue.add(n);
				}
			}
		}
		return seen;
	}

	/** The lowest cell the player reaches stands for all of them. */
	private static int lowest(boolean[] seen) {
		int i = 0;
		while (!seen[i])
			i++;
		return i;
	}

	/**
	 * Breadth-first search over pushes, a state being the boxes and the area the player can walk
	 * in, from the ring's top-left corner. Boxes only move onto free puzzle cells. Returns the
	 * pushes of a solution with the fewest pushes as {cell the box left, direction index}, or
	 * null if there is none.
	 */
	private List<int[]> solve(boolean[] wall, int[] goals, int[] start) {
		// state -> {previous state, cell the box left, direction index}
		Map<Long, long[]> parent = new HashMap<Long, long[]>();
		ArrayDeque<Long> queue = new ArrayDeque<Long>();
		long first = key(lowest(reach(wall, start, 0)), start);
		parent.put(first, null);
		queue.add(first);
		while (!queue.isEmpty()) {
			long k = queue.poll();
			int[] b = boxesOf(k);
			if (Arrays.equals(b, goals))
				return pushesTo(k, parent);
			boolean[] seen = reach(wall, b, (int) (k & 0xFF));
			for (int bi = 0; bi < b.length; bi++) {
				for (int dir = 0; dir < 4; dir++) {
					Direction d = Direction.CARDINALS[dir];
					int behind = move(b[bi], d.opposite()), beyond = move(b[bi], d);
					if (behind < 0 || !seen[behind] || beyond < 0 || !inPuzzle(beyond)
							|| wall[beyond] || Arrays.binarySearch(b, beyond) >= 0)
						continue;
					int[] nb = b.clone();
					nb[bi] = beyond;
					Arrays.sort(nb);
					long nk = key(lowest(reach(wall, nb, b[bi])), nb);
					if (!parent.containsKey(nk)) {
						parent.put(nk, new long[] { k, b[bi], dir });
						queue.add(nk);
					}
				}
			}
		}
		return null;
	}

	private static List<int[]> pushesTo(long k, Map<Long, long[]> parent) {
		List<int[]> pushes = new ArrayList<int[]>();
		for (long[] step = parent.get(k); step != null; step = parent.get(step[0]))
			pushes.add(new int[] { (int) step[1], (int) step[2] });
		Collections.reverse(pushes);
		return pushes;
	}

	private int score(List<int[]> pushes) {
		List<Vec2I> from = new ArrayList<Vec2I>();
		List<Direction> dirs = new ArrayList<Direction>();
		for (int[] push : pushes) {
			from.add(new Vec2I(push[0] % ew - 1, push[0] / ew - 1));
			dirs.add(Direction.CARDINALS[push[1]]);
		}
		return metric.score(from, dirs);
	}

	/**
	 * No walls; box b stands in row b (wrapping into further column groups) with its goal just
	 * east of it, to be pushed in from the west.
	 */
	private Puzzle fallback() {
		boolean[] wall = new boolean[ew * eh];
		int[] goals = new int[boxes];
		int[] start = new int[boxes];
		for (int b = 0; b < boxes; b++) {
			int x = 1 + 3 * (b / height), y = b % height;
			start[b] = index(x, y);
			goals[b] = index(x + 1, y);
		}
		return new Puzzle(wall, goals, start);
	}

	private class Puzzle implements IPuzzle {
		private final Tile[][] tiles;
		private final List<Vec2I> boxStarts;

		Puzzle(boolean[] wall, int[] goals, int[] start) {
			tiles = new Tile[width][height];
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++)
					tiles[x][y] = wall[index(x, y)] ? Tile.WALL : Tile.FLOOR;
			for (int g : goals)
				tiles[g % ew - 1][g / ew - 1] = Tile.GOAL;
			boxStarts = new ArrayList<Vec2I>();
			for (int s : start)
				boxStarts.add(new Vec2I(s % ew - 1, s / ew - 1));
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public Tile getTile(int x, int y) {
			return tiles[x][y];
		}

		@Override
		public Collection<Vec2I> getBoxStartPositions() {
			return Collections.unmodifiableList(boxStarts);
		}
	}
}
