/*
 * Plays sound effects and music through TinySound, using settings from the sound and music
 * registries. Effects play at once on the caller's thread, throttled per id. Music requests only
 * record a pending transition (a kind plus a target track key) under transitionLock. A daemon
 * thread polls about every 33 ms, fading or waiting out the current track, then switching,
 * resuming or looping. The track fields are shared by the caller and that thread.
 */
package net.dorneto.inceptus.frontend.sound;

import assets.Assets;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kuusisto.tinysound.Music;
import kuusisto.tinysound.Sound;
import kuusisto.tinysound.TinySound;

import net.dorneto.assets.AssetException;
import net.dorneto.gameutil.Pair;
import net.dorneto.inceptus.frontend.sound.MusicConfig.Transition;
import net.dorneto.inceptus.view.ISoundService;

public class SoundService implements ISoundService {

	/**
	 * A repeat of the same sound id 60 ms or sooner after its last play is skipped.
	 */
	protected static final long SOUND_REPEAT_PERIOD = 60; // millis
	
	protected class TransitionThread extends Thread {
		
		public static final long TARGET_PERIOD = 33; // millis
		
		public TransitionThread() {
			super("Music transition thread");
			setDaemon(true);
		}
		
		@Override
		public void run() {
			try {
				// An interrupt during sleep ends the loop through the outer catch; after an
				// AssetException the thread waits 10 seconds before stepping again.
				while (!Thread.interrupted()) {
					try {
						step();
						Thread.sleep(TARGET_PERIOD);
					} catch (AssetException e) {
						e.printStackTrace();
						// don't throw 100s of exceptions...
						Thread.sleep(10000);
					}
				}				
			} catch (InterruptedException e) { }
		}
		
		/**
		 * Returns whatever the registry gives, and prints a notice when that is null.
		 */
		private MusicConfig config(String trackKey) {
			MusicConfig mi = Assets.getInstance()
					.getRegistry(MusicConfigRegistry.class)
					.get(trackKey);
			if (mi == null) {
				System.out.println("Missing track: " + trackKey);
			}
			return mi;
		}
		
		/**
		 * Each call advances the pending transition by one stage. While the current track still
		 * plays audibly and the kind is not CUT, FADE lowers its volume by 0.0625 and WAIT just
		 * returns. Only after that is the target swapped in. For example, a fade from volume 0.5
		 * takes 8 steps, roughly 8 × 33 ms.
		 */
		public void step() {
			
			Pair<Transition,String> currentTransition;
			// Copies the field under the lock, so a concurrent playMusic cannot change it partway
			// through a step.
			synchronized (transitionLock) {				
				currentTransition = SoundService.this.currentTransition;
			}
			
			if (currentTransition == null) {
				// With nothing pending, a finished track restarts from its loop position if it
				// loops; otherwise it is dropped.
				if (currentTrack != null && currentTrackKey != null && !currentTrack.playing()) {
					// loop back
					MusicConfig mi = config(currentTrackKey);
					if (mi != null && mi.isLoop()) {
						currentTrack.rewindToLoopPosition();
						currentTrack.play(false, musicVolume);
					} else {
						currentTrack = null;
					}
				}
				return;
			}
			
			if (currentTrack != null && currentTrack.getVolume() > 0 &&
					currentTrack.playing() && currentTransition.first != Transition.CUT) {
				if (currentTransition.first == Transition.FADE) {
					currentTrack.setVolume(Math.max(0, currentTrack.getVolume() - 0.0625));
				}
				return;
			}

			// resume the previous track if the current one paused it
			boolean resume = false;
			// Resumes instead of restarting when the target is the previous track and the current
			// track is set to pause the other one.
			if (Objects.equals(prevTrackKey, currentTransition.second) &&
					currentTrackKey != null && config(currentTrackKey).isPauseOtherTrack()) {
				resume = true;
			}

			Music newTrack = null;
			MusicConfig mi = config(currentTransition.second);
			if (mi != null && mi.getMusicPath() != null) {
				newTrack = Assets.getInstance().getLoader(MusicLoader.class).get(mi);				
			}

			// No playable target (unknown, silent or failed load) pauses the current track and
			// forgets its key; the pending transition is not cleared here.
			if (newTrack == null) {
				if (currentTrack != null) {
					currentTrack.pause();
				}
				prevTrackKey = currentTrackKey;
				currentTrackKey = null;
				return;
			} else {
				prevTrackKey = currentTrackKey;
				if (currentTrack != null) {
					// The old track is paused, not stopped, so a later resume can continue it.
					currentTrack.pause();
					currentTrackKey = null;
				}
				currentTrack = newTrack;
				currentTrackKey = currentTransition.second;
				newTrack.setVolume(musicVolume);
				// A fresh switch plays from the start. A resume continues where the track paused,
				// rewinding to the loop position if it had already finished.
				if (!resume) {
					newTrack.rewind();
					newTrack.play(false);
				} else {
					if (newTrack.done()) newTrack.rewindToLoopPosition();
					newTrack.resume();
					if (newTrack.done()) newTrack.rewindToLoopPosition();
				}
				// Cleared only after the switch, so later steps return to loop handling.
				synchronized (transitionLock) {				
					SoundService.this.currentTransition = null;
				}
			}
		}
		
	}
	
