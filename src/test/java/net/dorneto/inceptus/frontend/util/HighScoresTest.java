/*
 * Puts the same score into HighScores twice, changing its remoteId in between, then reads the
 * stored file back. The file must hold one entry, keyed by the local id, that carries the newer
 * remoteId.
 */
package net.dorneto.inceptus.frontend.util;

import static org.junit.Assert.assertEquals;

import libloader.ShippedGame;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import net.dorneto.inceptus.util.ChallengeScore;
import net.dorneto.json.JSON;

public class HighScoresTest {

	@Test
	public void putStoresAndUpdatesAScoreByItsLocalId() throws Exception {
		File dir = ShippedGame.ownLaunchConfig();

		// "local-1" is the local id used as the stored key below.
		ChallengeScore score = new ChallengeScore(true, "b", "local-1", ChallengeScore.DEFAULT_REMOTEID,
				"", "", "seed", 3, Arrays.asList("a1"), "P", "pid", "", "", "", 1000L, 2000L,
				false, null);
		HighScores.getInstance().put(score);
		// the image and score uploads put the same score again with more filled in
		score.remoteId = 42;
		HighScores.getInstance().put(score);

		JSON stored = JSON.load(new File(dir, HighScores.FILENAME));
		// A size of one shows that the second put replaced the entry instead of adding another
		// one.
		assertEquals(1, stored.size());
		assertEquals(42, ChallengeScore.fromJSON(stored.get("local-1")).remoteId);
	}
}
