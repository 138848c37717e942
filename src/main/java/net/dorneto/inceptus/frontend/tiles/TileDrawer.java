/*
 * Draws one tile index at a tile position, choosing the Tilesheet and colors from a block
 * appearance. That appearance is the one passed to draw, or else the one at index alt, taken from
 * the list given to setAppearances or else from the scene. A fixed color from Block.optColor wins
 * over everything; otherwise tile 0x26 rotates its color channels, and glitched mode reworks two
 * of the indices and switches to the glitched sheets.
 */
package net.dorneto.inceptus.frontend.tiles;

import assets.Assets;

import java.awt.Graphics2D;
import java.util.List;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.view.AbstractPalette;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class TileDrawer
{
    protected ViewDrawer vd;
    protected Graphics2D g;
    protected Palette palette;
    protected Scene scene;
    protected boolean glitched;
    /**
     * Index of the appearance used when draw gets none; it is 0 until setAlt is called.
     */
    protected int alt;
    protected List<BlockAppearance> appearances;
    
    public TileDrawer(ViewDrawer vd, Graphics2D g, Palette palette, Scene scene) {
        this.vd = vd;
        this.g = g;
        this.palette = palette;
        this.scene = scene;
        glitched = false;
    }

    /**
     * The world argument is not used.
     */
    public TileDrawer(ViewDrawer vd, Graphics2D g, Palette palette, IWorld world, Scene scene) {
        this(vd, g, palette, scene);
    }

    /**
     * A list set through setAppearances takes precedence over the scene.
     */
    public BlockAppearance getAppearance(int index) {
        if (appearances != null)
            return appearances.get(index);
        return scene.getAppearance(index);
    }

    public void setAppearances(List<BlockAppearance> apps) {
        appearances = apps;
    }
    
    public void setGlitched(boolean b) { glitched = b; }
    public boolean isGlitched() { return glitched; }
    
    public Graphics2D getGraphics() { return g; }
    public void setGraphics(Graphics2D g) { this.g = g; }
    
    public Palette getPalette() { return palette; }
    public void setPalette(Palette palette) { this.palette = palette; }
    
    /**
     * The input packs three channels: red is everything above bit 8, green is bits 4 to 6 and blue
     * is bits 0 to 2. For example, 0x123 becomes 0x312. Grays shift blue first: 0x222 becomes
     * 0x322 and 0x555 becomes 0x455. 0x000 stays 0.
     */
    public static int rotateIndex(int in) {
        int R0 = in >> 8;
        int G0 = in >> 4 & 0x7;
        int B0 = in & 0x7;
        // Gray values would rotate onto themselves, so nudge blue first
        if (R0 == G0 && G0 == B0 && R0 != 0) {
            if (B0 != 0x5) ++B0;
            else --B0;
        }
        
        // Cycle red -> green -> blue
        int RGB = (B0 << 8) | (R0 << 4) | (G0);
        AbstractPalette.validate(RGB);
        
        return RGB;
    }
    
    private static IPindxed rotateColor(IPindxed p) {
        int p0 = p.getPindx0(), p1 = p.getPindx1(),
            p2 = p.getPindx2(), p3 = p.getPindx3();
        p0 = rotateIndex(p0);
        p1 = rotateIndex(p1);
        p2 = rotateIndex(p2);
        p3 = rotateIndex(p3);
        return new Pindxed(p0,p1,p2,p3);
    }
    
    /**
     * With no scene, a new Pindxed is used instead of an appearance's colors.
     */
    public IPindxed getColor(int tile, int alt) {
        Pindxed p;
        if (scene != null)
            p = getAppearance(alt).colors();
        else
            p = new Pindxed();
        
        return getColor(tile, p);
    }
    
    private IPindxed getColor(int tile, IPindxed color) {
        IPindxed p = Block.optColor(tile);
        if (p != null) return p;

        p = color;
        
        // This runs after the fixed-color check, so tiles with a fixed color are never rotated.
        if (tile == 0x26)
            p = rotateColor(p);
        
        // In glitched mode pindx1 is inverted, pindx2 becomes the rotated pindx1, and pindx0 and
        // pindx3 are kept.
        if (glitched) {
            p = new Pindxed(p.getPindx0(),
                AbstractPalette.invert(p.getPindx1()),
                rotateIndex(p.getPindx1()),
                p.getPindx3());
        }
        
        return p;
    }
    
    protected Tilesheet currentSheet() {
        // With no scene, the name is null and the registry's default sheet is used.
        return currentSheet(scene == null ? null : getAppearance(alt).tileSheetName());
    }
    
    protected Tilesheet currentSheet(String tileSheetName) {
        TilesheetRegistry R =
            Assets.getInstance().getRegistry(TilesheetRegistry.class);
        if (glitched) {
            if (tileSheetName != null)
                return R.getGlitched(tileSheetName);
            return R.getDefaultGlitched();
        }
        else {
            if (tileSheetName != null)
                return R.get(tileSheetName);
            return R.getDefault();
        }
    }
    
    public void setAlt(int alt) { this.alt = alt; }
    
    public void draw(int tile, int tileX, int tileY) {
        draw(tile, tileX, tileY, false);
    }
    
    public void draw(int tile, int tileX, int tileY, boolean flash) {
        draw(tile, tileX, tileY, flash, null);
    }

    /**
     * Flash inverts the final colors, after the fixed-color, rotation and glitch steps.
     */
    public void draw(int tile, int tileX, int tileY, boolean flash, BlockAppearance appearance) {
        final IPindxed p;
        if (appearance != null)
            p = getColor(tile, appearance.colors());
        else
            p = getColor(tile, alt);

        IPindxed colors;
        if (flash)
            colors = Pindxed.invert(p);
        else
            colors = p;

        // With a scene but no appearance, the sheet and the appearance passed on come from
        // alt, like the colors.
        if (appearance == null && scene != null)
            appearance = getAppearance(alt);
        // The appearance is also passed to the sheet, and is null only when draw got none and
        // there is no scene.
        final Tilesheet sheet;
        if (appearance == null)
            sheet = currentSheet();
        else
            sheet = currentSheet(appearance.tileSheetName());
        sheet.draw(g, palette, tile, tileX, tileY, colors, appearance);
    }
}
