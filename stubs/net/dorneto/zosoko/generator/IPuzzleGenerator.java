// Small working replacement, written from the game's callers, for the maker's unpublished
// box-pushing puzzle library (package net.dorneto.zosoko).
package net.dorneto.zosoko.generator;

import net.dorneto.zosoko.IPuzzle;

public interface IPuzzleGenerator {

	void generate();

	/** The puzzle made by the last generate(), or null before it. */
	IPuzzle getPuzzle();
}
