/*
 * Appends an ending frame to a recorded GIF. It rebuilds the GIF's final picture, draws a stats
 * panel for the given score over it, and writes a new GIF of the old frames plus that panel frame.
 * getLastFrame decodes and layers every frame, drawStats paints the panel, and suffix ties them
 * together and points score.imageFile at the new file. The lazily loaded font is the only instance
 * state.
 */
package net.dorneto.inceptus.frontend.util;

import assets.Assets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.util.Challenge;
import net.dorneto.inceptus.util.ChallengeScore;
import net.dorneto.inceptus.view.Pindxed;

public class TimelapseSuffix {
    public static final int
        SUFFIX_SECONDS = 5;

    private BitmapFont font;

    public BitmapFont getFont() {
        // Loaded on first use from the asset registry and cached for later calls.
        if (font == null)
            font = Assets.getInstance().getRegistry(BitmapFontRegistry.class).getDefault();
        return font;
    }

    public void setFont(BitmapFont font) {
        this.font = font;
    }

    public static BufferedImage getLastFrame(ChallengeScore score)
    throws IOException {
        BufferedImage canvas = null;
        File file = new File(score.imageFile);

        // The stream is opened before the reader check, so it is closed by hand when no GIF reader
        // is found.
        ImageReader ir = AnimatedGIF.findGIFReader();
        ImageInputStream iis = new FileImageInputStream(file);
        if (ir == null) {
            iis.close();
            throw new IOException("Unable to decode GIF");
        }
        try {
            // Seeking stays allowed and metadata is ignored; getNumImages(true) then scans the
            // whole file to count frames.
            ir.setInput(iis, false, true);

            int min = ir.getMinIndex();
            int num = ir.getNumImages(true);
            System.out.println(num+" frames to draw");
            for (int i = min; i < min+num; i++) {
                BufferedImage blit = ir.read(i);
                // The canvas takes the first frame's size, and each frame is drawn at the origin
                // over the earlier ones, so its transparent pixels keep what came before; with
                // zero frames null is returned.
                if (canvas == null) {
                    canvas = new BufferedImage(blit.getWidth(), blit.getHeight(),
                                               BufferedImage.TYPE_INT_ARGB);
                }
                canvas.createGraphics().drawImage(blit, 0, 0, null);
            }
        } finally {
            iis.close();
            ir.dispose();
        }
        return canvas;
    }

    protected static ConvolveOp getGaussianBlurFilter(int radius) {
        if (radius < 1) {
            throw new IllegalArgumentException("Radius must be >= 1");
        }

        int size = radius * 2 + 1;
        float[] data = new float[size * size];

        // With radius 4 the kernel is 9 by 9 and sigma is about 1.33, so a corner cell at distance
        // squared 32 gets about exp(-9) of the centre weight.
        float sigma = radius / 3.0f;
        float twoSigmaSq = 2.0f * sigma * sigma;
        float sigmaRoot = (float) Math.sqrt(twoSigmaSq * Math.PI);
        float total = 0.0f;

        int index = 0;
        for (int row = -radius; row <= radius; row++) {
            for (int col = -radius; col <= radius; col++) {
                float distance = row * row + col * col;
                data[index] = (float) Math.exp(-distance / twoSigmaSq) / sigmaRoot;
                total += data[index];
                index++;
            }
        }

        // Dividing by the total makes the weights sum to 1, which keeps brightness and cancels the
        // constant sigmaRoot divisor.
        for (int j = 0; j < data.length; j++) {
            data[j] /= total;
        }

        Kernel kernel = new Kernel(size, size, data);
        // EDGE_NO_OP leaves border pixels within the radius unblurred, copied from the source.
        return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    }

