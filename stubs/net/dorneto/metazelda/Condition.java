// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda;

/**
 * What a player must hold to reach a room: the keys 0..keyLevel-1. Immutable, so rooms may share
 * one instance.
 */
public class Condition {

	private final int keyLevel;

	public Condition() {
		this(0);
	}

	public Condition(int keyLevel) {
		this.keyLevel = keyLevel;
	}

	public int getKeyLevel() {
		return keyLevel;
	}

	/** True if holding this condition's keys also meets o. */
	public boolean implies(Condition o) {
		return keyLevel >= o.keyLevel;
	}

	/** True if this condition's keys open the lock; negative symbols are not key locks. */
	public boolean implies(Symbol lock) {
		return lock.getValue() < 0 || keyLevel > lock.getValue();
	}
}
