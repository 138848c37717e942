package net.dorneto.gameutil.algorithms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;

/**
 * A* search over any graph. The client gives each node's neighbours and position; a step costs
 * edgeCost (by default the Euclidean distance between positions) and the estimate to the goal is
 * the Euclidean distance. Ties are broken by the order nodes were reached, so the result is the
 * same on every run.
 */
public class AStar<N> {

	public static interface IClient<N> {
		Collection<N> getNeighbors(N n);

		/** The node's position, used for costs and the estimate. */
		Vec2I getVec2I(N n);
	}

	private final IClient<N> client;
	private final N start, goal;

	public AStar(IClient<N> client, N start, N goal) {
		this.client = client;
		this.start = start;
		this.goal = goal;
	}

	/** The cost of the step from a to its neighbour b. */
	protected double edgeCost(N a, N b) {
		return client.getVec2I(a).distance(client.getVec2I(b));
	}

	private static class Entry<N> implements Comparable<Entry<N>> {
		final N node;
		final double f;
		final long seq;

		Entry(N node, double f, long seq) {
			this.node = node;
			this.f = f;
			this.seq = seq;
		}

		@Override
		public int compareTo(Entry<N> o) {
			int c = Double.compare(f, o.f);
			return c != 0 ? c : Long.compare(seq, o.seq);
		}
	}

	/**
	 * The cheapest path found, from the node after start up to and including goal: empty when
	 * start is goal, null when goal can't be reached.
	 */
	public List<N> solve() {
		Vec2I goalPos = client.getVec2I(goal);
		Map<N, Double> costTo = new HashMap<N, Double>();
		Map<N, N> cameFrom = new HashMap<N, N>();
		Set<N> closed = new HashSet<N>();
		PriorityQueue<Entry<N>> open = new PriorityQueue<Entry<N>>();
		long seq = 0;

		costTo.put(start, 0.0);
		open.add(new Entry<N>(start, client.getVec2I(start).distance(goalPos), seq++));
		while (!open.isEmpty()) {
			N n = open.poll().node;
			if (!closed.add(n))
				continue; // an outdated entry for a node already expanded
			if (n.equals(goal))
				return path(cameFrom, n);
			double g = costTo.get(n);
			for (N m : client.getNeighbors(n)) {
				if (closed.contains(m))
					continue;
				double gm = g + edgeCost(n, m);
				Double old = costTo.get(m);
				if (old == null || gm < old) {
					costTo.put(m, gm);
					cameFrom.put(m, n);
					open.add(new Entry<N>(m, gm + client.getVec2I(m).distance(goalPos), seq++));
				}
			}
		}
		return null;
	}

	private List<N> path(Map<N, N> cameFrom, N end) {
		List<N> path = new ArrayList<N>();
		for (N n = end; !n.equals(start); n = cameFrom.get(n))
			path.add(n);
		Collections.reverse(path);
		return path;
	}
}
