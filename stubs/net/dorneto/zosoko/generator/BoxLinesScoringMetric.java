// Small working replacement, written from the game's callers, for the maker's unpublished
// box-pushing puzzle library (package net.dorneto.zosoko).
package net.dorneto.zosoko.generator;

import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;

/**
 * Scores a solution by its box lines: runs of pushes that move the same box on in the same
 * direction. More lines means more turns and box swaps, so a higher score is a better puzzle.
 */
public class BoxLinesScoringMetric {

	/**
	 * pushedFrom.get(i) is the cell of the box before push i, dirs.get(i) its direction.
	 */
	public int score(List<Vec2I> pushedFrom, List<Direction> dirs) {
		int lines = 0;
		Vec2I lastTo = null;
		Direction lastDir = null;
		for (int i = 0; i < pushedFrom.size(); i++) {
			Direction d = dirs.get(i);
			if (d != lastDir || !pushedFrom.get(i).equals(lastTo))
				lines++;
			lastTo = pushedFrom.get(i).add(d);
			lastDir = d;
		}
		return lines;
	}
}
