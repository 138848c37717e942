/*
 * Hands drawing over to the layer, which receives this view and can draw itself through it.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.SelfDrawnLayer;

public class SelfDrawnLayerView extends LayerView<SelfDrawnLayer> {

    public SelfDrawnLayerView(ViewDrawer vd, Graphics2D g, SelfDrawnLayer l) {
        super(vd, g, l);
    }

    @Override
    public void drawImpl() {
        layer.draw(this);
    }
    
    /**
     * Fills a 320x176 area at the origin with palette colour 0x555; drawImpl does not call this
     * itself.
     */
    protected void drawBackground() {
        g.setColor(getPalette().getColor(0x555));
        g.fillRect(0,0,320,176);
    }
}
