/*
 * A screen effect that pulls a scene's tiles apart and then closes them again, while drawing a
 * faded, wobbling image behind them. Timing counts from the scene time at construction and is
 * split into four stages: expand, hold, contract, then finished. stage, stageStart, stageDuration
 * and stageProgress are all worked out again from the elapsed time on each call. getTileSpacing
 * raises spacing from 1 to amplitude and back, and getTilesOffset shifts the grid by a matching
 * amount. Both return null once finished or when the glitch effects option is off. drawBackground
 * scales the image by overall progress, and randomizeImage may swap the image for a random
 * screenshot or drop it.
 */
package net.dorneto.inceptus.model.screeneffect;

import assets.Assets;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.util.LegendFileUtil;

public class TileGapsEffect implements IScreenEffect {
    private static final long serialVersionUID = 1L;

    /**
     * Scene time at construction. Every stage boundary is an offset from it.
     */
    private long timeStart;
    private long expandDuration;
    private long holdDuration;
    private long contractDuration;
    private double amplitude;
    private Scene scene;
    private double wobbleAmplitude;
    private double wobbleFreq;
    private double distantGlitchSize;
    /**
     * Not serialized, so it is null after deserialization unless randomizeImage sets it again.
     * drawBackground skips the image while it is null.
     */
    private transient BufferedImage distantGlitch;

    public TileGapsEffect(Scene scene, long expandDuration, long holdDuration,
            long contractDuration, double amplitude, double distantGlitchSize) {
        timeStart = scene.getTime();
        this.expandDuration = expandDuration;
        this.holdDuration = holdDuration;
        this.contractDuration = contractDuration;
        this.scene = scene;
        this.amplitude = amplitude;
        this.distantGlitchSize = distantGlitchSize;

        // Relative amplitude. getTilesOffset multiplies it by the base offset, and drawBackground
        // multiplies it by the image scale.
        wobbleAmplitude = 0.06125;
        // Radians per unit of elapsed scene time, so one full wobble cycle takes 2π/0.00333, about
        // 1885 units.
        wobbleFreq = 0.0033333333333333335;

        ImageLoader il = Assets.getInstance().getLoader(ImageLoader.class);
        distantGlitch = il.get("/images/distantglitch.png");
    }

