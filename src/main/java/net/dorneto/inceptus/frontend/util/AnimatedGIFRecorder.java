package net.dorneto.inceptus.frontend.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.dorneto.inceptus.frontend.view.ViewDrawer;

/**
 * Records frames into a looping animated GIF. Frames are scaled to the recorder's size and passed
 * through an AnimatedGIFOptimizer, so equal frames merge and later frames hold only the changed
 * pixels.
 *
 * The GIF is written to a temporary file and moved onto the target by close(). If the target
 * already exists, its frames are copied first, so a new recorder on the same file continues it.
 * Frame delays are in hundredths of a second, the GIF unit, except the constructor's default
 * delay, which is in milliseconds.
 */
public class AnimatedGIFRecorder implements ViewDrawer.IFrameGrabber {
	/** Largest delay a GIF frame can hold, in hundredths of a second. */
	private static final long MAX_DELAY = 0xffff;

	protected File out, temp;
	protected long defaultDelay;
	protected int width, height;
	protected ImageWriter writer;
	protected ImageOutputStream stream;
	protected AnimatedGIFOptimizer optimizer;
	protected int framesWritten;
	protected boolean recording;

	/**
	 * @param defaultDelay delay of frames given to frame(BufferedImage), in milliseconds; it is
	 *        rounded to hundredths of a second, at least one
	 */
	public AnimatedGIFRecorder(File out, long defaultDelay, int width, int height) {
		this.out = out;
		this.defaultDelay = Math.max(1, (defaultDelay + 5) / 10);
		this.width = width;
		this.height = height;
		optimizer = new AnimatedGIFOptimizer();
		optimizer.setMetadataGenerator(new AnimatedGIFOptimizer.IMetadataGenerator() {
			@Override
			public IIOMetadata get(long time) {
				return createMetadata(time);
			}
		});
		try {
			temp = File.createTempFile("recording", ".gif");
			writer = ImageIO.getImageWritersBySuffix("gif").next();
			stream = new FileImageOutputStream(temp);
			writer.setOutput(stream);
			writer.prepareWriteSequence(null);
			recording = true;
			if (out.exists())
				readFrames(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized boolean isRecording() {
		return recording;
	}

	@Override
	public void frame(BufferedImage image) {
		frame(image, defaultDelay);
	}

	/**
	 * Copies the image, scaled to the recorder's size. Ignored once the recorder is closed.
	 *
	 * @param delay how long the frame shows, in hundredths of a second
	 */
	public synchronized void frame(BufferedImage image, long delay) {
		if (!recording)
			return;
		BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		write(optimizer.frame(copy, delay));
	}

	/**
	 * Appends the frames of an existing GIF with their delays. Frames that hold only changed
	 * pixels are drawn over the frames before them first.
	 */
	public synchronized void readFrames(File gif) throws IOException {
		ImageReader reader = AnimatedGIF.findGIFReader();
		if (reader == null)
			throw new IOException("Unable to decode GIF");
		try (ImageInputStream in = new FileImageInputStream(gif)) {
			reader.setInput(in, false, false);
			BufferedImage canvas = null;
			int min = reader.getMinIndex();
			int num = reader.getNumImages(true);
			for (int i = min; i < min + num; i++) {
				BufferedImage blit = reader.read(i);
				if (canvas == null)
					canvas = new BufferedImage(blit.getWidth(), blit.getHeight(),
							BufferedImage.TYPE_INT_ARGB);
				canvas.createGraphics().drawImage(blit, 0, 0, null);
				IIOMetadata meta = reader.getImageMetadata(i);
				long delay = Long.parseLong(AnimatedGIF.getNode(
						(IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName()),
						"GraphicControlExtension").getAttribute("delayTime"));
				frame(canvas, delay);
			}
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Writes the last pending frame and moves the GIF onto the target file. With no frame at all,
	 * the target is left as it was.
	 */
	public synchronized void close() {
		if (!recording)
			return;
		recording = false;
		try {
			write(optimizer.flush());
			if (framesWritten > 0)
				writer.endWriteSequence();
			stream.close();
			writer.dispose();
			if (framesWritten > 0)
				Files.move(temp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				temp.delete();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected void write(IIOImage frame) {
		if (frame == null)
			return;
		BufferedImage indexed = toIndexed((BufferedImage) frame.getRenderedImage());
		try {
			writer.writeToSequence(new IIOImage(indexed, null, frame.getMetadata()), null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		framesWritten++;
	}

	/**
	 * Frame metadata: the delay, no disposal so the next difference frame draws over this one,
	 * index 0 transparent, and on the first frame the NETSCAPE2.0 extension that loops forever.
	 */
	protected IIOMetadata createMetadata(long delay) {
		IIOMetadata meta = writer.getDefaultImageMetadata(
				ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_INDEXED),
				null);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
		// Without a colour table here, the writer stores each frame's own palette
		root.removeChild(AnimatedGIF.getNode(root, "LocalColorTable"));
		IIOMetadataNode gce = AnimatedGIF.getNode(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "doNotDispose");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "TRUE");
		gce.setAttribute("transparentColorIndex", "0");
		gce.setAttribute("delayTime", Long.toString(Math.min(delay, MAX_DELAY)));
		if (framesWritten == 0) {
			IIOMetadataNode ext = new IIOMetadataNode("ApplicationExtension");
			ext.setAttribute("applicationID", "NETSCAPE");
			ext.setAttribute("authenticationCode", "2.0");
			// Sub-block 1 with a loop count of 0: loop forever
			ext.setUserObject(new byte[] { 1, 0, 0 });
			AnimatedGIF.getNode(root, "ApplicationExtensions").appendChild(ext);
		}
		try {
			meta.setFromTree(format, root);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return meta;
	}

	/**
	 * Converts an ARGB frame to 8-bit indexed colour with index 0 for pixels under half opacity.
	 * Frames with up to 255 colours keep them exactly; others are mapped onto a 6x6x6 colour cube.
	 * (The JDK's own conversion shifts colours of some images.)
	 */
	protected static BufferedImage toIndexed(BufferedImage src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
		int[] colors = new int[256];
		Map<Integer,Integer> index = new HashMap<Integer,Integer>();
		int n = 1;
		for (int p : pixels) {
			if ((p >>> 24) < 128 || index.containsKey(p | 0xff000000))
				continue;
			if (n == colors.length) {
				index = null;
				break;
			}
			colors[n] = p | 0xff000000;
			index.put(colors[n], n);
			n++;
		}
		if (index == null) {
			n = 1;
			for (int r = 0; r < 6; r++)
				for (int g = 0; g < 6; g++)
					for (int b = 0; b < 6; b++)
						colors[n++] = 0xff000000 | (r * 51 << 16) | (g * 51 << 8) | (b * 51);
		}
		IndexColorModel cm = new IndexColorModel(8, n, colors, 0, true, 0, DataBuffer.TYPE_BYTE);
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
		byte[] data = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if ((p >>> 24) < 128)
				data[i] = 0;
			else if (index != null)
				data[i] = (byte) (int) index.get(p | 0xff000000);
			else
				data[i] = (byte) (1 + 36 * cube(p >> 16) + 6 * cube(p >> 8) + cube(p));
		}
		return dst;
	}

	/** Nearest of the six cube levels for the low byte of c. */
	private static int cube(int c) {
		return ((c & 0xff) + 25) / 51;
	}
}
