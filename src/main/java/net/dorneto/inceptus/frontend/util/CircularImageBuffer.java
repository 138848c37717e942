package net.dorneto.inceptus.frontend.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Keeps copies of the last few frames, so the moments before a death or a win can be written into
 * the timelapse afterwards. Once full, each new frame replaces the oldest.
 */
public class CircularImageBuffer {
	protected BufferedImage[] images;
	/** Slot of the oldest frame, and the number of frames held. */
	protected int start, size;

	public CircularImageBuffer(int capacity) {
		images = new BufferedImage[capacity];
	}

	/**
	 * Copies the image, so the caller may keep drawing into it. Slot images are reused while the
	 * frame size stays the same.
	 */
	public synchronized void record(BufferedImage image) {
		int slot = (start + size) % images.length;
		BufferedImage copy = images[slot];
		if (copy == null || copy.getWidth() != image.getWidth()
				|| copy.getHeight() != image.getHeight()) {
			copy = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			images[slot] = copy;
		}
		Graphics2D g = copy.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		if (size < images.length)
			size++;
		else
			start = (start + 1) % images.length;
	}

	/**
	 * Gives the held frames to the recorder, oldest first, each with the same delay, then empties
	 * the buffer.
	 *
	 * @param delay delay of each frame, in hundredths of a second
	 */
	public synchronized void writeOut(AnimatedGIFRecorder recorder, long delay) {
		for (int i = 0; i < size; i++) {
			recorder.frame(images[(start + i) % images.length], delay);
		}
		start = 0;
		size = 0;
	}
}