    /**
     * The suffix test is case-sensitive: "a.png" is accepted, but "a.PNG" and "a.jpeg" are not.
     */
    private static class ImageFilenameFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            return name.endsWith(".png") || name.endsWith(".jpg");
        }
    }

    /**
     * Filled by the first randomizeImage call that gets past the 30% branch, then reused by every
     * instance.
     */
    private static List<File> randomImages = null;

    public void randomizeImage()
    {
        // About three calls in ten clear the image, so drawBackground draws only the dark wash.
        if (Math.random() < 0.3)
            distantGlitch = null;
        else {
            try {
                if (randomImages == null) {
                    randomImages = new ArrayList<File>();
                    String f = LegendFileUtil.getGameLocalFile("screenshots/").getAbsolutePath() + "/";
                    FileUtil.listRecursive(randomImages, new File(f), new ImageFilenameFilter());
                }
                // Any failure while listing or reading is printed, and the previous image stays in
                // place because the assignment never happens.
                distantGlitch = ImageIO.read(RandUtil.uniformChoice(new Random(), randomImages));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private long elapsed()
    {
        return scene.getTime() - timeStart;
    }

    /**
     * Example with expand 1000, hold 500 and contract 1000: elapsed 1200 gives stage 1, elapsed
     * 2600 gives stage 3.
     */
    private int stage()
    {
        long elapsed = elapsed();
        if (elapsed < expandDuration)
            return 0;
        else if (elapsed < expandDuration + holdDuration)
            return 1;
        else if (elapsed < expandDuration + holdDuration + contractDuration)
            return 2;
        else
            return 3;
    }

    private long stageStart() {
        switch (stage()) {
        case 0:
            return timeStart;
        case 1:
            return timeStart + expandDuration;
        case 2:
            return timeStart + expandDuration + holdDuration;
        default:
            return timeStart + expandDuration + holdDuration + contractDuration;
        }
    }

    private long stageDuration() {
        switch (stage()) {
        case 0:
            return expandDuration;
        case 1:
            return holdDuration;
        case 2:
            return contractDuration;
        default:
            // In the finished stage this huge duration keeps stageProgress at about 0.
            return Long.MAX_VALUE;
        }
    }

    private long totalDuration()
    {
        return expandDuration + holdDuration + contractDuration;
    }

    /**
     * Not clamped, so it goes past 1 once the effect ends. With a total of 2500, elapsed 1250
     * gives 0.5.
     */
    private double totalProgress()
    {
        return elapsed() / (double)(totalDuration());
    }

    /**
     * Clamped to 0..1. With the durations above at elapsed 1200, stageStart is timeStart+1000, so
     * progress is 200/500 = 0.4.
     */
    private double stageProgress()
    {
        return Math.max(0., Math.min(1., (scene.getTime() - stageStart()) /
                (double)(stageDuration())));
    }

    @Override
    public void applyTransform(Graphics2D g) {}

    @Override
    public void drawForeground(ViewDrawer v, Graphics2D g, Rect2I area) {
    }

    @Override
    public void drawBackground(ViewDrawer v, Graphics2D g, Rect2I area) {
        // Near-transparent black wash over the whole area, alpha 2 out of 255.
        g.setColor(new Color(0,0,0,2));
        g.fillRect(area.x, area.y, area.w, area.h);

        double scale = totalProgress();
        if (distantGlitch != null) {

            // Image scale grows from 0.9 to 1.1 times distantGlitchSize over the effect. With size
            // 0.5 and progress 0.5 the scale is 0.5, and alpha is its square, 0.25.
            scale = Math.max(0., Math.min(1., distantGlitchSize * (0.9 + 0.2*scale)));
            // The caller's composite is restored in finally, so later drawing is not left
            // translucent, even if drawing fails.
            Composite composite = g.getComposite();
            try {
                g.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, (float)(scale*scale)));
                Vec2I size = new Vec2I ((int)(area.w*scale), (int)(area.h*scale));
                // Centres the scaled image in the area, then adds a cosine/sine offset scaled by
                // the wobble amplitude and by scale.
                Vec2I pos = area.center().subtract(
                        size.toVec2D().multiply(0.5)).floor().add(
                                (int)(wobbleAmplitude*scale*Math.
                                        cos(elapsed() * wobbleFreq)),
                                (int)(wobbleAmplitude*scale*Math.
                                        sin(elapsed() * wobbleFreq)));
                g.drawImage(distantGlitch, pos.x, pos.y, size.x, size.y,
                        null);
                // Dims the image with half-opaque near-black, drawn under the same composite
                // alpha.
                g.setColor(new Color(8, 8, 8, 128));
                g.fillRect(pos.x, pos.y, size.x, size.y);
            }
            finally {
                g.setComposite(composite);
            }
        }
    }

    /**
     * Base grid shift, equal to -(spacing-1) times half the scene extent, with spacing as in
     * getTileSpacing. For width 21, dx is 10, and amplitude 1.5 in the hold stage gives -5.
     */
    private Vec2D tilesOffsetBase() {
        double stageProgress = stageProgress();
        double dx = (scene.getWidth() - 1) / 2.;
        double dy = (scene.getHeight() - 1) / 2.;
        switch (stage()) {
        case 0:
            return new Vec2D(-(amplitude-1) * stageProgress * dx,
                    -(amplitude-1) * stageProgress * dy);
        case 1:
            return new Vec2D(-(amplitude-1) * dx, -(amplitude-1) * dy);
        case 2:
            return new Vec2D(-(amplitude-1) * (1-stageProgress) * dx,
                    -(amplitude-1) * (1-stageProgress) * dy);
        default:
            return null;
        }
    }

    /**
     * Reads the config on each call, so switching the option takes effect on the next frame.
     */
    private boolean disabled()
    {
        return !FrontendConfig.getConfig().get(
                FrontendConfig.BoolOption.GLITCH_EFFECTS);
    }

    @Override
    public Vec2D getTilesOffset() {
        if (disabled())
            return null;
        Vec2D base = tilesOffsetBase();
        if (base == null)
            return null;
        else
            return new Vec2D(
                    base.x + wobbleAmplitude * base.x *
                                Math.sin(elapsed() * wobbleFreq),
                    base.y + wobbleAmplitude * base.y *
                                Math.cos(elapsed() * wobbleFreq));
    }

    @Override
    public Vec2D getTileSpacing() {
        if (disabled())
            return null;
        double stageProgress = stageProgress();
        switch (stage()) {
        case 0:
            return new Vec2D(1 + (amplitude-1)*stageProgress,
                    1 + (amplitude-1)*stageProgress);
        case 1:
            return new Vec2D(amplitude, amplitude);
        case 2:
            return new Vec2D(1 + (amplitude-1)*(1-stageProgress),
                    1 + (amplitude-1)*(1-stageProgress));
        default:
            return null;
        }
    }

    @Override
    public boolean isTileBackgroundEnabled() {
        return true;
    }

}
