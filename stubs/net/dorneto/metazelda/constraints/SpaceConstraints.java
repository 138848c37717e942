// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.constraints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;

/**
 * Grid dungeon on the cells of a space map, all of them unless the boss and goal cut some off.
 * The start takes a cell with no space south of it (the entrance side).
 */
public class SpaceConstraints extends CountConstraints {

	private final SpaceMap map;

	public SpaceConstraints(SpaceMap map) {
		super(map.positions().size(), 0, 0);
		this.map = map;
		for (Vec2I c : map.positions())
			getRoomId(c);
	}

	@Override
	protected boolean validRoomCoords(Vec2I c) {
		return map.get(c);
	}

	@Override
	public Collection<Integer> initialRooms() {
		List<Integer> result = new ArrayList<Integer>();
		for (Vec2I c : map.positions()) {
			if (!map.get(c.add(Direction.S)))
				result.add(getRoomId(c));
		}
		return result;
	}
}
