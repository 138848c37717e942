// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
// A simple stand-in: plain debug drawing of the dungeon graph.
package net.dorneto.metazelda.viewer;

import java.awt.Dimension;
import java.awt.Graphics2D;

import net.dorneto.metazelda.IDungeon;

public interface IDungeonView {

	/** Draws d scaled into size; d may be null or still growing on another thread. */
	void draw(Graphics2D g, Dimension size, IDungeon d);
}
