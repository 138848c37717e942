/*
 * A Tilesheet that reuses another sheet's image and config. Whenever the frontend GLITCH_EFFECTS
 * option is on, source coordinates are shifted by 8 and tiles draw through the normal path. When
 * the option is off, coordinates are left as they are and tiles draw with default colors and an
 * invert coloring method. The option is read on every call, so a change shows on the next draw.
 * Tile variants are always disabled here.
 */
package net.dorneto.inceptus.frontend.tiles;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.FrontendConfig.BoolOption;
import net.dorneto.inceptus.frontend.view.ColoringMethod;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pindxed;

public class GlitchedTilesheet extends Tilesheet {
    private ColoringMethod disabledGlitchColoringMethod;

    public GlitchedTilesheet(Tilesheet ts) {
        // Null is passed where the config would go, and the config is then copied straight from
        // the source sheet.
        super(null, ts.sheet);
        this.config = ts.config;
        this.disabledGlitchColoringMethod = new ColoringMethod(ColoringMethod.Kind.INVERT, null);
    }

    @Override
    protected int sourceX(int x) {
        if (!FrontendConfig.getConfig().get(BoolOption.GLITCH_EFFECTS))
            return super.sourceX(x);
        return super.sourceX(x) + 8;
    }

    @Override
    protected int sourceY(int y) {
        if (!FrontendConfig.getConfig().get(BoolOption.GLITCH_EFFECTS))
            return super.sourceY(y);
        return super.sourceY(y) + 8;
    }
    
    private static final int[] grayscale = Pindxed.toIntArray(Pindxed.DEFAULT);

    @Override
    protected boolean allowTileVariants() {
        return false;
    }

    @Override
    protected void drawTile(Graphics2D g, Palette p,
        Picture tile, int dstTileX, int dstTileY, IPindxed colors,
        BlockAppearance app)
    {
        if (!FrontendConfig.getConfig().get(BoolOption.GLITCH_EFFECTS)) {
            // With glitch effects off, the colors argument is ignored.
            p.drawPicture(g, tile, dstTileX, dstTileY, Pindxed.DEFAULT, disabledGlitchColoringMethod, app);
        } else {
            super.drawTile(g, p, tile, dstTileX, dstTileY, colors, app);
        }
    }
}
