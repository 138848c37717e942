package net.dorneto.gameutil;

import java.io.Serializable;

/**
 * Immutable double 2D vector (positions in tiles; y grows downward). Every operation returns a
 * new vector.
 */
public final class Vec2D implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final Vec2D ZERO = new Vec2D(0, 0);

	public final double x, y;

	public Vec2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vec2D(Vec2I v) {
		this(v.x, v.y);
	}

	public Vec2D add(Vec2D v) {
		return new Vec2D(x + v.x, y + v.y);
	}

	public Vec2D add(double dx, double dy) {
		return new Vec2D(x + dx, y + dy);
	}

	public Vec2D add(Direction d) {
		return add(d.x, d.y);
	}

	public Vec2D subtract(Vec2D v) {
		return new Vec2D(x - v.x, y - v.y);
	}

	public Vec2D multiply(double s) {
		return new Vec2D(x * s, y * s);
	}

	public Vec2D piecewiseMultiply(Vec2D v) {
		return new Vec2D(x * v.x, y * v.y);
	}

	public Vec2D piecewiseDivide(Vec2D v) {
		return new Vec2D(x / v.x, y / v.y);
	}

	/** The cell containing this position (rounds toward negative infinity). */
	public Vec2I floor() {
		return new Vec2I((int) Math.floor(x), (int) Math.floor(y));
	}

	public Vec2I ceil() {
		return new Vec2I((int) Math.ceil(x), (int) Math.ceil(y));
	}

	public Vec2I round() {
		return new Vec2I((int) Math.round(x), (int) Math.round(y));
	}

	public double magnitude() {
		return Math.sqrt(x * x + y * y);
	}

	public double dot(Vec2D v) {
		return x * v.x + y * v.y;
	}

	public double distanceTo(Vec2D v) {
		return Math.sqrt(squareDistanceTo(v));
	}

	public double squareDistanceTo(Vec2D v) {
		double dx = x - v.x, dy = y - v.y;
		return dx * dx + dy * dy;
	}

	/** This vector scaled to length 1. ZERO stays ZERO. */
	public Vec2D unit() {
		double m = magnitude();
		if (m == 0)
			return ZERO;
		return new Vec2D(x / m, y / m);
	}

	/** A perpendicular of the same length (this turned a quarter; not normalised). */
	public Vec2D normal() {
		return new Vec2D(-y, x);
	}

	/** Signed angle in radians, in (-PI, PI], that turns this vector onto v. */
	public double angleTo(Vec2D v) {
		return Math.atan2(x * v.y - y * v.x, dot(v));
	}

	/**
	 * The cardinal direction along the dominant axis: E/W when |x| > |y|, otherwise N/S
	 * (negative y is N). ZERO gives O.
	 */
	public Direction nearestCardinalDirection() {
		if (x == 0 && y == 0)
			return Direction.O;
		if (Math.abs(x) > Math.abs(y))
			return x > 0 ? Direction.E : Direction.W;
		return y > 0 ? Direction.S : Direction.N;
	}

	/** Exactly (0,0). */
	public boolean isZero() {
		return x == 0 && y == 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Vec2D))
			return false;
		Vec2D v = (Vec2D) o;
		return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0;
	}

	/** Never negative: callers take hashCode() % n as an index. */
	@Override
	public int hashCode() {
		return (31 * Double.hashCode(x) + Double.hashCode(y)) & Integer.MAX_VALUE;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
