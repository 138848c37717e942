/*
 * Draws the change between two scenes on top of the normal world drawing. A slide moves the camera
 * by the layer's old-scene offset for the current progress. A fade overlays a translucent colour
 * and can show the new scene's name. The map view starts on the old scene and switches to the new
 * one halfway through a fade.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.frontend.world.MapView;
import net.dorneto.inceptus.logic.layer.SceneTweenLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class SceneTweenLayerView extends WorldLayerView {

    private SceneTweenLayer layer;
    /**
     * Built once from the layer's fade text colour, with the remaining three slots set to 0.
     */
    private IPindxed fadeTextColor;
    
    public SceneTweenLayerView(ViewDrawer vd, Graphics2D g, SceneTweenLayer layer) {
        super(vd, g, layer);
        this.layer = layer;
        fadeTextColor = new Pindxed(layer.getFadeTextColor(), 0x0,0x0,0x0);
    }
    
    @Override
    protected boolean isLoaded() {
        // Drawing needs both scenes, and the inherited drawImpl returns early until they exist.
        return layer.getOldScene()!=null && layer.getNewScene()!=null;
    }

    @Override
    public Vec2D getCameraOffset() {
        // A fade keeps the player's normal camera; only a slide changes the offset.
        if(layer.isFadeTransition()) {
            return super.getCameraOffset();
        }

        Vec2D oldOfs = vd.getEngine().getPlayer().getCameraOffset();
        if(oldOfs == null) oldOfs = Vec2D.ZERO;
        // Zeroes the camera on each axis of travel so the slide offset alone moves along that
        // axis. The player's offset on the other axis is kept.
        if(layer.getDirection().x != 0) {
            oldOfs = new Vec2D(0.0, oldOfs.y);
        }
        if(layer.getDirection().y != 0) {
            oldOfs = new Vec2D(oldOfs.x, 0.0);
        }
        
        return oldOfs.add(layer.getOldSceneOffset(layer.getProgress()));
    }
    
    @Override
    protected void updateMapView() {
        // The first frame builds the map view from the old scene's parent map, focused on both
        // scenes so they can be drawn together.
        if(wd.getScene() == null) {
            final String parentMapId =
                    IdUtils.parentMapId(layer.getOldScene().id);
            final GameMap map =
                getWorld().getPersist(Persist.Kind.MAP).getMap(parentMapId);
            MapView mv = new MapView(map, layer.getOldScene());
            mv.setWorld(getWorld());
            mv.setFocus(layer.getOldScene().id, layer.getNewScene().id);
            wd.setMapView(mv);
        }

        // Switches the world to the new scene at the fade's midpoint. The identity check stops it
        // rebuilding on every later frame.
        if(layer.isFadeTransition() && layer.getProgress() >= 0.5 && wd.getScene() != layer.getNewScene()) {
            MapView mv = new MapView(getMap(), layer.getNewScene());
            mv.setWorld(getWorld());
            wd.setMapView(mv);
        }
    }
    
    @Override
    public void drawImpl() {
        // The world is drawn first so the fade overlay covers it.
        super.drawImpl();

        if(!isLoaded()) return;
        
        final float alpha = (float)layer.getFade();
        // A fade of zero skips the overlay entirely.
        if(alpha > 0.0f) {
            Rect2I r = vd.getScreenRect();
            Color fadeColor = getPalette().getColor(getFadePindx());
            // The previous composite is restored in the finally block so layers drawn later are
            // not left translucent.
            Composite prevComposite = g.getComposite();
            try {
                g.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, alpha));
                g.setColor(fadeColor);
                g.fillRect(r.x, r.y, r.w, r.h);
                
                if(layer.getNewSceneName()!=null && layer.isFadeTransition()) {
                    String s = StringUtil.join("\n",
                        GameDialog.wrapWords(layer.getNewSceneName(),32));
                    // The trailing true draws the name centred at (160, 88), faded with the same
                    // alpha as the overlay.
                    getPalette().drawString(g, getFont(), s, 160, 88, fadeTextColor, true);
                }
                
            } finally {
                g.setComposite(prevComposite);
            }
        }
    }

    protected int getFadePindx() {
        return layer.getFadeColor();
    }
    
    private float fixFadeRange(double d) {
        return (float)Math.min(1.0, Math.max(0.0, d));
    }
    
}
