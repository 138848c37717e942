/*
 * Replaces the TinySound library (kuusisto.tinysound), which is not on Maven Central: a small
 * working replacement written from the game's callers.
 */
package kuusisto.tinysound;

/**
 * A short clip; every play() starts another copy, so plays may overlap.
 */
public class Sound {
	/** One playing copy of a sound. */
	static class Voice {
		private final short[] data;
		private final double volume;
		private int pos;

		Voice(short[] data, double volume) {
			this.data = data;
			this.volume = volume;
		}

		/** Adds the next samples to acc; false once the clip has ended. */
		boolean mixInto(int[] acc) {
			int n = Math.min(acc.length, data.length - pos);
			for (int i = 0; i < n; i++)
				acc[i] += (int) (data[pos + i] * volume);
			pos += n;
			return pos < data.length;
		}
	}

	private final short[] data;

	Sound(short[] data) {
		this.data = data;
	}

	/**
	 * @param volume 1 for full volume
	 */
	public void play(double volume) {
		if (TinySound.isInitialized())
			TinySound.play(new Voice(data, volume));
	}
}
