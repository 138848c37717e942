/*
 * Gives one shared Palette for each tint kind, created on the first request and kept in static
 * fields.
 */
package net.dorneto.inceptus.frontend.view;

public class Palettes {
    static private Palette normalPalette = null, grayPalette = null,
                            grayishPalette = null, recolorPalette = null;
    /**
     * The first call builds the palette, which loads its image through the asset loader. Later
     * calls return the same instance.
     */
    public static Palette getDefaultPalette() {
        if (normalPalette == null)
            normalPalette = new Palette(Palette.TintKind.NORMAL);
        return normalPalette;
    }
    public static Palette getGrayPalette() {
        if (grayPalette == null)
            grayPalette = new Palette(Palette.TintKind.GRAY);
        return grayPalette;
    }
    public static Palette getGrayishPalette() {
        if (grayishPalette == null)
            grayishPalette = new Palette(Palette.TintKind.GRAYISH);
        return grayishPalette;
    }
    public static Palette getRecolorPalette() {
        if (recolorPalette == null)
            recolorPalette = new Palette(Palette.TintKind.RECOLOR);
        return recolorPalette;
    }
}
