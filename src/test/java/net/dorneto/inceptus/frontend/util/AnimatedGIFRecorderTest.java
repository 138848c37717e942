/*
 * Draws 40 by 24 frames, each black with one coloured 8 by 8 square, and feeds them to
 * AnimatedGIFRecorder or writes them directly with ImageIO's GIF writer. The results are checked
 * in two ways: an ImageIO reader counts the frames, and TimelapseSuffix.getLastFrame composes the
 * frames to give the final picture. A GIF whose frames have zero delay is used to test both
 * appending with the recorder and playback with AnimatedGIF.
 */
package net.dorneto.inceptus.frontend.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

import net.dorneto.inceptus.util.ChallengeScore;

public class AnimatedGIFRecorderTest {

	private static BufferedImage frame(Color color, int x) {
		BufferedImage img = new BufferedImage(40, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 40, 24);
		g.setColor(color);
		// The square covers columns x to x+7 and rows 4 to 11. The check at (2, 6) therefore lands
		// inside a square drawn at x = 0 and outside one drawn at 10 or 20.
		g.fillRect(x, 4, 8, 8);
		g.dispose();
		return img;
	}

	private static int countFrames(File gif) throws Exception {
		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream to count the frames.
			return reader.getNumImages(true);
		}
	}

	@Test
	public void recordsAnAnimatedGIF() throws Exception {
		File gif = new File(Files.createTempDirectory("gif").toFile(), "rec.gif");
		AnimatedGIFRecorder rec = new AnimatedGIFRecorder(gif, 20, 40, 24);
		rec.frame(frame(Color.RED, 0));
		rec.frame(frame(Color.RED, 0));
		rec.frame(frame(Color.GREEN, 10), 5);
		rec.close();

		// the two equal frames are merged into one
		assertEquals(2, countFrames(gif));
		// the second frame holds only the changed pixels; drawn over the first it gives the
		// whole picture
		assertLastFrame(gif, Color.GREEN, 10);
	}

	/** The frames drawn one over another end in frame(color, x). */
	private static void assertLastFrame(File gif, Color color, int x) throws Exception {
		ChallengeScore score = new ChallengeScore();
		score.imageFile = gif.getPath();
		// The score object only carries the GIF's path, because getLastFrame reads the image from
		// a score.
		BufferedImage last = TimelapseSuffix.getLastFrame(score);
		assertEquals(color.getRGB(), last.getRGB(x + 2, 6));
		// Black at (2, 6) shows that the earlier red square at x = 0 was painted over in the
		// composed result.
		assertEquals(Color.BLACK.getRGB(), last.getRGB(2, 6));
	}

	/** A red frame, then a green one; the GIF writer's own metadata gives each a delay of 0. */
	private static File noDelayGIF() throws Exception {
		File gif = new File(Files.createTempDirectory("gif").toFile(), "nodelay.gif");
		ImageWriter writer = ImageIO.getImageWritersBySuffix("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
			writer.setOutput(out);
			// Null arguments make the writer use its default stream and frame metadata.
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(frame(Color.RED, 0), null, null), null);
			writer.writeToSequence(new IIOImage(frame(Color.GREEN, 10), null, null), null);
			writer.endWriteSequence();
		}
		return gif;
	}

	@Test
	public void goesOnRecordingAGIFWhoseFramesHaveNoDelay() throws Exception {
		File gif = noDelayGIF();
		AnimatedGIFRecorder rec = new AnimatedGIFRecorder(gif, 20, 40, 24);
		rec.frame(frame(Color.BLUE, 20));
		rec.close();

		// Two frames already in the file plus the one appended give three.
		assertEquals(3, countFrames(gif));
		assertLastFrame(gif, Color.BLUE, 20);
	}

	/**
	 * The timeout stops the test if playback of zero-delay frames never finishes.
	 */
	@Test(timeout = 10000)
	public void playsAGIFWhoseFramesHaveNoDelay() throws Exception {
		File gif = noDelayGIF();
		AnimatedGIF anim = new AnimatedGIF(gif.toURI().toURL());
		anim.currentFrame();
		Thread.sleep(20);
		assertNotNull(anim.currentFrame());
		assertTrue(anim.isComplete());
	}
}
