/*
 * Shows a palette swatch for testing. The screen is filled with grey, then every 6x6x6 colour of
 * the default palette is drawn as one cell, scaled up sevenfold.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.TestLayer;

public class TestLayerView extends LayerView<TestLayer> {

    public TestLayerView(ViewDrawer vd, Graphics2D g, TestLayer l) {
        super(vd, g, l);
    }

    @Override
    public void drawImpl() {
        g.setColor(getPalette().getColor(0x555));
        g.fillRect(0, 0, 320, 192);
        AffineTransform xform0 = g.getTransform();
        // Each one-pixel cell becomes 7x7 pixels, so the 36x6 grid covers 252x42 pixels.
        g.scale(7, 7);
        drawPalette(Palettes.getDefaultPalette());
        // The saved transform is put back so the scale does not leak into other drawing.
        g.setTransform(xform0);
    }

    public void drawPalette(Palette plt) {
        for (int r = 0; r < 6; ++r)
            for (int gr = 0; gr < 6; ++gr)
                for (int b = 0; b < 6; ++b) {
                    // Packs each 0..5 component into its own hex digit: r=2, g=3, b=4 gives 0x234.
                    int c = (r << 8) | (gr << 4) | b;
                    getGraphics().setColor(plt.getColor(c));
                    // Each green value starts a new band of six blue columns, and red picks the
                    // row.
                    getGraphics().fillRect(b + 6 * gr, r, 1, 1);
                }
    }
    
    @Override
    public boolean isOpaque() {
        return true;
    }
}
