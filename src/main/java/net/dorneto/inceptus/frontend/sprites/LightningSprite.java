/*
 * A sprite that draws a flickering lightning bolt from its position (x, y) to a target point,
 * drawing a new random bolt on every draw call. Colours come from pindx's three palette indices,
 * looked up in p, and lines go to the Graphics2D g, which setGraphics can replace. translate moves
 * both ends together. The other sprite settings are accepted and ignored, and their getters report
 * fixed values.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.Graphics2D;
import java.util.Random;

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

public class LightningSprite implements ISprite {

    protected double x;
    protected double y;
    protected Vec2D target;
    protected Graphics2D g;
    protected Palette p;
    protected IPindxed pindx;
    protected ViewDrawer vd;
    protected Long expirationTime;
    /**
     * Transient and created lazily in events(), so a deserialized sprite rebuilds its event
     * manager on first use.
     */
    protected transient EventManager<ISprite.IListener,ISprite> events;

    public LightningSprite(ViewDrawer vd, Graphics2D g, Palette p,
        double x, double y, Vec2D target) {
        this.vd = vd;
        this.g = g;
        this.p = p;
        this.x = x;
        this.y = y;
        this.target = target;
        // Default colouring until setColorize replaces it.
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
     * Animation, transparency, blink, flash, blend and scale settings do not apply to the bolt, so
     * these setters ignore their argument.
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
        // The tweak acts on the sprite at once; it is not kept.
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
        // The target is shifted along with the position, so the bolt keeps the same span after a
        // move.
        target = new Vec2D(target.x + dx, target.y + dy);
    }
    
    @Override
    public void draw() {
        // A fresh generator on each call gives every frame a differently shaped bolt.
        Random r = new Random();
        // Three bolts per call, each coloured by one of the three palette indices picked with
        // equal chance.
        for(int i = 0; i < 3; i++) {
            double color = r.nextDouble();
            if(color < 1.0/3.0)
                g.setColor(p.getColor(pindx.getPindx1()));
            else if(color < 2.0/3.0)
                g.setColor(p.getColor(pindx.getPindx2()));
            else
                g.setColor(p.getColor(pindx.getPindx3()));
            Vec2D origin = new Vec2D(x, y);
            Vec2D a = origin;
            Vec2D b;
            // The start point is moved by up to half a unit on each axis around the origin.
            b = a.add(r.nextDouble()-0.5, r.nextDouble()-0.5);
            a = b;
            // These signs flip after every step, so the sideways offset alternates direction and
            // the path zigzags.
            boolean xPlus = r.nextBoolean();
            boolean yPlus = r.nextBoolean();
            // Stepping stops once b is at least as far from the origin as the target is. A target
            // equal to the origin runs no steps. For a target 5 units away, b reaches roughly 1.5,
            // 3, 4.5 and then 6, where the loop ends.
            while(target.subtract(origin).magnitude() >
                b.subtract(origin).magnitude()) {
                // Positions are multiplied by 16 and truncated to int for drawing.
                g.drawLine((int)(a.x*16.0), (int)(a.y*16.0), (int)(b.x*16.0), (int)(b.y*16.0));
                a = b;
                // Each step moves 1.5 units toward the target, plus up to 0.5 on each axis in the
                // current sign direction.
                b = b.add(target.subtract(b).unit().multiply(1.5))
                      .add(r.nextDouble()*0.5 * ((xPlus)?1.0:-1.0),
                              r.nextDouble()*0.5 * ((yPlus)?1.0:-1.0));
                xPlus = !xPlus;
                yPlus = !yPlus;
            }
            // The final segment ends near the target, offset by the same kind of jitter, so the
            // bolt reaches it even when the last step went past it.
            b = target.add(r.nextDouble()*0.5 * ((xPlus)?1.0:-1.0),
                    r.nextDouble()*0.5 * ((yPlus)?1.0:-1.0));
            g.drawLine((int)(a.x*16.0), (int)(a.y*16.0), (int)(b.x*16.0), (int)(b.y*16.0));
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
