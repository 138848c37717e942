// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda;

/**
 * One end of a link between two rooms, held by the room it leaves from. The symbol is the lock on
 * the link, or null.
 */
public class Edge {

	private final int targetRoomId;
	private final Symbol symbol;

	Edge(int targetRoomId, Symbol symbol) {
		this.targetRoomId = targetRoomId;
		this.symbol = symbol;
	}

	public int getTargetRoomId() {
		return targetRoomId;
	}

	public boolean hasSymbol() {
		return symbol != null;
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
