// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.constraints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.metazelda.Symbol;

/**
 * One room per colour of a colour map (room id = colour); rooms are adjacent when their cells
 * touch cardinally.
 */
public class FreeformConstraints implements IDungeonConstraints {

	private int maxKeys;
	private final Map<Integer,Set<Vec2I>> cells = new TreeMap<Integer,Set<Vec2I>>();
	private final Map<Integer,Set<Integer>> touching = new TreeMap<Integer,Set<Integer>>();

	public FreeformConstraints(ColorMap map) {
		for (Vec2I c : map.positions()) {
			int color = map.get(c.x, c.y);
			if (!cells.containsKey(color)) {
				cells.put(color, new LinkedHashSet<Vec2I>());
				touching.put(color, new TreeSet<Integer>());
			}
			cells.get(color).add(c);
		}
		for (Vec2I c : map.positions()) {
			int color = map.get(c.x, c.y);
			for (Direction d : Direction.CARDINALS) {
				Integer other = map.get(c.x + d.x, c.y + d.y);
				if (other != null && other != color)
					touching.get(color).add(other);
			}
		}
	}

	public void setMaxKeys(int maxKeys) {
		this.maxKeys = maxKeys;
	}

	@Override
	public int getMaxRooms() {
		return cells.size();
	}

	@Override
	public int getMaxKeys() {
		return maxKeys;
	}

	@Override
	public Collection<Integer> initialRooms() {
		return new ArrayList<Integer>(cells.keySet());
	}

	@Override
	public List<Pair<Double,Integer>> getAdjacentRooms(int fromId, int inRequiring) {
		List<Pair<Double,Integer>> result = new ArrayList<Pair<Double,Integer>>();
		for (int id : touching.get(fromId)) {
			if (allowRoomsToBeAdjacent(fromId, id))
				result.add(new Pair<Double,Integer>(1.0, id));
		}
		return result;
	}

	/** Whether two touching colours may be linked. */
	protected boolean allowRoomsToBeAdjacent(int id1, int id2) {
		return true;
	}

	@Override
	public Set<Vec2I> getCoords(int id) {
		return cells.get(id);
	}

	@Override
	public double edgeGraphifyProbability(int id1, int id2) {
		return 0.5;
	}

	@Override
	public boolean roomCanFitItem(int room, Symbol item) {
		return true;
	}
}
