// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.constraints;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;

/**
 * The grid cells a dungeon may use.
 */
public class SpaceMap {

	private final Set<Vec2I> spaces = new LinkedHashSet<Vec2I>();

	public void set(Vec2I pos, boolean inSpace) {
		if (inSpace)
			spaces.add(pos);
		else
			spaces.remove(pos);
	}

	public boolean get(Vec2I pos) {
		return spaces.contains(pos);
	}

	/** The cells set, in the order they were set. */
	public Set<Vec2I> positions() {
		return spaces;
	}
}
