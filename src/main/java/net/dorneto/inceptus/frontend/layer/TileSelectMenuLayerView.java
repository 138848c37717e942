/*
 * Draws a full-screen grid of tiles for picking one, scrolled so the selection stays in a 12-row
 * window. Tiles are drawn by a TileDrawer for the player's current scene, and the selected tile
 * blinks on a grey square.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.menu.TileSelectMenuLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.player.PlayerData;

public class TileSelectMenuLayerView extends LayerView<TileSelectMenuLayer> {

    /**
     * Persists between frames; it moves at most one row per frame toward the selection.
     */
    private int scrollRows;
    
    public TileSelectMenuLayerView(ViewDrawer vd, Graphics2D g, TileSelectMenuLayer l) {
        super(vd, g, l);
    }

    @Override
    public void drawImpl() {
        int nCols = layer.getMenuWidth();
        layer.getMenuHeight();
        // Centres the grid: 16 columns give x0 = (320 - 256) / 2 = 32.
        int x0 = (320-16*nCols)/2;

        int selRow = layer.getSelection() / nCols;
        if(selRow < scrollRows) {
            scrollRows--;
        } else if(selRow >= scrollRows+12) {
            scrollRows++;
        }
        
        g.setColor(getPalette().getColor(0x0));
        g.fillRect(0,0,320,192);
        
        PlayerData pd = vd.getEngine().getWorld().getPlayerData();
        Scene scn = vd.getEngine().getWorld().getScene(pd.getCurrentScene());
        
        AffineTransform xform0 = g.getTransform();
        // Shifts the whole grid up by the scrolled rows; the transform is restored in finally.
        g.translate(x0,0-scrollRows*16);
        try {
            TileDrawer tdrawer = new TileDrawer(vd, g, getPalette(),
                    vd.getEngine().getWorld(), scn);
            
            for(int i = 0; i < layer.getMaxTiles(); ++i) {
                int x = i%nCols;
                int y = i/nCols;
                boolean selected = false;
                // Blinks on the selection every 4 ticks, shifting out 2 bits of the tick count.
                if(i==layer.getSelection() && (vd.getTickNum()>>2)%2==0) {
                    selected = true;
                    g.setColor(getPalette().getColor(0x555));
                    g.fillRect(x*16, y*16, 16, 16);
                }
                tdrawer.draw(i, x*16,y*16, selected);
            }
        } finally {
            g.setTransform(xform0);
        }
    }
    
    public void drawBox(int x, int y, int w, int h) {
        // Tile coordinates become pixels inset by half a tile: x = 1 gives 24, and w = 4 gives
        // width 48.
        nine().draw(g, new Rect2I((2*x+1)*16/2, (2*y+1)*16/2, (w-1)*16, (h-1)*16));
    }
}
