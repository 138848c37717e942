/*
 * Screen effect that paints a scaled, scrolling background image, tiled as a 2×2 block behind the
 * scene, optionally covered by a flat fog colour. It also turns off the default tile background.
 * Scale and scroll can be changed between frames through the setters.
 */
package net.dorneto.inceptus.model.screeneffect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.util.Util;

public class BackgroundEffect implements IScreenEffect {
    private static final long serialVersionUID = 1L;
    private Scene scene;
    private long timeStart;
    private BufferedImage background;
    private Vec2D scale;
    private Vec2D scroll = Vec2D.ZERO;
    private Color fog;

    public BackgroundEffect(Scene scene, BufferedImage background, Vec2D scale) {
        this.scene = scene;
        timeStart = scene.getTime();
        this.background = background;
        this.scale = scale;
    }

    public void setFog(Color fog) {
        this.fog = fog;
    }

    public Vec2D getScroll() {
        return scroll;
    }
    public void setScroll(Vec2D scroll) {
        this.scroll = scroll;
    }
    public Vec2D getScale() {
        return scale;
    }
    public void setScale(Vec2D scale) {
        this.scale = scale;
    }

    private long elapsed() {
        return scene.getTime()-timeStart;
    }

    @Override
    public void applyTransform(Graphics2D g) {
    }

    @Override
    public void drawForeground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
    }

    @Override
    public void drawBackground(ViewDrawer drawer, Graphics2D g, Rect2I area1) {
        // The transform is saved and restored in finally so that this scaling and translation
        // never leak into later drawing, even if drawing throws.
        AffineTransform t = g.getTransform();
        try {
            g.translate(-32, -32);
            g.scale(scale.x, scale.y);
            // This translation is applied after the scale, so the scroll is in unscaled image
            // pixels and is reduced by the image size to stay within one tile.
            g.translate(Util.modulo((int)scroll.x, background.getWidth()),
                    Util.modulo((int)scroll.y, background.getHeight()));

            // With offset (ox, oy) and an image of w×h, the four copies land at (ox, oy), (ox,
            // oy-h), (ox-w, oy-h) and (ox-w, oy), covering the space left of and above the shifted
            // image.
            g.drawImage(background, null, 0, 0);
            g.translate(0, -background.getHeight());
            g.drawImage(background, null, 0, 0);
            g.translate(-background.getWidth(), 0);
            g.drawImage(background, null, 0, 0);
            g.translate(0, background.getHeight());
            g.drawImage(background, null, 0, 0);
        } finally {
            g.setTransform(t);
        }

        // Fog is drawn after the transform is restored, so it is not scaled. It overhangs the area
        // by 32 on every side, matching the -32 shift of the image.
        if (fog != null) {
            g.setColor(fog);
            g.fillRect(area1.x-32, area1.y-32,
                    area1.w+64, area1.h+64);
        }
    }

    @Override
    public Vec2D getTilesOffset() {
        return Vec2D.ZERO;
    }
    @Override
    public Vec2D getTileSpacing() {
        return new Vec2D(1.0, 1.0);
    }
    @Override
    public boolean isTileBackgroundEnabled() {
        return false;
    }
}
