package net.dorneto.gameutil;

import java.io.Serializable;
import java.util.Set;

/**
 * Immutable integer rectangle: top-left (x,y), width w, height h. The right and bottom edges are
 * exclusive, so a point p is inside when x <= p.x < x+w and y <= p.y < y+h.
 */
public final class Rect2I implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int x, y, w, h;

	public Rect2I(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** From the top-left corner and the exclusive bottom-right corner. */
	public static Rect2I fromExtremes(Vec2I min, Vec2I maxExclusive) {
		return new Rect2I(min.x, min.y, maxExclusive.x - min.x, maxExclusive.y - min.y);
	}

	/** From the top-left cell and the bottom-right cell, both inside: (p,p) is 1x1. */
	public static Rect2I fromExtremesInclusive(Vec2I min, Vec2I maxInclusive) {
		return new Rect2I(min.x, min.y, maxInclusive.x - min.x + 1, maxInclusive.y - min.y + 1);
	}

	/** The smallest rectangle containing every cell; an empty set gives (0,0,0,0). */
	public static Rect2I boundingBox(Set<Vec2I> cells) {
		if (cells.isEmpty())
			return new Rect2I(0, 0, 0, 0);
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Vec2I p : cells) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		return fromExtremesInclusive(new Vec2I(minX, minY), new Vec2I(maxX, maxY));
	}

	public int left() {
		return x;
	}

	public int top() {
		return y;
	}

	/** Exclusive. */
	public int right() {
		return x + w;
	}

	/** Exclusive. */
	public int bottom() {
		return y + h;
	}

	public int width() {
		return w;
	}

	public int height() {
		return h;
	}

	public Vec2I size() {
		return new Vec2I(w, h);
	}

	public Vec2I min() {
		return topLeft();
	}

	public Vec2I topLeft() {
		return new Vec2I(x, y);
	}

	public Vec2I topRight() {
		return new Vec2I(right(), y);
	}

	public Vec2I bottomLeft() {
		return new Vec2I(x, bottom());
	}

	public Vec2I bottomRight() {
		return new Vec2I(right(), bottom());
	}

	public Vec2D center() {
		return new Vec2D(x + w / 2.0, y + h / 2.0);
	}

	public Vec2D midPoint() {
		return center();
	}

	/** Moves every side outward by dx (left/right) and dy (top/bottom); negative shrinks. */
	public Rect2I grow(int dx, int dy) {
		return new Rect2I(x - dx, y - dy, w + 2 * dx, h + 2 * dy);
	}

	public Rect2I translate(int dx, int dy) {
		return new Rect2I(x + dx, y + dy, w, h);
	}

	/** The bounding box of both rectangles. */
	public Rect2I union(Rect2I r) {
		int l = Math.min(x, r.x), t = Math.min(y, r.y);
		return new Rect2I(l, t, Math.max(right(), r.right()) - l, Math.max(bottom(), r.bottom()) - t);
	}

	public boolean contains(Vec2I p) {
		return p.x >= x && p.x < right() && p.y >= y && p.y < bottom();
	}

	public Rect2D toRect2D() {
		return new Rect2D(x, y, w, h);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Rect2I))
			return false;
		Rect2I r = (Rect2I) o;
		return x == r.x && y == r.y && w == r.w && h == r.h;
	}

	@Override
	public int hashCode() {
		return ((31 * x + y) * 31 + w) * 31 + h;
	}

	@Override
	public String toString() {
		return "Rect2I(" + x + "," + y + "," + w + "," + h + ")";
	}
}
