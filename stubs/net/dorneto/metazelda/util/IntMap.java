// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.util;

import java.util.TreeMap;

/**
 * A map keyed by int, iterated in key order.
 */
public class IntMap<V> extends TreeMap<Integer,V> {

	private static final long serialVersionUID = 1L;
}
