/*
 * Screen effect that moves the view back and forth along one direction as a sine of the scene time
 * since construction, but only while the screenshake option is on. The direction defaults to east
 * and can be changed while the effect is running.
 */
package net.dorneto.inceptus.model.screeneffect;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.Scene;

public class ShakeScreenEffect implements IScreenEffect {
    private static final long serialVersionUID = 1L;
    protected int amplitude;
    protected double frequency;
    protected Scene scene;
    protected long startTime;
    protected Direction direction;

    public ShakeScreenEffect(Scene scene, int amplitude, double frequency,
            Direction direction) {
        this.amplitude = amplitude;
        this.frequency = frequency;
        this.scene = scene;
        startTime = scene.getTime();
        this.direction = direction;
    }

    public ShakeScreenEffect(Scene scene, int amplitude, double frequency) {
        this(scene, amplitude, frequency, Direction.E);
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    @Override
    public void applyTransform(Graphics2D g) {
        if (!FrontendConfig.getConfig().get(FrontendConfig.BoolOption.SCREENSHAKE))
            return;

        // frequency is in cycles per 1000 units of scene time, and the offset is zero at elapsed
        // 0. Example: amplitude 4, frequency 2 and 125 elapsed give phase 0.25, and sin of a
        // quarter turn is 1, so the view shifts by 4 times the direction.
        double phase = frequency*(scene.getTime()-startTime)/1000;
        double d = amplitude*Math.sin(2*Math.PI*phase);
        g.translate(d*direction.x, d*direction.y);
    }

    @Override
    public void drawForeground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
    }

    @Override
    public void drawBackground(ViewDrawer drawer, Graphics2D g, Rect2I area) {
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
