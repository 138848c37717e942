/*
 * Draws a fade between two palette colours over the screen rect; a pindx of -1 means that side is
 * absent. For a fadeAmount of 0.25 with both sides set, the initial colour is drawn opaque and the
 * target is laid over it at alpha 63. With only the initial colour set, that colour is drawn at
 * alpha 191 instead, fading it out.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Color;
import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.FadeLayer;

public class FadeLayerView extends LayerView<FadeLayer> {

    public FadeLayerView(ViewDrawer vd, Graphics2D g, FadeLayer l) {
        super(vd,g,l);
    }

    @Override
    public void drawImpl() {
        Rect2I r = vd.getScreenRect();
        // When a target colour is present, the initial colour stays opaque so the screen below
        // never shows through mid-fade.
        if (layer.getInitialPindx() != -1) {
            int fade = 0xFF;
            if (layer.getTargetPindx() == -1) {
                fade = (int)(255 * (1-layer.fadeAmount()));
            }
            Color c = getPalette().getColor(layer.getInitialPindx());
            g.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),fade));
            g.fillRect(r.x,r.y,r.w,r.h);
        }
        if (layer.getTargetPindx() != -1) {
            Color c = getPalette().getColor(layer.getTargetPindx());
            g.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),
                    (int)(255 * layer.fadeAmount())));
            g.fillRect(r.x,r.y,r.w,r.h);
        }
    }
}
