// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.util;

/**
 * Thrown when a generator runs out of retries. Unchecked.
 */
public class GenerationFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GenerationFailureException(String message) {
		super(message);
	}
}
