package net.dorneto.gameutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A polygon given by its vertices in order. The empty polygon has no vertices and no edges.
 */
public class Poly2D implements Collidable2D, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Vec2D> vertices;

	public Poly2D() {
		this(Collections.<Vec2D>emptyList());
	}

	public Poly2D(List<Vec2D> vertices) {
		this.vertices = new ArrayList<Vec2D>(vertices);
	}

	@Override
	public List<Vec2D> vertices() {
		return Collections.unmodifiableList(vertices);
	}

	@Override
	public List<LineSegment> edges() {
		return edgesOf(vertices);
	}

	/** The mean of the vertices; ZERO for the empty polygon. */
	@Override
	public Vec2D center() {
		if (vertices.isEmpty())
			return Vec2D.ZERO;
		double sx = 0, sy = 0;
		for (Vec2D v : vertices) {
			sx += v.x;
			sy += v.y;
		}
		return new Vec2D(sx / vertices.size(), sy / vertices.size());
	}

	/** Edges between consecutive points, the last joined back to the first. */
	static List<LineSegment> edgesOf(List<Vec2D> points) {
		List<LineSegment> edges = new ArrayList<LineSegment>();
		if (points.size() < 2)
			return edges;
		for (int i = 0; i < points.size(); i++) {
			edges.add(new LineSegment(points.get(i), points.get((i + 1) % points.size())));
		}
		return edges;
	}
}
