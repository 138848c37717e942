/*
 * Holds one sound effect's id, file path and volume scale read from JSON; volume defaults to 1.0
 * when absent.
 */
package net.dorneto.inceptus.frontend.sound;

import net.dorneto.json.JSON;

public class SoundConfig {

	private String id;
	private String soundPath;
	private double volume;

	public SoundConfig(JSON j) {
		id = j.getString("id");
		soundPath = j.getString("sound");
		volume = j.getDouble("volume", 1.0);
	}

	public String id() { return id; }

	public String getSoundPath() {
		return soundPath;
	}

	public double getVolume() {
		return volume;
	}
}
