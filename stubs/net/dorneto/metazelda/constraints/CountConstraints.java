// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.constraints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.metazelda.Symbol;

/**
 * Grid dungeon of at most maxSpaces one-cell rooms, started at (0,0). Rooms take only the start
 * row and the cells north of it, so no room lies south of the entrance.
 */
public class CountConstraints implements IDungeonConstraints {

	protected int maxSpaces, maxKeys;
	/** Kept only: this replacement generates no switches. */
	protected int maxSwitches;
	private final Map<Vec2I,Integer> ids = new HashMap<Vec2I,Integer>();
	private final List<Vec2I> coords = new ArrayList<Vec2I>();

	public CountConstraints(int maxSpaces, int maxKeys, int maxSwitches) {
		this.maxSpaces = maxSpaces;
		this.maxKeys = maxKeys;
		this.maxSwitches = maxSwitches;
	}

	public void setMaxKeys(int maxKeys) {
		this.maxKeys = maxKeys;
	}

	public void setMaxSwitches(int maxSwitches) {
		this.maxSwitches = maxSwitches;
	}

	/** A small stable id for any cell, handed out on first query. */
	public int getRoomId(Vec2I pos) {
		Integer id = ids.get(pos);
		if (id == null) {
			id = coords.size();
			ids.put(pos, id);
			coords.add(pos);
		}
		return id;
	}

	/** Whether a room may take this cell. */
	protected boolean validRoomCoords(Vec2I c) {
		return c.y <= 0;
	}

	@Override
	public int getMaxRooms() {
		return maxSpaces;
	}

	@Override
	public int getMaxKeys() {
		return maxKeys;
	}

	@Override
	public Collection<Integer> initialRooms() {
		return Collections.singletonList(getRoomId(Vec2I.ZERO));
	}

	@Override
	public List<Pair<Double,Integer>> getAdjacentRooms(int id, int keyLevel) {
		List<Pair<Double,Integer>> result = new ArrayList<Pair<Double,Integer>>();
		for (Direction d : Direction.CARDINALS) {
			Vec2I next = coords.get(id).add(d);
			if (validRoomCoords(next))
				result.add(new Pair<Double,Integer>(1.0, getRoomId(next)));
		}
		return result;
	}

	@Override
	public Set<Vec2I> getCoords(int id) {
		return Collections.singleton(coords.get(id));
	}

	@Override
	public double edgeGraphifyProbability(int roomA, int roomB) {
		return 0.25;
	}

	@Override
	public boolean roomCanFitItem(int roomId, Symbol item) {
		return true;
	}
}
