package net.dorneto.gameutil;

import java.io.Serializable;

/**
 * Immutable integer 2D vector (tile coordinates; y grows downward). Every operation returns a
 * new vector. Ordered by x, then y.
 */
public final class Vec2I implements Serializable, Comparable<Vec2I> {
	private static final long serialVersionUID = 1L;

	public static final Vec2I ZERO = new Vec2I(0, 0);

	public final int x, y;

	public Vec2I(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Vec2I add(int dx, int dy) {
		return new Vec2I(x + dx, y + dy);
	}

	public Vec2I add(Vec2I v) {
		return add(v.x, v.y);
	}

	/** The neighbouring cell in direction d (this cell for O). */
	public Vec2I add(Direction d) {
		return add(d.x, d.y);
	}

	public Vec2I subtract(Vec2I v) {
		return new Vec2I(x - v.x, y - v.y);
	}

	public Vec2I piecewiseMultiply(Vec2I v) {
		return new Vec2I(x * v.x, y * v.y);
	}

	/** Euclidean distance, so diagonal neighbours are about 1.41 apart. */
	public double distance(Vec2I v) {
		return subtract(v).magnitude();
	}

	public double distanceTo(Vec2I v) {
		return distance(v);
	}

	public double magnitude() {
		return Math.sqrt((double) x * x + (double) y * y);
	}

	public boolean isZero() {
		return x == 0 && y == 0;
	}

	public Vec2D toVec2D() {
		return new Vec2D(x, y);
	}

	/** This vector scaled to length 1, as a Vec2D. ZERO gives Vec2D.ZERO. */
	public Vec2D unit() {
		return toVec2D().unit();
	}

	/** The cardinal direction nearest to the direction from this cell to other. */
	public Direction getDirectionTo(Vec2I other) {
		return other.subtract(this).nearestCardinalDirection();
	}

	/** See Vec2D.nearestCardinalDirection. */
	public Direction nearestCardinalDirection() {
		return toVec2D().nearestCardinalDirection();
	}

	@Override
	public int compareTo(Vec2I o) {
		if (x != o.x)
			return x < o.x ? -1 : 1;
		if (y != o.y)
			return y < o.y ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Vec2I))
			return false;
		Vec2I v = (Vec2I) o;
		return x == v.x && y == v.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
