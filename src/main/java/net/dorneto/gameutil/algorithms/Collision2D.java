package net.dorneto.gameutil.algorithms;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.LineSegment;
import net.dorneto.gameutil.Vec2D;

/**
 * Separating-axis test. collide returns the smallest push that moves c1 out of c2, or null as soon
 * as one edge normal separates them.
 */
public class Collision2D {
    public static Vec2D collide(Collidable2D c1, Collidable2D c2) {
        Vec2D collision = null;
        double c1d = Double.MAX_VALUE;

        List<LineSegment> edges = new ArrayList<LineSegment>();
        edges.addAll(c1.edges());
        edges.addAll(c2.edges());

        // Normals of both shapes' edges are tried. The axis with the smallest overlap sets the
        // direction and length of the result.
        for (LineSegment edge : edges) {
            Vec2D normal = edge.normal();
            Vec2D c1Scalar = project(normal, c1);
            Vec2D c2Scalar = project(normal, c2);

            Double disp = optOverlap(c1Scalar, c2Scalar);
            if (disp == null) {
                return null; // no collision on this axis
            }

            if (disp < c1d) {
                c1d = disp;
                collision = normal;
            }
        }
        // Requires at least one edge across both shapes. With none, collision stays null.
        assert collision != null;

        Vec2D result = collision.multiply(c1d);
        Vec2D c1CenterToC2Center = c2.center().subtract(c1.center());

        if (result.dot(c1CenterToC2Center) > 0.0) {
            // make collision vector point away from c2
            result = result.multiply(-1);
        }

        return result;
    }

    /**
     * Given two scalar intervals (x is the minimum, y the maximum), return the
     * positive amount by which they overlap, or null if they don't intersect.
     */
    private static Double optOverlap(Vec2D ai, Vec2D bi) {
        // Example: a=[0,5] and b=[3,8] give 5-3=2, and swapped they also give 2. Touching ends
        // (a.y == b.x) return null, so touching is not a collision.
        if (ai.x < bi.x) {
            if (ai.y > bi.x) {
                return ai.y - bi.x;
            }
        } else if (ai.x < bi.y) {
            return bi.y - ai.x;
        }
        return null;
    }

    /**
     * Project a polygon onto an axis, returning a scalar interval.
     *
     * x component is the minimum scalar value; y is the max.
     */
    private static Vec2D project(Vec2D axis, Collidable2D c) {
        double min = Double.MAX_VALUE;
        // -MAX_VALUE, not Double.MIN_VALUE (which is positive), so that all-negative projections
        // still raise max.
        double max = -Double.MAX_VALUE;
        for (Vec2D v : c.vertices()) {
            double scalar = v.dot(axis);
            if (scalar < min) min = scalar;
            if (scalar > max) max = scalar;
        }
        return new Vec2D(min, max);
    }
}
