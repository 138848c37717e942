package net.dorneto.gameutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves and scales shapes, keeping rectangles as Rect2D.
 */
public class CollidableUtil {

	/** The shape moved by offset (local bounds to world position). */
	public static Collidable2D translate(Collidable2D c, Vec2D offset) {
		if (c instanceof Rect2D)
			return ((Rect2D) c).translate(offset);
		List<Vec2D> vs = new ArrayList<Vec2D>();
		for (Vec2D v : c.vertices())
			vs.add(v.add(offset));
		return new Poly2D(vs);
	}

	/** The shape scaled by s about the origin. */
	public static Collidable2D scale(Collidable2D c, double s) {
		if (c instanceof Rect2D)
			return ((Rect2D) c).scale(s);
		List<Vec2D> vs = new ArrayList<Vec2D>();
		for (Vec2D v : c.vertices())
			vs.add(v.multiply(s));
		return new Poly2D(vs);
	}
}
