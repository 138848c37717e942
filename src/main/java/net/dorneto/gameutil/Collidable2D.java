package net.dorneto.gameutil;

import java.io.Serializable;
import java.util.List;

/**
 * A convex shape for separating-axis collision (see algorithms.Collision2D).
 */
public interface Collidable2D extends Serializable {
	/** The corners in order around the shape; empty means "no bounds". */
	List<Vec2D> vertices();

	/** Consecutive vertex pairs, closing the loop. */
	List<LineSegment> edges();

	Vec2D center();
}
