/*
 * Draws the telephone dialer as a grey full-screen fill, then a title from the layer config, then
 * the inherited menu on top.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.menu.TelephoneDialerLayer;

public class TelephoneDialerLayerView
extends FancyMenuLayerView {

    public TelephoneDialerLayerView(ViewDrawer vd, Graphics2D g, TelephoneDialerLayer layer) {
        super(vd, g, layer);
    }

    @Override
    public void drawImpl() {
        // Order matters: the background has to go down before the title and menu, or it would
        // cover them.
        drawBackground();
        drawTitle(layer.config().getString("title"));
        super.drawImpl();
    }
    
    protected void drawBackground() {
        g.setColor(getPalette().getColor(0x555));
        Rect2I r = vd.getScreenRect();
        g.fillRect(r.x, r.y, r.w, r.h);
    }

    
}
