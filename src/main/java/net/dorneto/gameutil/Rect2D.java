package net.dorneto.gameutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Immutable double rectangle: top-left (x,y), width w, height h, with exclusive right and bottom
 * edges as in Rect2I.
 */
public final class Rect2D implements Collidable2D, Serializable {
	private static final long serialVersionUID = 1L;

	public final double x, y, w, h;

	public Rect2D(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** The axis-aligned box around the shape's vertices. */
	public static Rect2D boundBox(Collidable2D c) {
		return boundBox(c.vertices());
	}

	/** The axis-aligned box around the points; no points give (0,0,0,0). */
	public static Rect2D boundBox(List<Vec2D> points) {
		if (points.isEmpty())
			return new Rect2D(0, 0, 0, 0);
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (Vec2D p : points) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		return new Rect2D(minX, minY, maxX - minX, maxY - minY);
	}

	/** The box around all vertices of all the shapes. */
	public static Rect2D boundBoxShapes(List<? extends Collidable2D> shapes) {
		List<Vec2D> points = new ArrayList<Vec2D>();
		for (Collidable2D c : shapes)
			points.addAll(c.vertices());
		return boundBox(points);
	}

	public double left() {
		return x;
	}

	public double top() {
		return y;
	}

	public double right() {
		return x + w;
	}

	public double bottom() {
		return y + h;
	}

	public Vec2D topLeft() {
		return new Vec2D(x, y);
	}

	public Vec2D topRight() {
		return new Vec2D(right(), y);
	}

	public Vec2D bottomRight() {
		return new Vec2D(right(), bottom());
	}

	public Vec2D bottomLeft() {
		return new Vec2D(x, bottom());
	}

	@Override
	public Vec2D center() {
		return new Vec2D(x + w / 2, y + h / 2);
	}

	public Rect2D translate(double dx, double dy) {
		return new Rect2D(x + dx, y + dy, w, h);
	}

	public Rect2D translate(Vec2D d) {
		return translate(d.x, d.y);
	}

	/** Scales about the origin, position included. */
	public Rect2D scale(double s) {
		return new Rect2D(x * s, y * s, w * s, h * s);
	}

	/** The smallest integer rectangle covering this one (partly covered cells count). */
	public Rect2I integral() {
		int l = (int) Math.floor(x), t = (int) Math.floor(y);
		return new Rect2I(l, t, (int) Math.ceil(right()) - l, (int) Math.ceil(bottom()) - t);
	}

	public boolean contains(Vec2D p) {
		return contains(p.x, p.y);
	}

	public boolean contains(double px, double py) {
		return px >= x && px < right() && py >= y && py < bottom();
	}

	/** Clockwise on screen from the top-left. */
	@Override
	public List<Vec2D> vertices() {
		return Arrays.asList(topLeft(), topRight(), bottomRight(), bottomLeft());
	}

	@Override
	public List<LineSegment> edges() {
		return Poly2D.edgesOf(vertices());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Rect2D))
			return false;
		Rect2D r = (Rect2D) o;
		return Double.compare(x, r.x) == 0 && Double.compare(y, r.y) == 0
				&& Double.compare(w, r.w) == 0 && Double.compare(h, r.h) == 0;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new double[] { x, y, w, h });
	}

	@Override
	public String toString() {
		return "Rect2D(" + x + "," + y + "," + w + "," + h + ")";
	}
}
