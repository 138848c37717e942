// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.generators;

import net.dorneto.metazelda.IDungeon;

public interface IDungeonGenerator {

	void generate();

	/** The dungeon being built (while generate() runs) or built; null before. */
	IDungeon getDungeon();
}
