/*
 * A sprite that draws a straight line two units wide from its position (x, y) to a target point,
 * in the colour of pindx's third palette index. The fields are protected so that subclasses such
 * as MeterSprite can draw with the same graphics, palette, colouring and position. translate moves
 * both endpoints. The other sprite settings are accepted and ignored, and their getters report
 * fixed defaults.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.EventManager;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.Pindxed;

public class LineSprite implements ISprite {

    protected double x;
    protected double y;
    protected Vec2D target;
    protected Graphics2D g;
    protected Palette p;
    protected IPindxed pindx;
    protected ViewDrawer vd;
    protected Long expirationTime;
    /**
     * Transient and built lazily in events(), so it is recreated on first use after
     * deserialization.
     */
    protected transient EventManager<ISprite.IListener,ISprite> events;

    public LineSprite(ViewDrawer vd, Graphics2D g, Palette p,
        double x, double y, Vec2D target) {
        this.vd = vd;
        this.g = g;
        this.p = p;
        this.x = x;
        this.y = y;
        this.target = target;
        // Default colouring, which setColorize replaces; draw reads only the third index.
        pindx = new Pindxed(0, 1365, 1365, 1365);
    }
    
    @Override
    public void setBeamLength(double length) {
        // nothing
    }

    @Override
    public void setFixedFrame(Integer frame) {
        // nothing
    }

    @Override
    public Integer getFixedFrame() {
        return null;
    }

    @Override
    public EventManager<ISprite.IListener, ISprite> events() {
        if(events == null)
            events = new EventManager<ISprite.IListener,ISprite>();
        return events;
    }
    
    @Override
    public void clip(Rect2D clip) {
        // noop
    }

    @Override
    public void setRecolorize(boolean b) {
        // no-op
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public void setX(double x) {
        this.x = x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setY(double y) {
        this.y = y;
    }

    @Override
    public void setColorize(IPindxed pindx) {
        this.pindx = pindx;
    }

    /**
     * Animation, transparency, blink, flash, blend and scale settings have no effect on a plain
     * line; these setters ignore their argument.
     */
    @Override
    public void setAnimationSlowness(int slowness) {
        // no-op
    }

    @Override
    public int getAnimationSlowness() {
        return 0;
    }

    @Override
    public void setAnimationKind(ITweakable.AnimKind ak) {
        // no-op
    }

    @Override
    public ITweakable.AnimKind getAnimationKind() {
        return ITweakable.AnimKind.LOOP;
    }

    @Override
    public void setTransparent(boolean transparent) {
        // no-op
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public void setBlink(boolean blink) {
        // no-op
    }
    
    @Override
    public boolean isBlink() {
        return false;
    }
    @Override
    public void addTweak(ISpriteTweak tweak) {
        // The tweak is applied immediately rather than stored.
        tweak.apply(this);
    }

    @Override
    public IPindxed getColorize() {
        return pindx;
    }

    @Override
    public Direction getDirectionFacing() {
        return Direction.O;
    }

    @Override
    public void setDirectionFacing(Direction dir) {
        // no-op
    }

    @Override
    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
        // A new target vector is built, so the line keeps its length and angle after the move.
        target = new Vec2D(target.x + dx, target.y + dy);
    }
    
    @Override
    public void draw() {
        g.setColor(p.getColor(pindx.getPindx3()));
        // The stroke is saved because g is shared with other drawing. The finally block restores
        // it even if drawLine throws, so later drawing does not inherit the width of 2.
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(2));
        try {
            // Endpoints are multiplied by 16 and truncated to int; for example (1.5, 2) maps to
            // (24, 32).
            g.drawLine((int)(x*16.0), (int)(y*16.0), (int)(target.x*16.0), (int)(target.y*16.0));
        } finally {
            g.setStroke(oldStroke);
        }
    }

    @Override
    public void setFlashDamage(boolean flash) {
        // no-op
    }

    @Override
    public void setFlashInvert(boolean flash) {
        // no-op
    }
    
    @Override
    public boolean isFlashInvert() {
        return false;
    }
    
    @Override
    public boolean isFlashDamage() {
        return false;
    }

    @Override
    public void setGraphics(Graphics2D g) {
        this.g = g;
    }

    @Override
    public void setFlashRed(boolean flash) {
        // no-op
    }
    
    @Override
    public boolean isFlashRed() { 
        return false; 
    }

    @Override
    public void setBlendMode(ITweakable.BlendMode mode) {
        // no-op
    }

    @Override
    public void setScale(double scale) {
        // no-op
    }
    
    /**
     * Invoker that calls animationFinished on the given listener, with the sprite as source.
     */
    protected static final EventManager.Invoker<ISprite.IListener,ISprite> EVENT_ANIMATION_FINISHED =
        new EventManager.Invoker<ISprite.IListener,ISprite>() {
        @Override
        public void invoke(ISprite.IListener listener, ISprite source) {
            listener.animationFinished(source);
        }
    };

    @Override
    public Long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public void setExpirationTime(Long time) {
        expirationTime = time;
    }
}
