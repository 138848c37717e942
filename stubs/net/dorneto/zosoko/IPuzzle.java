// Small working replacement, written from the game's callers, for the maker's unpublished
// box-pushing puzzle library (package net.dorneto.zosoko).
package net.dorneto.zosoko;

import java.util.Collection;

import net.dorneto.gameutil.Vec2I;

/**
 * A box-pushing puzzle of getWidth() x getHeight() cells. The player walks on the cells and on
 * a ring of floor all round the puzzle; boxes stay on the puzzle's FLOOR and GOAL cells. It is
 * solved when every box stands on a goal; there are as many goals as boxes.
 */
public interface IPuzzle {

	public enum Tile {
		FLOOR,
		/** Floor drawn differently; this replacement never produces it. */
		ALT_FLOOR,
		GOAL,
		WALL
	}

	int getWidth();

	int getHeight();

	Tile getTile(int x, int y);

	/** Puzzle-local cells, none on a goal. */
	Collection<Vec2I> getBoxStartPositions();
}
