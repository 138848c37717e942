/*
 * Draws a cinematic frame in three steps: an optional fill of the screen in palette colour 0, a
 * full-screen image blended at the layer's alpha, and the layer's text lines over it. The blend
 * composite is set before the image and text are drawn and is undone at the end, so later layers
 * draw normally.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.CinematicLayer;
import net.dorneto.inceptus.view.Pindxed;

public class CinematicLayerView extends LayerView<CinematicLayer> {

    public CinematicLayerView(ViewDrawer vd, Graphics2D g, CinematicLayer l) {
        super(vd,g,l);
    }

    @Override
    public void drawImpl() {
        if (layer.isBackgroundFilled()) {
            g.setColor(getPalette().getColor(0));
            Rect2I r = vd.getScreenRect();
            g.fillRect(r.x,r.y,r.w,r.h);
        }

        BufferedImage im = Assets.getInstance()
                .getLoader(ImageLoader.class).get(layer.getImage());

        // The composite is saved so it can be put back at the end, after the image and the text
        // have been blended.
        Composite c0 = g.getComposite();

        // The alpha is clamped to 0..1 because AlphaComposite.getInstance throws
        // IllegalArgumentException for values outside that range.
        float f = (float) layer.alpha();
        f = Math.max(0, Math.min(1, f));

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
        g.drawImage(im,null,0,0);

        drawText(8);

        g.setComposite(c0);
    }

    /**
     * The text lines are joined with newlines and drawn at x 160, with the first line at y
     * 16+2+line0*16; for line0 8 that is y 146.
     */
    private void drawText(int line0) {
        String text = StringUtil.join("\n",layer.getText());
        getPalette().drawString(g, getFont(), text,
                160, 16+2+line0*16,
                new Pindxed(0x555, 0x555, 0x555, 0x555), true);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

}
