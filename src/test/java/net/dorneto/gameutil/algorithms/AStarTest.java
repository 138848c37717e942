/*
 * Checks AStar on small character grids, where each string is one row indexed by y and '#' blocks.
 * solve returns the path without the start and with the goal, or null when the goal cannot be
 * reached.
 */
package net.dorneto.gameutil.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;

public class AStarTest {

	/** A 4-connected grid; '#' is a wall. */
	private static AStar.IClient<Vec2I> grid(final String... rows) {
		return new AStar.IClient<Vec2I>() {
			@Override
			public Collection<Vec2I> getNeighbors(Vec2I n) {
				List<Vec2I> out = new ArrayList<Vec2I>();
				for (Direction d : Direction.CARDINALS) {
					Vec2I p = n.add(d);
					// Bounds are checked against each row's own length; positions outside the grid
					// and walls are not neighbours.
					if (p.y >= 0 && p.y < rows.length && p.x >= 0 && p.x < rows[p.y].length()
							&& rows[p.y].charAt(p.x) != '#')
						out.add(p);
				}
				return out;
			}

			@Override
			public Vec2I getVec2I(Vec2I n) {
				// Nodes are positions already, so each maps to itself.
				return n;
			}
		};
	}

	@Test
	public void pathGoesAroundWallExcludingStartIncludingGoal() {
		AStar.IClient<Vec2I> client = grid(
				"..#",
				"..#",
				"...");
		List<Vec2I> path = new AStar<Vec2I>(client, new Vec2I(1, 0), new Vec2I(2, 2)).solve();
		// The wall at x = 2 in rows 0 and 1 forces the path down to row 2 before it steps east;
		// this 3-step path is the only shortest one, so the result does not depend on
		// tie-breaking.
		assertEquals(Arrays.asList(new Vec2I(1, 1), new Vec2I(1, 2), new Vec2I(2, 2)), path);
	}

	@Test
	public void unreachableGoalGivesNull() {
		AStar.IClient<Vec2I> client = grid(
				".#.",
				".#.");
		// Column x = 1 is a wall in both rows, cutting the left column off from the right.
		assertNull(new AStar<Vec2I>(client, new Vec2I(0, 0), new Vec2I(2, 1)).solve());
	}
}
