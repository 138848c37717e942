/*
 * Screen effect that slides the view linearly from one offset to another over a given span of
 * scene time, but only while the screenshake option is on.
 */
package net.dorneto.inceptus.model.screeneffect;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.Scene;

public class ScrollScreenEffect implements IScreenEffect {
    private static final long serialVersionUID = 1L;
    protected Vec2D start, finish;
    protected double duration;
    protected Scene scene;
    protected long startTime;

    public ScrollScreenEffect(Scene scene, Vec2D start, Vec2D finish,
            double duration) {
        this.start = start;
        this.finish = finish;
        this.duration = duration;
        this.scene = scene;
        startTime = scene.getTime();
    }

    @Override
    public void applyTransform(Graphics2D g) {
        // With the option off, no translation is applied at all.
        if (!FrontendConfig.getConfig().get(FrontendConfig.BoolOption.SCREENSHAKE))
            return;

        // k is the fraction of the span that has elapsed, with duration scaled by 1000 against
        // scene time. Clamping keeps the view at start before the span and at finish after it.
        // Example: a duration of 0.5 with 250 elapsed gives k = 0.5, which places the view
        // halfway.
        double k = (scene.getTime() - startTime)/(duration*1000);
        if (k < 0) k = 0;
        if (k > 1) k = 1;
        Vec2D v = start.add(finish.subtract(start).multiply(k));
        g.translate(v.x, v.y);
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
