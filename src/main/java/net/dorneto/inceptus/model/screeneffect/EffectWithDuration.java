/*
 * Wraps another screen effect so that its transform applies only for a fixed span of scene time
 * counted from construction. After that span, the wrapper removes itself from the scene.
 */
package net.dorneto.inceptus.model.screeneffect;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.Scene;

public class EffectWithDuration implements IScreenEffect {
    private static final long serialVersionUID = 1L;
    private long timeStart;
    private long duration;
    private Scene scene;
    private IScreenEffect effect;

    public EffectWithDuration(long duration, Scene scene, IScreenEffect effect) {
        this.duration = duration;
        this.scene = scene;
        this.effect = effect;
        timeStart = scene.getTime();
    }

    @Override
    public void applyTransform(Graphics2D g) {
        // Expiry is checked only when applyTransform runs, that is, while drawing. An elapsed time
        // exactly equal to duration still delegates to the wrapped effect.
        if (scene.getTime() - timeStart > duration) {
            // The identity check stops a newer effect that has since replaced this one from being
            // cleared.
            if (scene.getScreenEffect() == this) {
                scene.setScreenEffect(null);
            }
        } else {
            effect.applyTransform(g);
        }
    }

    @Override
    public void drawBackground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
    }

    @Override
    public void drawForeground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
    }

    @Override
    public Vec2D getTilesOffset() {
        return null;
    }

    @Override
    public Vec2D getTileSpacing() {
        return null;
    }

    @Override
    public boolean isTileBackgroundEnabled() {
        return true;
    }
}
