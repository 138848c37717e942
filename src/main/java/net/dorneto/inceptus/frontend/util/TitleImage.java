/*
 * Draws one fixed image with its top-left corner at an offset, and is complete from the start.
 */
package net.dorneto.inceptus.frontend.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.json.JSON;

public class TitleImage implements TitleAnimation {
    private BufferedImage image;
    private Vec2I offset;

    public TitleImage(BufferedImage image, Vec2I offset) {
        this.image = image;
        this.offset = offset;
    }
    /**
     * Without an offset the image is drawn at the origin.
     */
    public TitleImage(BufferedImage image) {
        this.image = image;
        offset = new Vec2I(0, 0);
    }

    @Override
    public boolean isComplete() {
        // Nothing animates, so it is always complete.
        return true;
    }

    @Override
    public void draw(Graphics2D d, Palette pal) {
        d.drawImage(image, offset.x, offset.y, null);
    }

    @Override
    public JSON optDirective() {
        return null;
    }
}
