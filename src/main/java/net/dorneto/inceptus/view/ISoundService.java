/*
 * Effects and music each have their own play, enable, toggle and volume calls; stopMusic applies
 * to music alone, and shutdown ends the service.
 */
package net.dorneto.inceptus.view;

public interface ISoundService {
	void playSound(String id);
	void playMusic(String id);
	void stopMusic();
	void enableSound(boolean state);
	void enableMusic(boolean state);

	boolean isSoundEnabled();
	boolean isMusicEnabled();

	void toggleSound();
	void toggleMusic();

	void setSoundVolume(double volume);
	void setMusicVolume(double volume);

	double getSoundVolume();
	double getMusicVolume();

	void shutdown();
}
