/*
 * Maps packed palette indices to ARGB colors and draws pictures and bitmap text with them. The
 * constructor loads a six by six by six color cube from an image into data. getARGB picks an entry
 * from three hex digits of an index and passes it through the palette's tint. Pictures are wrapped
 * first in a coloring method, then in the tint, and handed to the shared ImageLoader to draw.
 * drawString walks text line by line, applying inline directives that change color, font, wave,
 * glitch and shake for the rest of the call.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.filters.Filter;
import net.dorneto.inceptus.frontend.view.filters.GrayscaleFilter;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.AbstractPalette;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.inceptus.view.Pindxed;

public class Palette extends AbstractPalette {

    /**
     * Each VAR_GRAY value below is the shared channel of the matching VAR_COLOR, for example 0x77
     * is 119 and 0xcc is 204.
     */
    public static final int VAR_COLOR_0 = 0xff000000;
    public static final int VAR_COLOR_1 = 0xff777777;
    public static final int VAR_COLOR_2 = 0xffcccccc;
    public static final int VAR_COLOR_3 = 0xffffffff;

    public static final int VAR_GRAY_0 = 0;
    public static final int VAR_GRAY_1 = 119;
    public static final int VAR_GRAY_2 = 204;
    public static final int VAR_GRAY_3 = 255;

    public enum TintKind {
        NORMAL, GRAY, GRAYISH, RECOLOR
    }

    /**
     * COLORIZE never reads the appearance, so drawing with this method accepts a null
     * BlockAppearance.
     */
    public static final ColoringMethod DEFAULT_COLORING_METHOD
       = new ColoringMethod(ColoringMethod.Kind.COLORIZE, null);

    /**
     * Holds 256 slots, but init fills only the 216 cube entries, indices 0 to 215.
     */
    protected int[] data;
    public final TintKind tint;
    /**
     * Stays null for NORMAL and RECOLOR, so applyTint leaves components unchanged for those tints.
     */
    protected Filter tintFilter;

    public Palette(TintKind tint) {
        super();
        data = new int[256];
        this.tint = tint;
        init();

        if (tint == TintKind.GRAY)
            tintFilter = new GrayscaleFilter(1.0f);
        else if (tint == TintKind.GRAYISH)
            tintFilter = new GrayscaleFilter(0.5f);
    }

    /**
     * Splits into red, green, blue, alpha. The alpha shift sign-extends, so 0xff336699 yields
     * {0x33, 0x66, 0x99, -1}, and fromComponents still rebuilds 0xff000000 from -1 << 24. out may
     * be null, in which case a new array is made.
     */
    public static int[] components(int[] out, int c) {
        if (out == null)
            out = new int[4];
        out[0] = (int)((c & 0xff0000) >> 16);
        out[1] = (int)((c & 0x00ff00) >>  8);
        out[2] = (int)(c & 0xff);
        out[3] = (int)((c & 0xff000000) >> 24);
        return out;
    }
    public static int fromComponents(int[] comp) {
        return (comp[3] << 24) | (comp[0] << 16) | (comp[1] << 8) | comp[2];
    }

    /**
     * Reads the cube from the first six rows of the image: row r, column b + 6*g.
     */
    protected void init() {
        ImageLoader loader = Assets.getInstance().getLoader(ImageLoader.class);
        BufferedImage bmp = loader.get("/palette.png");
        for (int r = 0; r < 6; r++)
            for (int g = 0; g < 6; g++)
                for (int b = 0; b < 6; b++) {
                    int c = bmp.getRGB(b+6*g, r);
                    data[getIndex(r, g, b)] = c;
                }
    }
    /**
     * Example: r 5, g 2, b 3 gives 2 + 18 + 180 = 200.
     */
    protected int getIndex(int r, int g, int b) {
        return g + b*6 + r*6*6;
    }

    protected int[] applyTint(int[] components) {
        if (tintFilter != null)
            tintFilter.applyPixel(components);
        return components;
    }
    protected Picture applyTint(Picture p) {
        if (tint == TintKind.GRAY)
            p = new Pictures.Grayscale(p, 1.0f);
        else if (tint == TintKind.GRAYISH)
            p = new Pictures.Grayscale(p, 0.5f);
        return p;
    }

    /**
     * Each index digit selects one cube axis. Example: pindx 0x523 gives r 5, g 2, b 3, which is
     * slot 200, loaded from image column 15, row 5. The result then goes through the tint filter,
     * if any.
     */
    @Override
    public int getARGB(int pindx) {
        validate(pindx);
        return fromComponents(applyTint(components(null,
                data[getIndex((pindx & 0xf00) >> 8,
                        (pindx & 0x0f0) >> 4, pindx & 0x00f)])));
    }

    /**
     * Resolves the four indices in slot order 0 to 3, as the Colorize and Recolor pictures expect.
     */
    public int[] pindxedToARGBArray(IPindxed in) {
        return new int[] {
                getARGB(in.getPindx0()),
                getARGB(in.getPindx1()),
                getARGB(in.getPindx2()),
                getARGB(in.getPindx3())
        };
    }

    public Color getColor(int pindx) {
        return new Color(getARGB(pindx), true);
    }

    /**
     * Wraps pic without drawing it. Tints other than RECOLOR are not applied here; drawPicture
     * adds them afterwards. Any unlisted kind throws.
     */
    public Picture applyColoringMethod(ColoringMethod coloring,
            BlockAppearance appearance,
            Picture pic, IPindxed clrs) {
        if (coloring.kind() == ColoringMethod.Kind.COLORIZE) {
            if (tint == TintKind.RECOLOR)
                return new Pictures.Recolor(pic, pindxedToARGBArray(clrs));
            return new Pictures.Colorize(pic, pindxedToARGBArray(clrs));
        }
        else if (coloring.kind() == ColoringMethod.Kind.HUESHIFT) {
            return new Pictures.Hueshift(pic, getARGB(clrs.getPindx2()));
        }
        else if (coloring.kind() == ColoringMethod.Kind.PALETTESWAP) {
            // Looks up the rotation list by the appearance's palette name, so PALETTESWAP needs a
            // non-null appearance with a known name.
            List<Map<Integer,Integer>> rotations =
                    coloring.paletteSwaps().get(appearance.paletteName());
            // The variant picks a rotation cyclically. Example: variant -7 with three rotations
            // gives 7 % 3 = 1.
            return new Pictures.PaletteSwap(pic, rotations.get(
                    Math.abs(appearance.paletteVariant())
                    % rotations.size()));
        }
        else if (coloring.kind() == ColoringMethod.Kind.GRAYSCALE) {
            return new Pictures.Grayscale(pic, 1.0f);
        }
        else if (coloring.kind() == ColoringMethod.Kind.INVERT) {
            return new Pictures.Invert(new Pictures.Grayscale(pic, 1.0f));
        }
        else {
            throw new RuntimeException("Unhandled coloring method "
                    + coloring.toString());
        }
    }

    /**
     * The coloring method runs first and the tint wraps its result, so a gray palette also grays
     * colorized, hue-shifted or swapped pictures.
     */
    public void drawPicture(Graphics2D g, Picture pic,
            int x, int y, IPindxed clrs, ColoringMethod coloring,
            BlockAppearance appearance) {
        if (clrs == null)
            clrs = Pindxed.DEFAULT;

        Assets.getInstance().getLoader(ImageLoader.class).
            draw(g, applyTint(applyColoringMethod(coloring,
                    appearance, pic, clrs)), x, y);
    }

    public void drawPicture(Graphics2D g, Picture pic,
            int x, int y, IPindxed clrs) {
        drawPicture(g, pic, x, y, clrs, DEFAULT_COLORING_METHOD, null);
    }
    public void drawPicture(Graphics2D g, Picture pic,
            int x, int y) {
        drawPicture(g, pic, x, y, null);
    }

    /**
     * Gives a vertical offset that moves over time and, when spaceFreq is nonzero, varies along x
     * to make a ripple.
     */
    private static class WaveFunction {
        private double amplitude, timeFreq, spaceFreq;

        public WaveFunction(int amp, double tF, double sF) {
            amplitude = amp;
            timeFreq = tF;
            spaceFreq = sF;
        }

        /* Function of x is
         *  amplitude * sin(timeFreq * timeSeconds + spaceFreq * x)
         */
        public int offsetAtX(int x) {
            // The clock is read on every call, so each glyph's offset follows the current time.
            double timeSec = (int)(new Date().getTime()) / 1000.0;
            return (int)(amplitude * Math.sin(timeFreq * timeSec + spaceFreq * x));
        }

        private static boolean errored = false;

        /**
         * Example: "4,2.5" gives amplitude 4, time frequency 2.5, space frequency 0.0, so the
         * whole run bobs up to 4 pixels in step. Missing values default to 1.0 and 0.0.
         */
        public static WaveFunction parse(String str) {
            // [amplitude], [time freq.], [space freq.]
            String[] args = str.split(",");
            // Returning null switches the wave off in drawString.
            if (args.length == 0 || args[0].equals("off")
                    || args[0].equals("reset") || args[0].equals("")) {
                return null;
            }
            try {
                int amp = Integer.parseInt(args[0]);
                double tFreq = 1.0;
                if (args.length > 1) {
                    tFreq = Double.parseDouble(args[1]);
                }
                double sFreq = 0.0;
                if (args.length > 2) {
                    sFreq = Double.parseDouble(args[2]);
                }
                return new WaveFunction(amp, tFreq, sFreq);
            }
            catch (NumberFormatException e) {
                // errored is static and shared by all parses, so only the first bad value ever
                // prints a stack trace. Every bad value still returns null.
                if (!errored)
                    e.printStackTrace();
                errored = true;
                return null;
            }
        }
    }

    public interface TextCommandCallback {
        void runCommand(String cmd);
    }

    private static final IPindxed shadowColors = new Pindxed(0, 0, 0, 0);
    private static final float shadowAlpha = 1.0f;

    /**
     * Directives change state only until the end of this call. Each visible character is drawn at
     * the current pen position, which then advances by the current font's width.
     */
    public void drawString(Graphics2D g, BitmapFont font, String str,
            int x, int y, IPindxed clrs, boolean centered,
            TextCommandCallback callback, boolean shadow) {
        int origX = x; // Remember original left x coord

        // Values for flicker effect
        long n = new Date().getTime() / 100;
        // With flicker effects off, the seed depends only on the position, so a string redrawn at
        // the same place glitches the same way each frame. Otherwise the seed changes every 100
        // ms.
        if (!FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FLICKER_EFFECTS))
            //not reliably a constant, but good enough for normal use
            n = x + y;
        Random rn = new Random(n);

        // A copy of clrs, so color directives do not alter the caller's object. "color:reset"
        // returns to it.
        final Pindxed defClr;
        if (clrs != null)
            defClr = new Pindxed(clrs);
        else
            defClr = new Pindxed();
        Pindxed currentClr = defClr;
        BitmapFont currentFont = font;
        WaveFunction wave = null;
        boolean flickerOnMail = false;

        // Chosen once per call, so every shaken glyph in the string moves by the same fraction of
        // shakeX and shakeY.
        double shakeRandX = Math.random(), shakeRandY = Math.random();
        int shakeX = 0, shakeY = 0;

        for (String line : StringUtil.splitLines(str)) {
            // Moves x left by half the visible line width. Example: 10 visible characters at width
            // 8 shift x by 40. It uses the font active at the start of the line.
            if (centered)
                x -= GameDialog.stripTextDirectives(line).length()
                        *currentFont.getCharW()/2;
            for (int i = 0; i < line.length(); i++) {
                String dir = GameDialog.readDirective(line, i);
                if (dir != null) {
                    if (dir.equals("color:reset")) {
                        currentClr = defClr;
                    }
                    else if (dir.startsWith("color:p")) {
                        // The hex digits after "color:p" replace slot 0 only. Example:
                        // "color:p523" sets it to 0x523.
                        currentClr = currentClr.set(0, Integer.parseInt(
                                dir.substring("color:p".length()), 16));
                    }
                    else if (dir.equals("font:reset")) {
                        currentFont = font;
                    }
                    else if (dir.startsWith("font:")) {
                        String newFontName = dir.substring("font:".length());
                        currentFont = Assets.getInstance()
                                .getRegistry(BitmapFontRegistry.class)
                                .get(newFontName);
                    }
                    else if (dir.startsWith("cmd:")) {
                        String cmd = dir.substring("cmd:".length());
                        if (callback != null) {
                            callback.runCommand(cmd);
                        }
                    }
                    else if (dir.startsWith("wave:")) {
                        // A bad or "off" argument leaves wave null, which stops the effect.
                        wave = WaveFunction.parse(
                                dir.substring("wave:".length()));
                    }
                    else if (dir.startsWith("glitch:")) {
                        // Anything but "true" (any case) turns the glitch off.
                        flickerOnMail = Boolean.parseBoolean(
                                dir.substring("glitch:".length()));
                    }
                    else if (dir.startsWith("shake:")) {
                        String shakeArgs = dir.substring("shake:".length());
                        if (shakeArgs.equals("reset")) {
                            shakeX = shakeY = 0;
                        }
                        else {
                            String[] shakeXY = shakeArgs.split(",");
                            // Needs both numbers, as in "shake:3,2". Each is scaled by the random
                            // fractions picked above.
                            shakeX = Integer.parseInt(shakeXY[0]);
                            shakeY = Integer.parseInt(shakeXY[1]);
                        }
                    }
                    else if (dir.equals("reset")) {
                        currentClr = defClr;
                        currentFont = font;
                        wave = null;
                        flickerOnMail = false;
                        shakeX = shakeY = 0;
                    }
                    // Adds the directive's length plus two, and the loop's own increment moves one
                    // more before the next character is read.
                    i += dir.length() + 2;
                }
                else {
                    int waveOffsetY = 0, glitchOffsetY = 0;
                    if (wave != null)
                        waveOffsetY = wave.offsetAtX(x);
                    char ch = line.charAt(i);
                    // This character alternates between 'G' and 'M' as bit 3 of the millisecond
                    // clock flips, that is every 8 ms.
                    if (ch == (char)149) {
                        if ((new Date().getTime() & 0x8) == 0)
                            ch = 'G';
                        else
                            ch = 'M';
                    }
                    Picture pic = currentFont.getChar(ch);
                    // When glitching, each glyph has a one in two chance of being swapped for a
                    // random piece of the font.
                    if (flickerOnMail && rn.nextInt(2) != 0)
                        pic = currentFont.randomSubimage(rn);
                    if (flickerOnMail) {
                        // Adds -1, 0 or 1 pixels of vertical jitter.
                        glitchOffsetY = rn.nextInt(3) - 1;
                    }
                    int totalShakeX = (int) (shakeX * shakeRandX);
                    int totalShakeY = glitchOffsetY + waveOffsetY
                            + (int) (shakeY * shakeRandY);
                    // Two shadow copies, one pixel down and one pixel down and right, are drawn
                    // before the glyph so it covers them. The finally block restores the composite
                    // even if drawing throws.
                    if (shadow) {
                        Composite ca = g.getComposite();
                        try {
                            drawPicture(g, pic, x + totalShakeX,
                                    y + totalShakeY + 1, shadowColors);
                            drawPicture(g, pic, x + totalShakeX + 1,
                                    y + totalShakeY + 1, shadowColors);
                        }
                        finally {
                            g.setComposite(ca);
                        }
                    }
                    drawPicture(g, pic, x + totalShakeX, y + totalShakeY,
                            currentClr);
                    // A tab advances four character widths in all: the one here plus three more.
                    x += currentFont.getCharW();
                    switch (line.charAt(i)) {
                    case '\t':
                        x += 3*currentFont.getCharW();
                        break;
                    default:
                        break;
                    }
                }
            }
            // Line height comes from the font active at the end of the line. x returns to the
            // original left edge, undoing any centering shift.
            y += currentFont.getCharH();
            x = origX;
        }
    }

    public void drawString(Graphics2D g, BitmapFont font, String str,
            int x, int y, IPindxed clrs, boolean centered,
            TextCommandCallback callback) {
        drawString(g, font, str, x, y, clrs, centered, callback, false);
    }

    public void drawString(Graphics2D g, BitmapFont font, String str,
            int x, int y, IPindxed clrs, boolean centered) {
        drawString(g, font, str, x, y, clrs, centered, null);
    }
    public void drawString(Graphics2D g, BitmapFont font, String str,
            int x, int y, IPindxed clrs) {
        drawString(g, font, str, x, y, clrs, false);
    }
    public void drawString(Graphics2D g, BitmapFont font, String str,
            int x, int y) {
        drawString(g, font, str, x, y, null);
    }

}
