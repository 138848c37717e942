// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.generators;

import net.dorneto.gameutil.logging.ILogger;
import net.dorneto.metazelda.constraints.IDungeonConstraints;

/**
 * Locks follow one another in a single chain: the next key level opens once the current one holds
 * its share of the rooms.
 */
public class LinearDungeonGenerator extends DungeonGenerator {

	public LinearDungeonGenerator(ILogger logger, long seed, IDungeonConstraints constraints) {
		super(logger, seed, constraints);
	}

	@Override
	protected boolean shouldAddNewLock(int prevKeyLevel, int placedCount, int requiredCount) {
		return placedCount >= requiredCount;
	}
}
