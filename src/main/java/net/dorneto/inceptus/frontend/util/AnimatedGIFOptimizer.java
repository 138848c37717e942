package net.dorneto.inceptus.frontend.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.IIOImage;
import javax.imageio.metadata.IIOMetadata;

/**
 * Takes frames and produces the frames of an animated GIF, optimized for
 * storage: repeated frames are merged into one with a longer delay, and each
 * stored frame typically holds only the differences from the previous frame.
 */
public class AnimatedGIFOptimizer {
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    /**
     * Builds frame metadata from an accumulated delay; it must be set before flush emits a frame.
     */
    public static interface IMetadataGenerator { IIOMetadata get(long time); }
    protected IMetadataGenerator metagen;
    protected long delayTime;
    /**
     * buffer is the pending difference frame, whole is the full image it represents, and previous
     * is the full image the next difference is taken against.
     */
    protected BufferedImage buffer, whole, previous;

    public void setMetadataGenerator(IMetadataGenerator metagen) {
        this.metagen = metagen;
    }

    /**
     * Emits the buffered difference frame, if any, with its accumulated delay.
     * 
     * @return the buffered frame, or null if there was no buffered frame
     * @see #frame(BufferedImage, long)
     */
    public IIOImage flush() {
        if (buffer == null) return null;
        BufferedImage tmp = buffer;
        buffer = null;
        previous = whole;
        whole = null;
        IIOImage tmpi = new IIOImage(tmp, null, metagen.get(delayTime));
        delayTime = 0;
        return tmpi;
    }

    protected void setupBuffer(BufferedImage src) {
        buffer = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Reports a frame to the optimizer. If the frame is equal to the last
     * frame, its delay is added to the buffered frame. Otherwise the buffered
     * frame is flushed and the difference from the previous frame is buffered.
     * 
     * @param whole the full view
     * @param delayTime delay time, as reported by the frame generator
     * @return the previously buffered frame, or null if nothing was flushed
     * @see #flush()
     */
    public IIOImage frame(BufferedImage whole, long delayTime) {
        // After a flush, whole is null, so the next frame always starts a new buffer even if it is
        // identical.
        if (this.whole != null && equalFrames(this.whole, whole)) {
            this.delayTime += delayTime;
            return null;
        }
        IIOImage flush = flush();
        setupBuffer(whole);
        // The first frame has no previous and is stored whole; later ones keep only changed
        // pixels, with the rest left transparent.
        difference(buffer, previous, whole);
        this.whole = whole;
        // Keeps the next difference relative to the frame just reported, not the last emitted one.
        previous = this.whole;
        this.delayTime = delayTime;
        return flush;
    }

    protected boolean equalFrames(BufferedImage i, BufferedImage j) {
        // Compares exact ARGB values. The sizes must match; the assert checks this only when
        // assertions are enabled.
        assert (i.getWidth() == j.getWidth() &&
                i.getHeight() == j.getHeight());
        for (int x = 0; x < i.getWidth(); x++)
            for (int y = 0; y < i.getHeight(); y++)
                if (i.getRGB(x, y) != j.getRGB(x, y))
                    return false;
        return true;
    }

    protected void difference(BufferedImage frame, BufferedImage lastFrame,
                              BufferedImage currentFrame) {
        Graphics2D g = frame.createGraphics();
        if (lastFrame == null) {
            g.drawImage(currentFrame, 0, 0, null);
            return;
        }
        g.setColor(TRANSPARENT);
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++)
                if (lastFrame.getRGB(x, y) !=
                    currentFrame.getRGB(x, y)) {
                    frame.setRGB(x, y, currentFrame.getRGB(x, y));
                }
    }
}
