// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.constraints;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;

/**
 * A colour (region id) per cell; a freeform dungeon makes one room per colour.
 */
public class ColorMap {

	private final Map<Vec2I,Integer> colors = new LinkedHashMap<Vec2I,Integer>();

	public void set(int x, int y, int color) {
		colors.put(new Vec2I(x, y), color);
	}

	/** The colour of the cell, or null. */
	public Integer get(int x, int y) {
		return colors.get(new Vec2I(x, y));
	}

	/** The coloured cells, in the order they were set. */
	public Set<Vec2I> positions() {
		return colors.keySet();
	}
}
