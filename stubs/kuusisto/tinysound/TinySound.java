/*
 * Replaces the TinySound library (kuusisto.tinysound), which is not on Maven Central. This is a
 * small working replacement written from the game's callers: clips are decoded whole into memory
 * through javax.sound.sampled and mixed into one 44.1 kHz 16-bit stereo output line. Where the
 * machine has no audio output, loading still works and playing is silent.
 */
package kuusisto.tinysound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Entry point: opens the output and loads sounds and music.
 */
public class TinySound {
	static final float SAMPLE_RATE = 44100f;
	static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
	/** Frames mixed per write, about 12 ms. */
	private static final int CHUNK = 512;

	/** Guards everything the mixer thread reads. */
	static final Object LOCK = new Object();
	private static SourceDataLine line;
	private static final List<Sound.Voice> voices = new ArrayList<Sound.Voice>();
	private static final List<Music> music = new ArrayList<Music>();

	/**
	 * Opens the audio output and starts the mixer thread. Without an audio output, this prints a
	 * note and the library stays silent.
	 */
	public static synchronized void init() {
		if (line != null)
			return;
		try {
			SourceDataLine l = AudioSystem.getSourceDataLine(FORMAT);
			l.open(FORMAT, CHUNK * 4 * 8);
			l.start();
			line = l;
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			System.err.println("No audio output, sound is off: " + e.getMessage());
			return;
		}
		Thread mixer = new Thread(new Runnable() {
			@Override
			public void run() {
				mix();
			}
		}, "TinySound mixer");
		mixer.setDaemon(true);
		mixer.start();
	}

	static boolean isInitialized() {
		return line != null;
	}

	/**
	 * @param streamFromFile ignored: everything is decoded into memory
	 * @return the sound, or null if url is null or the data can't be decoded
	 */
	public static Sound loadSound(URL url, boolean streamFromFile) {
		short[] data = decode(url);
		return data == null ? null : new Sound(data);
	}

	/**
	 * @param streamFromFile ignored: everything is decoded into memory
	 * @return the music, or null if url is null or the data can't be decoded
	 */
	public static Music loadMusic(URL url, boolean streamFromFile) {
		short[] data = decode(url);
		return data == null ? null : new Music(data);
	}

	/**
	 * Decodes to interleaved 16-bit stereo samples at 44.1 kHz. Mono is copied to both channels;
	 * of more than two channels the first two are kept.
	 */
	private static short[] decode(URL url) {
		if (url == null)
			return null;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
			int channels = in.getFormat().getChannels();
			AudioInputStream pcm = in;
			AudioFormat decoded = new AudioFormat(in.getFormat().getSampleRate(), 16, channels,
					true, false);
			if (!in.getFormat().matches(decoded))
				pcm = AudioSystem.getAudioInputStream(decoded, pcm);
			AudioFormat resampled = new AudioFormat(SAMPLE_RATE, 16, channels, true, false);
			if (!pcm.getFormat().matches(resampled))
				pcm = AudioSystem.getAudioInputStream(resampled, pcm);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = pcm.read(buf)) > 0)
				bytes.write(buf, 0, n);
			byte[] b = bytes.toByteArray();

			int frames = b.length / (2 * channels);
			short[] data = new short[frames * 2];
			for (int f = 0; f < frames; f++) {
				int i = f * 2 * channels;
				short left = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
				short right = left;
				if (channels > 1)
					right = (short) ((b[i + 2] & 0xff) | (b[i + 3] << 8));
				data[2 * f] = left;
				data[2 * f + 1] = right;
			}
			return data;
		} catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
			System.err.println("Unable to load audio " + url + ": " + e.getMessage());
			return null;
		}
	}

	static void play(Sound.Voice voice) {
		synchronized (LOCK) {
			voices.add(voice);
		}
	}

	/** Called with LOCK held. */
	static void play(Music m) {
		if (!music.contains(m))
			music.add(m);
	}

	/**
	 * Mixer thread: sums the playing voices and music into the line; writing blocks while the
	 * line's buffer is full, which paces the loop.
	 */
	private static void mix() {
		int[] acc = new int[CHUNK * 2];
		byte[] out = new byte[CHUNK * 4];
		while (true) {
			Arrays.fill(acc, 0);
			synchronized (LOCK) {
				for (Iterator<Sound.Voice> it = voices.iterator(); it.hasNext(); )
					if (!it.next().mixInto(acc))
						it.remove();
				for (Iterator<Music> it = music.iterator(); it.hasNext(); )
					if (!it.next().mixInto(acc))
						it.remove();
			}
			for (int i = 0; i < acc.length; i++) {
				int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, acc[i]));
				out[2 * i] = (byte) s;
				out[2 * i + 1] = (byte) (s >> 8);
			}
			line.write(out, 0, out.length);
		}
	}
}
