package net.dorneto.inceptus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.ITileable;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.json.JSON;

/**
 * AStarHop on small maps: '.' is walkable floor, '#' a wall.
 */
public class AStarHopTest {

	private static final BlockProperties FLOOR =
		new BlockProperties("floor", JSON.object("passable", true, "script", "none"));
	private static final BlockProperties WALL =
		new BlockProperties("wall", JSON.object("passable", false, "script", "none"));

	private static ITileable map(final String... rows) {
		return new ITileable() {
			@Override public int getWidth() { return rows[0].length(); }
			@Override public int getHeight() { return rows.length; }
			@Override public Block getBlock(int x, int y) {
				return new Block("b", 0, rows[y].charAt(x) == '#' ? WALL : FLOOR);
			}
		};
	}

	private static Vec2I v(int x, int y) {
		return new Vec2I(x, y);
	}

	// A wall column with a gap at the bottom; five rows, so the detour is 10 steps.
	private static final String[] GAP_AT_BOTTOM = { ".#.", ".#.", ".#.", ".#.", "..." };

	@Test
	public void routesAroundAWall() {
		List<Vec2I> path = new AStarHop(map(".#.", ".#.", "..."), v(0, 0), v(2, 0)).solve();
		assertEquals(Arrays.asList(v(0, 1), v(0, 2), v(1, 2), v(2, 2), v(2, 1), v(2, 0)), path);
	}

	@Test
	public void hopPenaltyDecidesBetweenDetourAndHop() {
		// default penalty 10: crossing the wall (2 + 10) costs more than the detour (10)
		assertEquals(10, new AStarHop(map(GAP_AT_BOTTOM), v(0, 0), v(2, 0)).solve().size());

		AStarHop cheapHops = new AStarHop(map(GAP_AT_BOTTOM), v(0, 0), v(2, 0));
		cheapHops.setHopPenalty(1);
		assertEquals(Arrays.asList(v(1, 0), v(2, 0)), cheapHops.solve());
	}

	@Test
	public void alwaysAvoidedTilesAreNeverEntered() {
		List<Vec2I> path = new AStarHop(map(".#.", ".#.", ".#."), v(0, 0), v(2, 0)) {
			@Override
			protected boolean alwaysAvoid(Vec2I p) {
				return p.x == 1;
			}
		}.solve();
		assertNull(path);
	}

	@Test
	public void goalJustPastTheEdgeIsReached() {
		// TMXRoomStyle asks for door cells one tile outside its cut-down map.
		assertEquals(Arrays.asList(v(0, 0), v(-1, 0)),
				new AStarHop(map("..", ".."), v(1, 0), v(-1, 0), false).solve());
	}
}
