// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda;

import java.util.Collection;

import net.dorneto.gameutil.Rect2I;

/**
 * A graph of rooms joined by undirected, possibly locked links.
 */
public interface IDungeon {

	/** All rooms, by ascending id. */
	Collection<Room> getRooms();

	/** The room with this id, or null. */
	Room get(int id);

	void add(Room r);

	/** Links both ways with no lock. */
	void link(Room a, Room b);

	/** Links both ways; both ends carry the symbol. */
	void link(Room a, Room b, Symbol s);

	boolean roomsAreLinked(Room a, Room b);

	Room findStart();

	Room findGoal();

	Room findBoss();

	/** Inclusive bounding box of the room centres. */
	Rect2I getExtentBounds();
}
