package net.dorneto.inceptus.view;

import java.io.Serializable;

import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;

/** Immutable set of four pindx color values. Each pindx holds one RGB level
 * per hex digit, in the form 0xRGB. */
public class Pindxed implements IPindxed, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set only in constructors; every modifier below returns a new instance and leaves this one
     * unchanged.
     */
    protected final int pindx1, pindx2, pindx3, pindx0;

    /**
     * Defaults 0, 0x222, 0x444, 0x555, the ramp DEFAULT holds and REVERSE flips.
     */
    public Pindxed() {
        this.pindx0 = 0;
        this.pindx1 = 0x222;
        this.pindx2 = 0x444;
        this.pindx3 = 0x555;
    }

    public Pindxed(int pindx0) {
        this.pindx0 = pindx0;
        this.pindx1 = 0x222;
        this.pindx2 = 0x444;
        this.pindx3 = 0x555;
    }

    /**
     * Two values fill slots 1 and 2, not 0 and 1; slot 0 stays 0 and slot 3 stays 0x555. fromJSON
     * and SpriteTweaks.colorize(int, int) both go through here.
     */
    public Pindxed(int pindx1, int pindx2) {
        this.pindx0 = 0;
        this.pindx1 = pindx1;
        this.pindx2 = pindx2;
        this.pindx3 = 0x555;
    }

    public Pindxed(int pindx0, int pindx1, int pindx2, int pindx3) {
        this.pindx0 = pindx0;
        this.pindx1 = pindx1;
        this.pindx2 = pindx2;
        this.pindx3 = pindx3;
    }

    /**
     * Copies the four values out of parent; a null parent throws NullPointerException.
     */
    public Pindxed(IPindxed parent) {
        pindx0 = parent.getPindx0();
        pindx1 = parent.getPindx1();
        pindx2 = parent.getPindx2();
        pindx3 = parent.getPindx3();
    }


    @Override
    public int getPindx0() {
        return pindx0;
    }

    @Override
    public int getPindx1() {
        return pindx1;
    }

    @Override
    public int getPindx2() {
        return pindx2;
    }

    @Override
    public int getPindx3() {
        return pindx3;
    }


    /** Return a copy with the given pindx replaced by a new value.
     * @param index 0 to 3
     * @param pindx new value at index index
     * @return copy with given pindx replaced
     * @throws IllegalArgumentException if index isn't 0 to 3 */
    public Pindxed set(int index, int pindx) {
        // Any index outside 0 to 3, negatives included, reaches the exception.
        if (index == 0)
            return new Pindxed(pindx, pindx1, pindx2, pindx3);
        else if (index == 1)
            return new Pindxed(pindx0, pindx, pindx2, pindx3);
        else if (index == 2)
            return new Pindxed(pindx0, pindx1, pindx, pindx3);
        else if (index == 3)
            return new Pindxed(pindx0, pindx1, pindx2, pindx);
        else
            throw new IllegalArgumentException("i = " + index);
    }


    /** Return a Pindxed with inverted coloring.
     * @param parent parent color
     * @return inverted color */
    public static IPindxed invert(IPindxed parent) {
        return new Pindxed(AbstractPalette.invert(parent.getPindx0()),
                AbstractPalette.invert(parent.getPindx1()),
                AbstractPalette.invert(parent.getPindx2()),
                AbstractPalette.invert(parent.getPindx3()));
    }


    /** Return a Pindxed where each color value is shifted to more red.
     * @param parent parent color
     * @return more red color */
    public static IPindxed moreRed(IPindxed parent) {
        return new Pindxed(moreRed(parent.getPindx0()),
                moreRed(parent.getPindx1()),
                moreRed(parent.getPindx2()),
                moreRed(parent.getPindx3()));
    }


    /** Return a pindx where the red value is raised halfway toward 5 and the
     * green and blue values are halved.
     * @param pindx the color
     * @return redder color */
    public static int moreRed(int pindx) {
        AbstractPalette.validate(pindx);
        int[] rgb = {(pindx >> 8) & 0xf, (pindx >> 4) & 0xf, (pindx & 0xf)};
        // Integer division throughout: 0x234 gives red (2+5)/2 = 3, green 3/2 = 1, blue 4/2 = 2,
        // so 0x312. Red 5 stays 5.
        rgb[0] = (rgb[0]+5)/2; // More red
        rgb[1] = rgb[1]/2; // Less green
        rgb[2] = rgb[2]/2; // Less blue
        return (rgb[0] << 8) | (rgb[1] << 4) | rgb[2];
    }


    /** Return a Pindxed where each color value is darkened.
     * @param parent parent color
     * @return darker color */
    public static IPindxed darken(IPindxed parent) {
        return new Pindxed(darken(parent.getPindx0()),
                darken(parent.getPindx1()),
                darken(parent.getPindx2()),
                darken(parent.getPindx3()));
    }


    /** Return a pindx where each of the RGB values is shifted to be darker, e.g. 5 -> 4, and 0 -> 0
     * @param pindx the color
     * @return darker color */
    public static int darken(int pindx) {
        AbstractPalette.validate(pindx);
        int[] rgb = {(pindx >> 8) & 0xf, (pindx >> 4) & 0xf, (pindx & 0xf)};
        // Each channel drops by one and is floored at 0: 0x502 becomes 0x401.
        rgb[0] = Math.max(rgb[0]-1, 0);
        rgb[1] = Math.max(rgb[1]-1, 0);
        rgb[2] = Math.max(rgb[2]-1, 0);
        return (rgb[0] << 8) | (rgb[1] << 4) | rgb[2];
    }


    /** Return a Pindxed where each color value is lighted.
     * @param parent parent color
     * @return lighter color */
    public static IPindxed lighten(IPindxed parent) {
        return new Pindxed(lighten(parent.getPindx0()),
                lighten(parent.getPindx1()),
                lighten(parent.getPindx2()),
                lighten(parent.getPindx3()));
    }


    /** Return a pindx where each of the RGB values is shifted to be lighter, e.g. 4 -> 5, and 5 -> 5.
     * @param pindx the color
     * @return lighter color */
    public static int lighten(int pindx) {
        AbstractPalette.validate(pindx);
        int[] rgb = {(pindx >> 8) & 0xf, (pindx >> 4) & 0xf, (pindx & 0xf)};
        // Each channel rises by one and is capped at 5: 0x345 becomes 0x455.
        rgb[0] = Math.min(rgb[0]+1, 5);
        rgb[1] = Math.min(rgb[1]+1, 5);
        rgb[2] = Math.min(rgb[2]+1, 5);
        return (rgb[0] << 8) | (rgb[1] << 4) | rgb[2];
    }


    /** Return a Pindxed where each color value is shifted toward being grayer.
     * @param parent parent color
     * @return grayer color */
    public static IPindxed grayer(IPindxed parent) {
        return new Pindxed(grayer(parent.getPindx0()),
                grayer(parent.getPindx1()),
                grayer(parent.getPindx2()),
                grayer(parent.getPindx3()));
    }


    /** Return a pindx where each of the RGB values is shifted toward being grayer.
     * @param pindx the color
     * @return grayer color */
    public static int grayer(int pindx) {
        AbstractPalette.validate(pindx);
        int[] rgb = {(pindx >> 8) & 0xf, (pindx >> 4) & 0xf, (pindx & 0xf)};
        // Integer average of the three channels, then each channel moves halfway to it, both
        // rounding down: 0x520 gives gray (5+2+0)/3 = 2 and result 0x321. A channel equal to gray
        // stays put.
        int gray = (rgb[0] + rgb[1] + rgb[2])/3;
        rgb[0] = (rgb[0] + gray)/2;
        rgb[1] = (rgb[1] + gray)/2;
        rgb[2] = (rgb[2] + gray)/2;
        return (rgb[0] << 8) | (rgb[1] << 4) | rgb[2];
    }


    /** @param parent parent color
     * @return a version of the parent with its four pindxs in reverse order */
    public static Pindxed swap4(IPindxed parent) {
        return new Pindxed(parent.getPindx3(), parent.getPindx2(), parent.getPindx1(), parent.getPindx0());
    }

    /**
     * Exchanges only slots 0 and 3; slots 1 and 2 keep their places.
     */
    public static Pindxed swapOuter(IPindxed parent) {
        return new Pindxed(parent.getPindx3(), parent.getPindx1(), parent.getPindx2(), parent.getPindx0());
    }

    /**
     * Exchanges only slots 1 and 2.
     */
    public static Pindxed swapInner(IPindxed parent) {
        return new Pindxed(parent.getPindx0(), parent.getPindx2(), parent.getPindx1(), parent.getPindx3());
    }

    /**
     * Inverts only slots 0 and 3, leaving the inner two as they are.
     */
    public static Pindxed invertOuter(IPindxed parent) {
        return new Pindxed(AbstractPalette.invert(parent.getPindx0()), parent.getPindx1(), parent.getPindx2(), AbstractPalette.invert(parent.getPindx3()));
    }


    /** Return a pindxed color filled with just one pindx value.
     * @param pindx the pindx
     * @return one color filled color */
    public static Pindxed filled(int pindx) {
        return new Pindxed(pindx, pindx, pindx, pindx);
    }


    @Override
    public String toString() {
        // At least three hex digits with a 0x prefix, the form fromString reads back; DEFAULT
        // prints 0x000, 0x222, 0x444, 0x555.
        return String.format("0x%03x, 0x%03x, 0x%03x, 0x%03x", getPindx0(), getPindx1(), getPindx2(), getPindx3());
    }



    public static int pindxToByte(int pindx) {
        // Adds blue, green times 6 and red times 36, e.g. 0x100 gives 36 and
        // 0x020 gives 12. With every channel in 0 to 5 the result stays below 256, so the four
        // bytes toInt packs don't overlap.
        return (pindx & 0xf) + (((pindx & 0xf0) >> 4)*6) + (((pindx & 0xf00) >> 8)*36);
    }

    /**
     * Slot 0 goes in the lowest byte and slot 3 in the highest; a slot 3 byte of 128 or more sets
     * the sign bit, so DEFAULT packs to a negative int.
     */
    public static int toInt(IPindxed parent) {
        return pindxToByte(parent.getPindx0())
                | (pindxToByte(parent.getPindx1()) << 8)
                | (pindxToByte(parent.getPindx2()) << 16)
                | (pindxToByte(parent.getPindx3()) << 24);
    }

    public int toInt() {
        return toInt(this);
    }

    @Override
    public int hashCode() {
        // Equal slot values give equal toInt results, keeping this consistent with equals among
        // Pindxed instances; different values may still collide.
        return toInt();
    }


    @Override
    public boolean equals(Object obj) {
        // Accepts any IPindxed and compares the four getters, so another implementation with the
        // same values counts as equal here; null fails instanceof and yields false.
        if (!(obj instanceof IPindxed))
            return false;
        IPindxed c = (IPindxed) obj;
        return pindx0 == c.getPindx0() && pindx1 == c.getPindx1() &&
                pindx2 == c.getPindx2() && pindx3 == c.getPindx3();
    }


    /** Convert a string in the format "x, y, z, w" to a Pindxed.
     * @param str the string
     * @return the Pindxed
     * @throws NumberFormatException on invalid string */
    public static Pindxed fromString(String str) throws NumberFormatException {
        // split drops trailing empty strings, so one trailing comma still yields four parts; an
        // empty string yields one part and is rejected.
        String[] substrings = str.split(",");
        if (substrings.length != 4)
            throw new NumberFormatException();
        int[] pindxs = new int[4];
        for (int i = 0; i < pindxs.length; ++i)
            pindxs[i] = pindxFromString(substrings[i].trim());
        return new Pindxed(pindxs[0], pindxs[1], pindxs[2], pindxs[3]);
    }

    /** Convert a string in the format "0x000" to a pindx. Strings without the
     * "0x" prefix have their first two characters skipped and are read as decimal.
     * @param str pindx as string
     * @return pindx as int
     * @throws NumberFormatException on invalid format */
    public static int pindxFromString(String str) {
        // Only a lowercase 0x prefix is recognized as hex.
        if (str.startsWith("0x"))
            return Integer.parseInt(str.substring(2), 16);
        else
            return Integer.parseInt(str.substring(2));
    }


    public static Pindxed fromJSON(JSON json) {
        // A null input maps to null, matching toJSON.
        if (json == null)
            return null;
        else if (json.size() == 2)
            return new Pindxed(json.get(0).as(JSON.cHexInt), json.get(1).as(JSON.cHexInt));
        else if (json.size() == 4)
            return new Pindxed(json.get(0).as(JSON.cHexInt), json.get(1).as(JSON.cHexInt),
                    json.get(2).as(JSON.cHexInt), json.get(3).as(JSON.cHexInt));
        else
            throw new JSONException("Color/pindx JSON arrays must consist of 2 or 4 integer elements.");
    }

    public static JSON toJSON(IPindxed data) {
        if (data == null)
            return null;
        else
            return JSON.array(JSON.cHexInt.toJSON(data.getPindx0()),
                    JSON.cHexInt.toJSON(data.getPindx1()),
                    JSON.cHexInt.toJSON(data.getPindx2()),
                    JSON.cHexInt.toJSON(data.getPindx3()));
    }


    public static final Pindxed BLACK_TEXT = new Pindxed(0, 0, 0, 0);
    public static final Pindxed WHITE_TEXT = new Pindxed(0x555, 0x555, 0x555, 0x555);
    public static final Pindxed DEFAULT = new Pindxed();
    /**
     * Static fields initialize in textual order; REVERSE must stay below DEFAULT or swap4 would
     * receive null. It holds 0x555, 0x444, 0x222, 0.
     */
    public static final Pindxed REVERSE = swap4(DEFAULT);

    public static IPindxed opposingTextColor(int pindx) {
        // Compares the packed value as a whole, so red dominates: 0x055 is below 0x111 and gets
        // white text, while 0x200 gets black.
        if (pindx <= 0x111)
            return Pindxed.WHITE_TEXT;
        else
            return Pindxed.BLACK_TEXT;
    }


    public static Integer[] toIntegerArray(IPindxed pindxed) {
        return new Integer[] {
                pindxed.getPindx0(),
                pindxed.getPindx1(),
                pindxed.getPindx2(),
                pindxed.getPindx3()
        };
    }

    public static int[] toIntArray(IPindxed pindxed) {
        return new int[] {
                pindxed.getPindx0(),
                pindxed.getPindx1(),
                pindxed.getPindx2(),
                pindxed.getPindx3()
        };
    }

}
