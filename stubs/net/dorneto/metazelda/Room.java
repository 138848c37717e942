// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;

/**
 * A node of the dungeon graph. A grid room is one cell; a freeform room is a region of cells,
 * whose centre is always one of its own cells.
 */
public class Room {

	public final int id;
	private final Vec2I center;
	private final Room parent;
	private Symbol item;
	private final Condition precond;
	private final List<Edge> edges = new ArrayList<Edge>();
	private double intensity;

	public Room(int id, Vec2I coords, Room parent, Symbol item, Condition precond) {
		this(id, Collections.singleton(coords), parent, item, precond);
	}

	public Room(int id, Set<Vec2I> cells, Room parent, Symbol item, Condition precond) {
		this.id = id;
		this.center = centerOf(cells);
		this.parent = parent;
		this.item = item;
		this.precond = precond;
	}

	/**
	 * The truncated mean of the cells when it is one of them, else the cell nearest to it (the
	 * first such cell in iteration order).
	 */
	private static Vec2I centerOf(Set<Vec2I> cells) {
		int xx = 0, yy = 0;
		for (Vec2I c : cells) {
			xx += c.x;
			yy += c.y;
		}
		Vec2I mean = new Vec2I(xx / cells.size(), yy / cells.size());
		if (cells.contains(mean))
			return mean;
		Vec2I best = null;
		double bestDist = Double.MAX_VALUE;
		for (Vec2I c : cells) {
			double d = c.distance(mean);
			if (d < bestDist) {
				bestDist = d;
				best = c;
			}
		}
		return best;
	}

	public Vec2I getCenter() {
		return center;
	}

	/** The room this one was grown from; null for the start and for hand-built rooms. */
	public Room getParent() {
		return parent;
	}

	public Symbol getItem() {
		return item;
	}

	public void setItem(Symbol item) {
		this.item = item;
	}

	public Condition getPrecond() {
		return precond;
	}

	public Collection<Edge> getEdges() {
		return edges;
	}

	/** The edge to the given room, or null if the two are not linked. */
	public Edge getEdge(int targetRoomId) {
		for (Edge e : edges) {
			if (e.getTargetRoomId() == targetRoomId)
				return e;
		}
		return null;
	}

	void addEdge(Edge e) {
		edges.add(e);
	}

	/** Difficulty from 0 (near the start) to 1 (the boss). */
	public double getIntensity() {
		return intensity;
	}

	public void setIntensity(double intensity) {
		this.intensity = intensity;
	}

	public boolean isStart() {
		return item != null && item.isStart();
	}

	public boolean isGoal() {
		return item != null && item.isGoal();
	}

	public boolean isBoss() {
		return item != null && item.isBoss();
	}
}
