package net.dorneto.inceptus.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.algorithms.AStar;
import net.dorneto.inceptus.model.ITileable;

/**
 * A* over the tiles of an ITileable. A path steps to the four cardinal neighbours, and with
 * diagonals also to a diagonal neighbour when both tiles it cuts past are free. Tiles outside the
 * tileable are never entered, except the goal itself, so a goal just past the edge is reached
 * from the tile beside it. alwaysAvoid tiles are never entered. Entering a weaklyAvoid tile is a
 * "hop": allowed, but it costs the hop penalty on top of the step.
 */
public class AStarHop extends AStar<Vec2I> {

	/**
	 * A hop costs as much as ten plain steps unless setHopPenalty says otherwise.
	 */
	public static final double DEFAULT_HOP_PENALTY = 10;

	/**
	 * The client has to exist before super() runs, so it is linked back to its search just after.
	 */
	private static class Client implements AStar.IClient<Vec2I> {
		private AStarHop search;

		@Override
		public Collection<Vec2I> getNeighbors(Vec2I n) {
			return search.neighbors(n);
		}

		@Override
		public Vec2I getVec2I(Vec2I n) {
			return n;
		}
	}

	protected final ITileable map;
	private final Vec2I goal;
	private final boolean diagonals;
	private double hopPenalty = DEFAULT_HOP_PENALTY;

	public AStarHop(ITileable map, Vec2I start, Vec2I goal) {
		this(map, start, goal, false);
	}

	public AStarHop(ITileable map, Vec2I start, Vec2I goal, boolean diagonals) {
		this(map, start, goal, diagonals, new Client());
	}

	private AStarHop(ITileable map, Vec2I start, Vec2I goal, boolean diagonals, Client client) {
		super(client, start, goal);
		client.search = this;
		this.map = map;
		this.goal = goal;
		this.diagonals = diagonals;
	}

	public void setHopPenalty(double hopPenalty) {
		this.hopPenalty = hopPenalty;
	}

	/**
	 * Tiles the path must never enter. None by default.
	 */
	protected boolean alwaysAvoid(Vec2I p) {
		return false;
	}

	/**
	 * Tiles the path enters only at the hop penalty. By default the tiles of the tileable that
	 * can't be walked on.
	 */
	protected boolean weaklyAvoid(Vec2I p) {
		return inBounds(p) && !map.getBlock(p.x, p.y).isWalkable();
	}

	@Override
	protected double edgeCost(Vec2I a, Vec2I b) {
		double cost = super.edgeCost(a, b);
		if (weaklyAvoid(b))
			cost += hopPenalty;
		return cost;
	}

	private boolean inBounds(Vec2I p) {
		return p.x >= 0 && p.y >= 0 && p.x < map.getWidth() && p.y < map.getHeight();
	}

	private boolean enterable(Vec2I p) {
		return (inBounds(p) || p.equals(goal)) && !alwaysAvoid(p);
	}

	private List<Vec2I> neighbors(Vec2I n) {
		List<Vec2I> out = new ArrayList<Vec2I>(8);
		for (Direction d : Direction.CARDINALS) {
			Vec2I p = n.add(d);
			if (enterable(p))
				out.add(p);
		}
		if (diagonals) {
			for (Direction d : Direction.CARDINALS) {
				// d and the next direction clockwise span one diagonal: N+E, E+S, S+W, W+N.
				Direction e = d.nextClockwise();
				Vec2I side1 = n.add(d), side2 = n.add(e);
				Vec2I p = side1.add(e);
				// No cutting corners: both tiles beside the diagonal step must be free.
				if (enterable(p) && enterable(side1) && enterable(side2)
						&& !weaklyAvoid(side1) && !weaklyAvoid(side2))
					out.add(p);
			}
		}
		return out;
	}
}
