/*
 * Screen effect that washes the visible area with a translucent colour and can draw one sprite
 * centred on top, using the same alpha. The sprite is built lazily from its Spriter and cached
 * until setSprite replaces it.
 */
package net.dorneto.inceptus.model.screeneffect;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.Spriter;

public class ForegroundEffect implements IScreenEffect {
    private static final long serialVersionUID = 1L;
    private Scene scene;
    private Color color;
    private float alpha;
    private Spriter sprite;
    private ISprite spriteCache;

    public ForegroundEffect(Scene scene, Color color, float alpha) {
        this.scene = scene;
        this.color = color;
        this.alpha = alpha;
    }

    public Spriter getSprite() {
        return sprite;
    }

    public void setSprite(Spriter sprite) {
        this.sprite = sprite;
        // Dropping the cache makes the next drawForeground build the sprite anew.
        spriteCache = null;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void applyTransform(Graphics2D g) {
    }

    @Override
    public void drawForeground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
        Composite c0 = g.getComposite();
        AffineTransform t0 = g.getTransform();
        try {
            g.setColor(color);
            // AlphaComposite.getInstance rejects an alpha outside 0 to 1 with an
            // IllegalArgumentException, so values passed to setAlpha must stay in that range.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // The fill overhangs the area by 16 on each side.
            g.fillRect(area.x-16, area.y-16,
                    area.w+32, area.h+32);

            if (sprite != null) {
                if (spriteCache == null) {
                    // The sprite is built from the drawer and graphics of the first draw after a
                    // setSprite, then reused on later frames.
                    spriteCache = sprite.createSprite(
                            new SpriteFactory(drawer, g, Palettes.getDefaultPalette(), scene));
                }
                // The sprite is drawn with its origin at the centre of the area.
                g.translate(area.center().x, area.center().y);
                spriteCache.draw();
            }
        } finally {
            // Composite and transform are restored even if drawing throws. The colour is not
            // restored, so later drawing must set its own.
            g.setComposite(c0);
            g.setTransform(t0);
        }
    }

    @Override
    public void drawBackground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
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
        return true;
    }
}