	/**
	 * Only currentTransition is guarded by transitionLock; the track fields are written by both
	 * threads without it.
	 */
	protected Music currentTrack;
	protected String currentTrackKey, prevTrackKey;
	/**
	 * The pending request is a transition kind and a target track key, or null when nothing is
	 * pending.
	 */
	protected Pair<Transition,String> currentTransition;
	protected Object transitionLock = new Object();
	
	protected TransitionThread transitionThread;
	
	protected double soundVolume;
	protected double musicVolume;
	
	protected boolean musicEnabled = true;
	protected boolean soundEnabled = true;
	
	/**
	 * Last play time in milliseconds for each sound id, used by the repeat throttle.
	 */
	protected Map<String,Long> lastPlayTime = new HashMap<String, Long>();
	
	public SoundService() {
		TinySound.init();
		musicVolume = 0.5;
		soundVolume = 0.5;
		
		transitionThread = new TransitionThread();
		transitionThread.setPriority(Thread.MAX_PRIORITY);
		transitionThread.start();
	}

	@Override
	public void setSoundVolume(double volume) {
		soundVolume = volume;
	}

	@Override
	public void setMusicVolume(double volume) {
		musicVolume = volume;
		// A volume of exactly zero stops the music instead of leaving it playing silently.
		if (musicVolume == 0) {
			stopMusic();
		} else if (currentTrack != null) {
			currentTrack.setVolume(musicVolume);
		}
	}

	@Override
	public double getSoundVolume() {
		return soundVolume;
	}

	@Override
	public double getMusicVolume() {
		return musicVolume;
	}

	@Override
	public void shutdown() {
		// The thread is stopped first so it cannot swap or restart tracks after stopMusic.
		transitionThread.interrupt();
		try {
			transitionThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopMusic();
	}

	private long now() {
		return new Date().getTime();
	}

	@Override
	public void playSound(String id) {
		if (!soundEnabled) return;
		if (id == null) return;
		Assets assets = Assets.getInstance();
		SoundConfig config = assets.getRegistry(SoundConfigRegistry.class).get(id);
		// Needs a registered id, because config is used without a null check.
		Sound sound = assets.getLoader(SoundLoader.class).opt(config.getSoundPath());
		long now = now();
		// Example: after a play at t=1000, a call at t=1050 is skipped (50 ≤ 60), while one at
		// t=1061 plays and records 1061. The volume is soundVolume times the per-sound scale, for
		// example 0.5 × 0.8 = 0.4.
		if (sound != null && 
				(!lastPlayTime.containsKey(id) ||
				 now-lastPlayTime.get(id) > SOUND_REPEAT_PERIOD)) {
			sound.play(soundVolume*config.getVolume());
			lastPlayTime.put(id, now);
		}
	}

	@Override
	public void playMusic(String track) {
		if (!musicEnabled) return;
		// Asking for the current track cancels any pending transition and restores the music
		// volume, undoing a partial fade.
		if (Objects.equals(currentTrackKey, track)) {
			setTransition(null);
			if (currentTrack != null) currentTrack.setVolume(musicVolume);
			return;
		}

		MusicConfig currentMi = Assets.getInstance()
				.getRegistry(MusicConfigRegistry.class)
				.opt(currentTrackKey);

		// The outgoing track's settings choose the transition toward the target; with no current
		// track it defaults to FADE.
		Transition transitionOut;
		if (currentMi != null) {
			transitionOut = currentMi.getTransition(track);
		} else {
			transitionOut = Transition.FADE;
		}
		setTransition(transitionOut, track);
	}

	protected void setTransition(Pair<Transition,String> transition) {
		synchronized (transitionLock) {
			currentTransition = transition;
		}
	}
	
	protected void setTransition(Transition transition, String track) {
		setTransition(new Pair<Transition,String>(transition, track));
	}

	@Override
	public void stopMusic() {
		// Clearing the pending transition keeps the thread from switching to it. Clearing
		// currentTrackKey below stops the thread's loop-back from restarting the stopped track.
		setTransition(null);
		if (currentTrack != null) {
			currentTrack.stop();
		}
		currentTrackKey = null;
	}
	
	@Override
	public void enableMusic(boolean enabled) {
		musicEnabled = enabled;
		if (!musicEnabled) {
			stopMusic();
		} else {
			// Re-enabling raises a volume below 0.01 to 0.5 so that music is audible again.
			if (musicVolume < 0.01) musicVolume = 0.5;
		}
	}

	@Override
	public void enableSound(boolean enabled) {
		soundEnabled = enabled;
		if (soundEnabled) {
			// As with music, a sound volume below 0.01 is raised to 0.5 on enable.
			if (soundVolume < 0.01) soundVolume = 0.5;
		}
	}

	@Override
	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	@Override
	public boolean isMusicEnabled() {
		return musicEnabled;
	}

	@Override
	public void toggleSound() {
		enableSound(!soundEnabled);
	}

	@Override
	public void toggleMusic() {
		enableMusic(!musicEnabled);
	}

}
