/*
 * Shows a safety warning screen: black fill, a fixed image at the origin and a localised message
 * wrapped to 34 columns. The image and text are both loaded when the view is constructed.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;
import assets.Strings;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.SafetyLayer;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.Pindxed;

public class SafetyLayerView extends LayerView<SafetyLayer> {

    private BufferedImage background =
        Assets.getInstance().getLoader(ImageLoader.class).get("/images/safetywarning.png");
    /**
     * Wrapped lines are joined with newlines so that a single drawString call renders them all.
     */
    private String text = StringUtil.join("\n", GameDialog.wrapWords(Strings.get("ui/safety:safety"), 34));
    
    public SafetyLayerView(ViewDrawer vd, Graphics2D g, SafetyLayer l) {
        super(vd, g, l);
    }

    @Override
    public void drawImpl() {
        // Fill everything with black
        g.setColor(getPalette().getColor(0));
        // Covers x from -320 to 640 and y from -192 to 480, well beyond the 320x192 area at the
        // origin.
        g.fillRect(-320,-192,960,672);
        
        g.drawImage(background, 0, 0, null);
        // The inverted default colours are used so the text stands out against the image.
        getPalette().drawString(g, getFont(), text, 32, 48, Pindxed.invert(new Pindxed()));
    }
}
