/*
 * Checks Rect2I built from x, y, width and height: right and bottom are exclusive, and rectangles
 * from inclusive extremes or a bounding box cover each cell given.
 */
package net.dorneto.gameutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class Rect2ITest {

	@Test
	public void rightAndBottomAreExclusive() {
		Rect2I r = new Rect2I(2, 3, 4, 5);
		assertEquals(6, r.right());
		assertEquals(8, r.bottom());
		// Here right = 2 + 4 = 6 and bottom = 3 + 5 = 8, so (5,7) is the last cell inside.
		assertTrue(r.contains(new Vec2I(2, 3)));
		assertTrue(r.contains(new Vec2I(5, 7)));
		assertFalse(r.contains(new Vec2I(6, 7)));
		assertFalse(r.contains(new Vec2I(5, 8)));
	}

	@Test
	public void inclusiveExtremesAndBoundingBoxCoverTheCells() {
		assertEquals(new Rect2I(4, 4, 1, 1),
				Rect2I.fromExtremesInclusive(new Vec2I(4, 4), new Vec2I(4, 4)));
		Rect2I box = Rect2I.boundingBox(new HashSet<Vec2I>(Arrays.asList(
				new Vec2I(3, -1), new Vec2I(0, 2), new Vec2I(1, 0))));
		// The points span x 0..3 and y -1..2, giving origin (0,-1) and a 4 by 4 size.
		assertEquals(new Rect2I(0, -1, 4, 4), box);
	}
}
