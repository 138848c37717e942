/*
 * Paints the whole 320x192 area in the palette colour given by the layer's pindx, covering
 * anything drawn underneath.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.BlackLayer;

public class BlackLayerView extends LayerView<BlackLayer> {

    public BlackLayerView(ViewDrawer vd, Graphics2D g, BlackLayer l) {
        super(vd,g,l);
    }

    @Override
    public void drawImpl() {
        g.setColor(getPalette().getColor(layer.getPindx()));
        g.fillRect(0,0,320,192);
    }

}
