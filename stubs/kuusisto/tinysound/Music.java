/*
 * Replaces the TinySound library (kuusisto.tinysound), which is not on Maven Central: a small
 * working replacement written from the game's callers.
 */
package kuusisto.tinysound;

/**
 * A track with one play position. With loop set, playing past the end carries on from the loop
 * position; otherwise the track stops there and is done until rewound.
 */
public class Music {
	/** Interleaved stereo samples. */
	private final short[] data;
	/** Sample indexes, always even. */
	private int pos, loopPos;
	private boolean loop, playing, done;
	private double volume = 1;

	Music(short[] data) {
		this.data = data;
	}

	/** Plays from the current position. Without audio output nothing plays. */
	public void play(boolean loop) {
		synchronized (TinySound.LOCK) {
			this.loop = loop;
			if (!TinySound.isInitialized())
				return;
			playing = true;
			TinySound.play(this);
		}
	}

	public void play(boolean loop, double volume) {
		setVolume(volume);
		play(loop);
	}

	/** Stops at the current position. */
	public void pause() {
		synchronized (TinySound.LOCK) {
			playing = false;
		}
	}

	/** Plays on from the current position, looping as before. */
	public void resume() {
		play(loop);
	}

	/** Pauses and rewinds to the start. */
	public void stop() {
		synchronized (TinySound.LOCK) {
			pause();
			rewind();
		}
	}

	public void rewind() {
		synchronized (TinySound.LOCK) {
			pos = 0;
			done = false;
		}
	}

	public void rewindToLoopPosition() {
		synchronized (TinySound.LOCK) {
			pos = loopPos;
			done = false;
		}
	}

	public boolean playing() {
		synchronized (TinySound.LOCK) {
			return playing;
		}
	}

	/** Whether the track has played to its end (and did not loop). */
	public boolean done() {
		synchronized (TinySound.LOCK) {
			return done;
		}
	}

	public double getVolume() {
		synchronized (TinySound.LOCK) {
			return volume;
		}
	}

	/** Negative volumes are ignored. */
	public void setVolume(double volume) {
		synchronized (TinySound.LOCK) {
			if (volume >= 0)
				this.volume = volume;
		}
	}

	/** Positions past the end are moved to the end. */
	public void setLoopPositionBySeconds(double seconds) {
		synchronized (TinySound.LOCK) {
			loopPos = (int) Math.min(data.length, 2 * (long) (seconds * TinySound.SAMPLE_RATE));
		}
	}

	/**
	 * Called by the mixer with LOCK held: adds the next samples to acc; false once the track is
	 * no longer playing.
	 */
	boolean mixInto(int[] acc) {
		int i = 0;
		while (playing && i < acc.length) {
			if (pos >= data.length) {
				if (loop && loopPos < data.length) {
					pos = loopPos;
				} else {
					playing = false;
					done = true;
					break;
				}
			}
			int n = Math.min(acc.length - i, data.length - pos);
			for (int k = 0; k < n; k++)
				acc[i + k] += (int) (data[pos + k] * volume);
			i += n;
			pos += n;
		}
		return playing;
	}
}
