/*
 * Draws scrolling credits: a full-screen fill in the layer colour's pindx3, then each line in
 * pindx0, 16 pixels apart, with the whole block shifted up by the layer's progress.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.CreditsLayer;
import net.dorneto.inceptus.view.Pindxed;

public class CreditsLayerView extends LayerView<CreditsLayer> {

    public CreditsLayerView(ViewDrawer vd, Graphics2D g, CreditsLayer l) {
        super(vd,g,l);
    }

    @Override
    public void drawImpl() {
        drawBackground();
        drawLines();
    }

    protected void drawLines() {
        // Line x positions are found from the centre 160 minus a quarter of 16 pixels per
        // character: a 10-character line starts at 120.
        int y0 = 6*16, x = 160;

        Pindxed pindx = new Pindxed(layer.getColor().getPindx0(),0,0,0);

        // A progress of 0 puts the first line at y 96; a progress of 100 puts it at -4.
        int y = -layer.getProgress();
        for (String line : layer.getLines()) {
            draw: {
                int x0 = x - line.length()*16/4;
                int y1 = y0 + y;
                y += 16;
                // y already points at the next line, so y+y0 is this line's bottom edge; lines
                // that end at or above 0, or that start below 192, are skipped.
                if (y+y0 <= 0 || y+y0-16 > 192) {
                    break draw;
                }
                getPalette().drawString(g, getFont(), line, x0, y1, pindx);
            }
        }
    }

    protected void drawBackground() {
        g.setColor(getPalette().getColor(layer.getColor().getPindx3()));
        g.fillRect(0,0,320,192);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }
}
