/*
 * A Sprite that draws one map tile by handing its block index and appearance to a TileDrawer at
 * the sprite's origin. The constructor sets position, view drawer, graphics and palette through
 * Sprite's setters.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.BlockAppearance;

public class TileSprite extends Sprite
{
    protected int blockIndex;
    protected BlockAppearance appearance;

    public TileSprite(ViewDrawer vd, Graphics2D g, Palette palette,
        double map_x, double map_y, int blockIndex, BlockAppearance appearance) {
        setX(map_x);
        setY(map_y);
        setViewDrawer(vd);
        setGraphics(g);
        setPalette(palette);

        this.blockIndex = blockIndex;
        this.appearance = appearance;
    }
    
    private boolean isFlash() { return isFlashDamage() || isFlashInvert(); }
    @Override
    protected void drawTransformed(Graphics2D g) {
        boolean flash = false;
        // The flash alternates every four ticks: ticks 0 to 3 give (tick>>2)%2 == 0 and draw
        // inverted, and ticks 4 to 7 draw normally.
        if (isFlash() && (vd.getTickNum()>>2)%2 == 0) flash = true;

        // Block 0 first gets a 16x16 fill in the appearance's pindx3 color, and the tile is drawn
        // over it.
        if (this.blockIndex == 0) {
            int pindx3 = appearance.colors().getPindx3();
            g.setColor(palette.getColor(pindx3));
            g.fillRect(0, 0, 16, 16);
        }
        // The TileDrawer gets no scene, so its colors and sheet come only from the appearance
        // passed here.
        new TileDrawer(vd, g, palette,
            vd.getEngine().getWorld(), null).draw(blockIndex, 0, 0, flash, appearance);
    }
}
