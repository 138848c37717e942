/*
 * Writes a tenth of a second of generated sine tone to a temporary WAV file, initialises
 * TinySound, loads that file and plays it at half volume. The test passes when loading returns a
 * sound and playing throws nothing.
 */
package net.dorneto.inceptus.frontend.sound;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kuusisto.tinysound.Sound;
import kuusisto.tinysound.TinySound;

import org.junit.Test;

public class TinySoundTest {

	@Test
	public void aLoadedSoundPlaysWithOrWithoutAnAudioLine() throws Exception {
		// a tenth of a second of 440 Hz, mono, 22.05 kHz: both converted on loading
		AudioFormat format = new AudioFormat(22050f, 16, 1, true, false);
		// 2205 frames are 0.1 s at 22050 Hz, and each 16-bit mono frame takes 2 bytes.
		byte[] pcm = new byte[2205 * 2];
		for (int i = 0; i < 2205; i++) {
			// An amplitude of 8000 stays well inside the signed 16-bit range of ±32767.
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050.0));
			// The low byte goes first because the format is little-endian (bigEndian false).
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		File wav = File.createTempFile("beep", ".wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 2205),
				AudioFileFormat.Type.WAVE, wav);

		TinySound.init();
		Sound sound = TinySound.loadSound(wav.toURI().toURL(), false);
		assertNotNull(sound);
		sound.play(0.5);
	}
}
