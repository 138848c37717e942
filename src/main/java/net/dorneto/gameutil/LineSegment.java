package net.dorneto.gameutil;

import java.io.Serializable;

/**
 * A directed segment from start to end.
 */
public class LineSegment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Vec2D start, end;

	public LineSegment(Vec2D start, Vec2D end) {
		this.start = start;
		this.end = end;
	}

	public Vec2D start() {
		return start;
	}

	public Vec2D end() {
		return end;
	}

	/** A unit vector perpendicular to the segment. */
	public Vec2D normal() {
		return end.subtract(start).normal().unit();
	}
}
