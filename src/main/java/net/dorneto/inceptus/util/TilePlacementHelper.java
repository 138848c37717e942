/*
 * Checks a Scene cell p before a tile goes there. The untouching test scans the eight surrounding
 * cells twice, once keeping never-passable blocks and once non-floor blocks, and is true if either
 * pass has a kept cell with no kept cell beside it. The floor test checks only the four cardinal
 * neighbours.
 */
package net.dorneto.inceptus.util;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public class TilePlacementHelper {
	
	public static boolean hasUntouchingNeighbors(Scene s, Vec2I p) {
		return hasUntouchingNeighbors_inner(s, p, true)
			|| hasUntouchingNeighbors_inner(s, p, false);
	}
	
	private static boolean hasUntouchingNeighbors_inner(
			Scene s, Vec2I p, boolean passable) {
		/* An "untouching neighbor" is one that does not have any adjacent
		 * neighbors (including diagonally).
		 * Essentially, anything existing that would be enclosed by placing
		 * this tile is untouching. */
		
		Vec2ISet neighbors = new Vec2ISet();
		for (int dx = -1; dx < 2; dx++) {
			for (int dy = -1; dy < 2; dy++) {
				if (dx == 0 && dy == 0) continue;
				Vec2I np = p.add(dx, dy);
				Block b = s.getBlockBounded(np.x, np.y);
				if (passable ? b.isNeverPassable() : !b.isFloor())
					neighbors.add(np);
			}
		}
		
		// Each round drops the cell it checked, so a lone kept cell gives false. Kept cells at
		// (-1,-1) and (1,1) from p lie at least 2 apart, beyond 1.5, so the first one checked has
		// no partner and the result is true.
		while (neighbors.size() > 1) {
			Vec2I n = neighbors.first();
			Vec2I touches = null;
			for (Vec2I m : neighbors) {
				if (m != n && n.distance(m) < 1.5) {
					touches = m;
					break;
				}
			}
			if (touches == null)
				return true;
			else
				neighbors.remove(n);
		}
		return false;
	}
	
	public static boolean hasNeighboringFloor(Scene s, Vec2I p) {
		for (Direction d : Direction.CARDINALS) {
			if (s.getBlockBounded(p.add(d)).isFloor())
				return true;
		}
		return false;
	}

}
