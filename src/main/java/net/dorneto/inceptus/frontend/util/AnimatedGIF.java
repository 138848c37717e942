/*
 * Plays an animated GIF as a title animation. The constructor reads each frame and its delay
 * through an ImageIO GIF reader. combineFrames then turns every stored frame into a full image by
 * layering it over the frames before it. currentFrame steps through the frames by wall-clock time
 * measured from its first call, and sets complete once the sequence wraps; isComplete reports that
 * flag. draw paints whatever currentFrame returns.
 */
package net.dorneto.inceptus.frontend.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.dorneto.assets.AssetException;
import net.dorneto.gameutil.Pair;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.json.JSON;

public class AnimatedGIF implements TitleAnimation {

    /**
     * Each pair holds a frame image and its delay in milliseconds.
     */
    private List<Pair<BufferedImage,Long>> frames =
        new ArrayList<Pair<BufferedImage,Long>>();
    private int frameIndex;
    private long frameStart;
    private boolean complete;

    public AnimatedGIF(URL path) {
        try (InputStream is = path.openStream()) {
            ImageReader reader = findGIFReader();
            if (reader == null)
                throw new AssetException("Unable to read animated GIFs");
            // The stream is not forward-only, so frames can be read by index in the loop below.
            reader.setInput(new MemoryCacheImageInputStream(is), false, true);

            int startAt = reader.getMinIndex();
            int numImages = reader.getNumImages(true);
            System.out.println(numImages + " frames to copy");

            for (int n = startAt; n < startAt+numImages; n++) {
                IIOMetadata meta = reader.getImageMetadata(n);
                // GIF delay times are in hundredths of a second
                String delayAttr = getNode(
                    (IIOMetadataNode)meta.getAsTree(meta.getNativeMetadataFormatName()),
                    "GraphicControlExtension").getAttribute("delayTime");
                // A "7" delay becomes 70 ms. An empty attribute, which is what the node getNode
                // creates when the extension is missing returns, becomes a zero delay.
                long delayTime = delayAttr.isEmpty() ? 0L : Long.parseLong(delayAttr)*10L;
                frames.add(new Pair<BufferedImage,Long>(
                        reader.read(n), delayTime));
            }
            is.close();
        } catch (IOException e) {
            throw new AssetException("Unable to read animated GIF "+path);
        }
        assert (frames.size() > 0);

        combineFrames();
    }

    /**
     * Replaces frame i with frames 0 to i drawn in order at the top-left corner onto a transparent
     * ARGB canvas of frame i's size, so earlier content shows through transparent pixels in later
     * frames.
     */
    private void combineFrames() {
        for (int i = 0; i < frames.size(); i++) {
            BufferedImage image0 = frames.get(i).first;
            BufferedImage image = new BufferedImage(image0.getWidth(),
                    image0.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int j = 0; j <= i; j++) {
                image.createGraphics().drawImage(frames.get(j).first, null, null);
            }
            frames.set(i, new Pair<BufferedImage,Long>(image,frames.get(i).second));
        }
    }

    private Pair<BufferedImage,Long> currentPair() {
        return frames.get(frameIndex);
    }

    public Image currentFrame() {
        long now = new Date().getTime();
        // A frameStart of zero marks the first call, which starts the clock at the current time.
        if (frameStart == 0) frameStart = now;
        long lastWrap = -1;
        // Example: with delays of 100 ms and 100 ms and a call 250 ms after the start, the loop
        // moves to index 1 and then wraps to 0, setting complete, with frameStart now 200 ms in.
        // The remaining 50 ms is under 100, so frame 0 is returned.
        while ((now - frameStart) > currentPair().second) {
            frameStart += currentPair().second;
            frameIndex++;
            if (frameIndex >= frames.size()) {
                frameIndex %= frames.size();
                complete = true;
                // With a single frame the loop stops after one wrap, and a cycle whose delays add
                // up to zero stops on its second wrap, so zero delays cannot spin forever.
                if (frames.size() <= 1 || frameStart == lastWrap)
                    break;
                lastWrap = frameStart;
            }
        }
        return currentPair().first;
    }

    @Override
    public boolean isComplete() { return complete; }

    /**
     * Returns the first reader registered for the "gif" suffix. When there is none, it prints a
     * warning and returns null, and the constructor turns that null into an AssetException.
     */
    public static ImageReader findGIFReader() {
        Iterator readers = ImageIO.getImageReadersBySuffix("gif");

        if (readers.hasNext()) {
             return (ImageReader) readers.next();
        } else {
                System.err.println(
                "Could not find a GIF image reader. Some frames may be missing.");
        }

        return null;
    }

    /**
     * Searches only the root's direct children, ignoring case. When nothing matches, it appends an
     * empty node with that name and returns it, so callers never get null.
     */
    public static IIOMetadataNode getNode(IIOMetadataNode rootNode,
            String nodeName) {
        for (int i = 0; i < rootNode.getLength(); i++) {
            if (rootNode.item(i).getNodeName().compareToIgnoreCase(nodeName)
                == 0) {
                return((IIOMetadataNode) rootNode.item(i));
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(nodeName);
        rootNode.appendChild(node);
        return(node);
    }

	@Override
	public void draw(Graphics2D g, Palette palette) {
		// Every draw advances the animation by the time elapsed, through currentFrame, and paints
		// at the origin.
		g.drawImage(currentFrame(), null, null);
	}

	@Override
	public JSON optDirective() {
		return null;
	}

}
