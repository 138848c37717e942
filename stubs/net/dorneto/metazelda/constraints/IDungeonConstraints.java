// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.constraints;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.metazelda.Symbol;

/**
 * The rules a generator asks about every decision: where rooms may go, which may touch, how many
 * keys, and which rooms can hold an item.
 */
public interface IDungeonConstraints {

	/** Most rooms to place, boss and goal included. */
	int getMaxRooms();

	/** Number of locks (key levels above 0). */
	int getMaxKeys();

	/** Ids the start room may take. */
	Collection<Integer> initialRooms();

	/** (weight, id) of rooms that may be grown from id by a room at the given key level. */
	List<Pair<Double,Integer>> getAdjacentRooms(int id, int keyLevel);

	/** The cells of room id. */
	Set<Vec2I> getCoords(int id);

	/** Chance of an extra link between two adjacent rooms. */
	double edgeGraphifyProbability(int id1, int id2);

	/** Asked for every item placed; the room is already in the dungeon. */
	boolean roomCanFitItem(int id, Symbol item);
}