    protected static BufferedImage dropLight(BufferedImage b, Color color) {
        BufferedImage n = new BufferedImage(b.getWidth(), b.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        // Blur the whole image, then keep only its alpha channel (scaled by
        // the color's alpha) combined with the color's RGB.
        int alpha = color.getAlpha();
        int cc    = color.getRGB() & 0x00ffffff; // color channels only
        n.createGraphics().drawImage(b, getGaussianBlurFilter(4), 0, 0);
        // Shift binds looser than multiply, so a blurred alpha of 200 with a color alpha of 128
        // gives 200*128/256 = 100 in the top byte.
        for (int x = 0; x < n.getWidth(); x++)
            for (int y = 0; y < n.getHeight(); y++)
                n.setRGB(x, y, cc |
                    ((n.getRGB(x, y) >> 24) & 0xff) * alpha / 256 << 24); // poach alpha channel
        return n;
    }

    protected void drawStats(BufferedImage out, ChallengeScore score) {
        Graphics2D d = out.createGraphics();
        ViewDrawer drawer = new ViewDrawer(null, null);
        Palette pal = Palettes.getDefaultPalette();
        SpriteFactory factory = new SpriteFactory(drawer, d, pal, null);

        // Text rows step down 16 pixels from r.y+36; the panel's top row carries the outcome on
        // the left and the date on the right.
        Rect2I r = new Rect2I(24, 24, 272, 144);
        NinePatch.get("dialogue").renderer(pal, Pindxed.DEFAULT).draw(d, r);

        Pindxed white = Pindxed.REVERSE;
        String s;

        s = score.playerName + (score.win ? " won!" : " died...");
        pal.drawString(d, getFont(), s, r.x+16, r.y+8, white, false, null, true);

        s = score.getFormattedJustDate();
        // Right-aligns by assuming 8 pixels per character plus one spare: a 10-character string
        // starts 88 pixels left of r.right().
        pal.drawString(d, getFont(), s, r.right()-(s.length()+1)*16/2, r.y+8, white, false, null, true);

        s = Challenge.fromBoardId(score.board).name;
        pal.drawString(d, getFont(), s, r.x+16, r.y+36, white, false, null, true);

        s = "Money: $"+score.coins;
        pal.drawString(d, getFont(), s, r.x+16, r.y+52, white, false, null, true);

        s = "Time: "+score.getFormattedDuration();
        pal.drawString(d, getFont(), s, r.x+16, r.y+68, white, false, null, true);

        s = "Memories: ";
        pal.drawString(d, getFont(), s, r.x+16, r.y+84, white, false, null, true);
        {
            // Artifact sprites are placed 12 pixels apart from r.x+104; restoring the saved
            // transform keeps the later text where it belongs.
            AffineTransform before = d.getTransform();
            d.translate(r.x+104, r.y+88);
            for (String a : score.artifacts) {
                ItemRegistry.generate(a).createSprite(factory).draw();
                d.translate(12, 0);
            }
            d.setTransform(before);
        }

        s = "Seed: ";
        pal.drawString(d, getFont(), s, r.x+16, r.y+100, white, false, null, true);

        s = score.seed;
        pal.drawString(d, getFont(), s, r.x+72, r.y+100, white, false, null, true);

        if (score.win) {
            s = "Congratulations " + score.playerName + "!";
            pal.drawString(d, getFont(), s, r.x+16, r.y+128, white, false, null, true);
        } else {
            s = "RIP " + score.playerName + "...";
            pal.drawString(d, getFont(), s, r.x+16, r.y+128, white, false, null, true);
        }

        d.dispose();
    }

    public void suffix(ChallengeScore score) throws IOException {
        BufferedImage lastFrame = getLastFrame(score);
        // The stats are drawn on a copy so the decoded last frame is left as it was.
        BufferedImage n = new BufferedImage(lastFrame.getWidth(), lastFrame.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        n.createGraphics().drawImage(lastFrame, 0, 0, null);

        drawStats(n, score);


        File path = new File(score.imageFile);

        // createTempFile picks two unique names; both files are deleted again so only the names
        // are kept for the copy and the recorder to write.
        File cpath = File.createTempFile("timelapse", ".gif");
        File dpath = File.createTempFile("timelapse", ".gif");
        cpath.delete();
        // The old GIF at score.imageFile is handed to FileUtil.copy together with cpath, and the
        // recorder later reads its frames back from cpath.
        FileUtil.copy(cpath, path);
        dpath.delete();

        AnimatedGIFRecorder recorder = new AnimatedGIFRecorder(dpath, 2L,
                n.getWidth(), n.getHeight()
        );
        // The recorder is closed even if reading or writing a frame fails, and score.imageFile
        // only moves to the new GIF after both succeed.
        try {
            recorder.readFrames(cpath);

            recorder.frame(n, 500L);
        } finally {
            recorder.close();
        }
        score.imageFile = dpath.getAbsolutePath();
    }
}
