/*
 * Draws an overlay image and/or centred text, faded by an opacity taken from the layer's elapsed
 * time. alpha() works out the fade curve, and drawImpl applies it through an AlphaComposite.
 * drawImpl puts the previous composite back in a finally block, so a failure while drawing never
 * leaves later layers translucent.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.ImageOverlayLayer;

public class ImageOverlayLayerView extends LayerView<ImageOverlayLayer> {

    public ImageOverlayLayerView(ViewDrawer vd, Graphics2D g, ImageOverlayLayer layer) {
        super(vd, g, layer);
    }

    /**
     * Ramps linearly from 0 to 1 over fadeIn, holds at 1, then ramps down over the last fadeOut of
     * the duration. With fadeIn 1, duration 5 and fadeOut 2, it gives 0.5 at time 0.5, 1 at time
     * 2, and 1-(4-3)/2 = 0.5 at time 4.
     */
    protected double alpha() {
        double el = layer.getTimeElapsed();
        if (el < layer.getFadeIn()) {
            return el / layer.getFadeIn();
        } else {
            if (layer.getDuration() == null) return 1.0;
            if (el < layer.getDuration() - layer.getFadeOut()) {
                return 1.0;
            } else {
                // Once the elapsed time passes the duration this drops below 0, which is why
                // drawImpl clamps the value.
                return 1.0 - (el - (layer.getDuration() - layer.getFadeOut()))
                        / layer.getFadeOut();
            }
        }
    }

    private double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
    
    @Override
    public void drawImpl() {
        ImageLoader il = Assets.getInstance().getLoader(ImageLoader.class);
        Composite c = g.getComposite();
        // Without a duration no composite is set, so the overlay draws fully opaque and the
        // fade-in is not applied.
        if (layer.getDuration() != null) {
            g.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, (float)clamp(alpha(), 0.0, 1.0)));
        }
        try {
            if (layer.getImage() != null)
                g.drawImage(il.get(layer.getImage()), null, 0, 0);
            if (layer.getText() != null)
                palette.drawString(g, font, layer.getText(), 160, 96,
                    textForeground, true);
        } finally {
            g.setComposite(c);
        }
    }

}
