/*
 * Lays out the save menu over whatever is beneath it, since it reports itself as not opaque. It
 * positions the menu from the layer's JSON config and can draw a configured background image at an
 * optional offset. The layer reference is captured in drawBackground and later used by
 * calculateMenuY.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.logic.layer.menu.SaveMenuLayer;
import net.dorneto.json.JSONUtil;

public class SaveMenuLayerView extends MenuLayerView {

    /**
     * Null until drawBackground first runs, and calculateMenuY falls back to centring while it is
     * null.
     */
    private SaveMenuLayer layer;
    
    public SaveMenuLayerView(ViewDrawer vd, Graphics2D g, SaveMenuLayer l) {
        super(vd, g, l);
    }
    
    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected double calculateMenuX(int mw, int mh, int sz) {
        // Centres the menu within 20 columns: a width of 10 gives x = 5.
        return ((20   ) - mw)/2.;
    }

    @Override
    protected double calculateMenuY(int mw, int mh, int sz) {
        if(layer != null && layer.config().has("top"))
            return (double)layer.config().getInt("top") / 16. - 0.5;
        // Integer division happens before widening, so a height of 5 gives 3, not 3.5.
        return (12 - mh)/2;
    }
    
    @Override
    protected int getMaxMenuWidth() {
        return 18;
    }
    
    @Override
    protected void drawBackground(MenuLayer l) {
        layer = (SaveMenuLayer) l;
        
        ImageLoader imgLdr = Assets.getInstance().getLoader(ImageLoader.class);
        
        if(layer.config().has("background")) {
            BufferedImage bg = imgLdr.get(layer.config().getString("background"));
            // With no "backgroundOffset" the image is drawn at (0, 0).
            Vec2I bgOffset = layer.config().get(JSONUtil.cVec2I, "backgroundOffset", new Vec2I(0, 0));
            g.drawImage(bg, bgOffset.x, bgOffset.y, null);
        }
    }
}
