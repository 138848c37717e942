/*
 * Draws a post-terrain phase's working area as a debug tile map in the view's background layer. It
 * takes the phase's bounds and generation data and picks the scene holding the top-left corner for
 * appearances. It then paints each block scaled up, with doorway markers and an overlay showing
 * which cells the phase will render. It returns without drawing while the phase has no data or no
 * render coordinates.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.overworld.AbstractPostTerrainPhase;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public class TilingMethodDisplay implements IGenerationMethodDisplay {

    private AbstractPostTerrainPhase phase;

    public TilingMethodDisplay(AbstractPostTerrainPhase preMap) {
        phase = preMap;
    }

    public void draw(ViewDrawer view, Graphics2D g2) {
        GenData data = phase.getData();
        if (data == null)
            return;
        Set<Vec2I> renderCoords = phase.getRenderCoords();
        if (renderCoords == null)
            return;
        // The window pads the phase bounds by two tiles on each side, clamping only the low end at
        // zero, and the end is exclusive. With minX 10, maxX 20 and fullWidth 64, XSTART is 8 and
        // XEND is 23, covering columns 8 to 22.
        final int XSTART = Math.max(phase.getMinX() - 2, 0);
        final int XEND = Math.min(phase.getMaxX() + 1, data.fullWidth) + 2;
        final int YSTART = Math.max(phase.getMinY() - 2, 0);
        final int YEND = Math.min(phase.getMaxY() + 1, data.fullHeight) + 2;
        
        Graphics2D dest = view.getBackgroundGraphics();
        view.setDrawBackground(true);

        dest.setColor(Color.BLACK);
        dest.fillRect(0, 0, view.getBackgroundSize().width,
                view.getBackgroundSize().height);

        // The scene comes from the top-left corner: minX 35 with sceneWidth 16 gives sceneX 2.
        int sceneX = phase.getMinX() / data.sceneWidth,
            sceneY = phase.getMinY() / data.sceneHeight;
        Scene scene = data.map.getScene(sceneX, sceneY);
        
        Palette pal = Palettes.getDefaultPalette();
        TileDrawer tiles = new TileDrawer(view, dest, pal, scene);

        dest.setColor(Color.WHITE);
        // These labels are drawn before the transform changes, so they sit in unscaled pixel space
        // to the left of the map.
        dest.drawString("x,y: "+XSTART+","+YSTART, 0, 50);
        dest.drawString("Scene: "+sceneX+","+sceneY, 0, 100);

        AffineTransform at = dest.getTransform();
        // Shift right 150 pixels past the labels and double the scale, so each 16-unit cell covers
        // 32 pixels.
        dest.translate(150, 0);
        dest.scale(2, 2);
        try {
            for (int x = XSTART; x < XEND; ++x) {
                for (int y = YSTART; y < YEND; ++y) {
                    Block b = data.getBlock(x, y);
                    // Null blocks are skipped, leaving the black fill.
                    if (b == null)
                        continue;
                    int alt = b.getAppearanceIndex();
                    
                    // The colour at the appearance's pindx3 entry fills the cell under the tile;
                    // setAlt must come before draw so the tile uses the same appearance.
                    dest.setColor(pal.getColor(scene.getAppearance(alt).colors().getPindx3()));
                    dest.fillRect(16*(x-XSTART), 16*(y-YSTART), 16, 16);
                    tiles.setAlt(alt);
                    tiles.draw(b.getIndex(), 16*(x-XSTART), 16*(y-YSTART));
                    
                    Vec2I p = new Vec2I(x,y);
                    // Confirmed doorways show D and guessed-only ones show d; a cell in both lists
                    // gets D.
                    if (data.guessedDoorways.contains(p) || data.doorways.contains(p))
                    {
                        dest.setColor(Color.BLACK);
                        String ch = "d";
                        if (data.doorways.contains(p))
                            ch = "D";
                        dest.drawString(ch, 16*(x-XSTART), 16*(y-YSTART)+8);
                    }
                    if (data.illegalDoorPosns.contains(new Vec2I(x,y))) {
                        dest.setColor(Color.BLACK);
                        dest.drawString("X", 16*(x-XSTART), 16*(y-YSTART)+8);
                    }
                    // Cells the phase will not render get a half-transparent magenta wash;
                    // rendered ones get a faint black outline.
                    if (!renderCoords.contains(new Vec2I(x,y))) {
                        dest.setColor(new Color(0x80FF00FF, true));
                        dest.fillRect(16*(x-XSTART), 16*(y-YSTART), 16, 16);
                    } else {
                        dest.setColor(new Color(0x80000000, true));
                        dest.drawRect(16*(x-XSTART), 16*(y-YSTART), 16, 16);
                    }
                }
            }
        } finally {
            dest.setTransform(at);
        }
    }
}
