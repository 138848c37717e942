/*
 * Renders a full-screen I Ching screen: a filled background, a row of coin sprites, the layer's
 * hexagrams as stacked line bars with optional trigram names, and two centred text lines. drawImpl
 * calls the parts in a fixed order, so the background fill goes first and everything else paints
 * over it. Each helper that translates the shared Graphics2D saves its transform first and
 * restores it afterwards, so one part never shifts another part's origin.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.IChingLayer;
import net.dorneto.inceptus.util.IChing;

public class IChingLayerView extends LayerView<IChingLayer> {

    public IChingLayerView(ViewDrawer vd, Graphics2D g, IChingLayer layer) {
        super(vd, g, layer);
    }

    public void drawCoins(Graphics2D g) {
        // A new sprite factory is built on every call, and it uses the default palette rather than
        // this view's palette.
        SpriteFactory sf = new SpriteFactory(vd, g, Palettes.getDefaultPalette(), null);
        int i = 1;
        for (IChingLayer.Coin coin : layer.getCoins()) {
            AffineTransform t = g.getTransform();
            // i runs 1, 3, 5, ..., so coins land at x = 16, 48, 80, ... on the row y = 64, 32
            // pixels apart.
            g.translate(i*16, 64);
            coin.getSprite(sf).draw();
            g.setTransform(t);
            i += 2;
        }
    }

    public void drawTrigram(Graphics2D g, IChingLayer layer, IChing.Trigram t, boolean centred) {
        g.setColor(getPalette().getColor(0));
        // Lines are drawn bottom-up, the first at y = 12, then 7, then 2 and so on, each 2 pixels
        // tall with a 3-pixel gap between them.
        int y = 12;
        for (IChing.Unigram l : t.lines) {
            // A null line ends the trigram early and also skips its name.
            if (l == null) return;
            switch (l) {
            case YIN:
                // A yin line is two 6-pixel bars at x 0 and 10 with a 4-pixel gap between them; a
                // yang line is one solid 16-pixel bar.
                g.fillRect(0, y, 6, 2);
                g.fillRect(10, y, 6, 2);
                break;
            case YANG:
                g.fillRect(0, y, 16, 2);
                break;
            }
            y -= 5;
        }
        if (layer.isShowingTrigramNames()) {
            String name = t.name();
            // A centred 4-letter name starts at -16*4/2 = -32, left of the bars; otherwise the
            // name starts 16 pixels to their right.
            int x = centred ? (-16 * name.length() / 2) : 16;
            getPalette().drawString(g, getFont(), name, x, 2);
        }
    }

    public void drawHexagram(Graphics2D g, IChing.Hexagram h, boolean centred) {
        AffineTransform t = g.getTransform();
        // The graphics first move down 16 per trigram and then move up 16 before each draw, so the
        // first trigram ends up lowest: with two trigrams, the first is drawn at offset 16 and the
        // second at 0.
        g.translate(0, h.trigrams.length * 16);
        for (IChing.Trigram trig: h.trigrams) {
            g.translate(0, -16);
            drawTrigram(g, layer, trig, centred);
        }
        g.setTransform(t);
    }

    public void drawHexagrams(Graphics2D g) {
        AffineTransform t = g.getTransform();
        g.translate(176, 16);
        // Only the first hexagram, at x = 176, gets its names placed to its left; each later one,
        // 32 pixels further right, gets them on its right.
        boolean centered = true;
        for (IChing.Hexagram h: layer.getHexagrams()) {
            drawHexagram(g, h, centered);
            g.translate(32, 0);
            centered = false;
        }
        g.setTransform(t);
    }

    public void drawText(Graphics2D g) {
        int y = 96;
        int cx = 320/2;
        String line1 = layer.getTextLine1();
        // The x position uses integer division, so a 10- or 11-character line both give 160 -
        // 16*5/2 = 120; the second line sits 16 pixels lower at y = 112.
        getPalette().drawString(
            g, getFont(), line1, cx-16*(line1.length()/2)/2, y);
        y += 16;
        String line2 = layer.getTextLine2();
        getPalette().drawString(
            g, getFont(), line2, cx-16*(line2.length()/2)/2, y);
    }

    @Override
    public void drawImpl() {
        Graphics2D g = getGraphics();
        g.setColor(getPalette().getColor(1365));
        g.fillRect(0, 0, 320, 192);
        drawCoins(g);
        drawHexagrams(g);
        drawText(g);
    }

}
