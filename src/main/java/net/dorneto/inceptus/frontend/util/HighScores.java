package net.dorneto.inceptus.frontend.util;

import java.io.File;
import java.io.IOException;

import net.dorneto.inceptus.util.ChallengeScore;
import net.dorneto.inceptus.util.LegendFileUtil;
import net.dorneto.json.JSON;

/**
 * The local store of challenge scores: one JSON object in the user directory that maps each
 * score's localId to the score.
 */
public class HighScores {
	public static final String FILENAME = "data/scores.json";

	private static HighScores instance;

	public static synchronized HighScores getInstance() {
		if (instance == null)
			instance = new HighScores();
		return instance;
	}

	/**
	 * Adds the score, or replaces the stored score with the same localId, and writes the file.
	 */
	public synchronized void put(ChallengeScore score) throws IOException {
		File file = LegendFileUtil.getGameLocalFile(FILENAME);
		JSON scores = file.exists() ? JSON.load(file) : JSON.object();
		// put returns the changed copy
		scores = scores.put(score.localId, score.toJSON());
		scores.dump(file, 2);
	}
}
