// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;

/**
 * Rooms kept by id, so iteration order (and every random draw made per room) is stable.
 */
public class Dungeon implements IDungeon {

	private final TreeMap<Integer,Room> rooms = new TreeMap<Integer,Room>();
	/** The room added with the start symbol, which keeps its place if its item is replaced. */
	private Room start;

	@Override
	public Collection<Room> getRooms() {
		return Collections.unmodifiableCollection(rooms.values());
	}

	@Override
	public Room get(int id) {
		return rooms.get(id);
	}

	@Override
	public void add(Room r) {
		rooms.put(r.id, r);
		if (r.isStart())
			start = r;
	}

	/** Drops an unlinked room again (a generator trying a place for an item). */
	public void remove(Room r) {
		rooms.remove(r.id);
		if (r == start)
			start = null;
	}

	@Override
	public void link(Room a, Room b) {
		link(a, b, null);
	}

	@Override
	public void link(Room a, Room b, Symbol s) {
		a.addEdge(new Edge(b.id, s));
		b.addEdge(new Edge(a.id, s));
	}

	@Override
	public boolean roomsAreLinked(Room a, Room b) {
		return a.getEdge(b.id) != null;
	}

	/**
	 * The room holding the start symbol, else the room that was added with it (a start room whose
	 * item was replaced later, as the overworld's start bridge is).
	 */
	@Override
	public Room findStart() {
		for (Room r : rooms.values())
			if (r.isStart()) return r;
		return start;
	}

	@Override
	public Room findGoal() {
		for (Room r : rooms.values())
			if (r.isGoal()) return r;
		return null;
	}

	@Override
	public Room findBoss() {
		for (Room r : rooms.values())
			if (r.isBoss()) return r;
		return null;
	}

	@Override
	public Rect2I getExtentBounds() {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Room r : rooms.values()) {
			Vec2I c = r.getCenter();
			minX = Math.min(minX, c.x);
			minY = Math.min(minY, c.y);
			maxX = Math.max(maxX, c.x);
			maxY = Math.max(maxY, c.y);
		}
		return new Rect2I(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}
}
