/*
 * Models a neutral, soulless explosion mob made from a bomb or a missile in one of four shapes.
 * Every constructor ends up in setKind, which sets the collision bounds and installs the matching
 * action, so the hitbox and the action always agree. The sprite is built from the same kind.
 */
package net.dorneto.inceptus.model.mob;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.model.screeneffect.IScreenEffect;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class ExplosionMob extends Mob {
    private static final long serialVersionUID = 1L;
    
    public static final int STATE_EXPLODING = 1;
    
    public static enum Kind {
        NORMAL, CROSS_H, CROSS_V, MISSILE
    }
    
    protected Kind kind;
    protected IScreenEffect shake;
    /**
     * Whether the explosion shakes the screen. The bomb constructor sets it to false only for
     * bombs with EVIL alignment.
     */
    protected boolean doShake;
    
    public ExplosionMob(String id) {
        super(id);
        setAlignment(Alignment.NEUTRAL);
        setKind(Kind.NORMAL);
    }
    
    public ExplosionMob(String id, ExplosionMob other) {
        super(id, other);
        shake = other.shake;
    }
    
    /**
     * Runs through this(id), so the explosion keeps the bomb's id. It starts as a NORMAL 2x2
     * explosion at the bomb's position and Z.
     */
    public ExplosionMob(BombMob bomb) {
        this(bomb.id);
        setPosition(bomb.getPosition());
        setZ(bomb.getZ());
        setDoShake(bomb.getAlignment() != Alignment.EVIL);
    }
    
    /**
     * Splits a cross bomb into two explosions with ids ending in -explosion1 and -explosion2. The
     * first is a 5x1 horizontal strip and the second a 1x5 vertical strip, both centred on the
     * bomb's position. The kind check is an assert, so it only runs when assertions are enabled.
     */
    public static List<ExplosionMob> createCrossExplosions(BombMob bomb) {
        assert(bomb.getKind() == BombMob.Kind.CROSS);
        List<ExplosionMob> exps = new ArrayList<ExplosionMob>();
        exps.add(new ExplosionMob(bomb.id + "-explosion1"));
        exps.add(new ExplosionMob(bomb.id + "-explosion2"));
        exps.get(0).setKind(Kind.CROSS_H);
        exps.get(1).setKind(Kind.CROSS_V);
        exps.get(0).setPosition(bomb.getPosition());
        exps.get(1).setPosition(bomb.getPosition());
        return exps;
    }
    
    /**
     * setKind(MISSILE) must come after setDirectionFacing, because the missile action captures the
     * facing at the moment setKind runs.
     */
    public ExplosionMob(ArrowMob missile) {
        this(missile.id);
        setDirectionFacing(missile.getDirectionFacing());
        setPosition(missile.getPosition());
        setKind(Kind.MISSILE);
    }
    
    public boolean isDoShake() {
        return doShake;
    }

    public void setDoShake(boolean doShake) {
        this.doShake = doShake;
    }
    
    public IScreenEffect getShake() {
        return shake;
    }

    public void setShake(IScreenEffect shake) {
        this.shake = shake;
        changed();
    }
    
    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
        
        // Both action names are removed first. A second setKind call, such as NORMAL then MISSILE
        // in the missile constructor, then replaces the action instead of adding another.
        this.getActions().remove("explosion");
        this.getActions().remove("missile_explosion");
        
        // Bounds are set before the action is built, so the action gets the new box. For CROSS_H,
        // x runs from -2.5 to 2.5 and y from -0.5 to 0.5.
        switch (kind) {
        case MISSILE: this.setBounds(new Rect2D(-1,-1,2,2)); break;
        case NORMAL: this.setBounds(new Rect2D(-1,-1,2,2)); break;
        case CROSS_H: this.setBounds(new Rect2D(-2.5,-0.5,5,1)); break;
        case CROSS_V: this.setBounds(new Rect2D(-0.5,-2.5,1,5)); break;
        }
        
        if (kind == Kind.MISSILE)
            this.getActions().add(new Action("missile_explosion", null, getDirectionFacing(), getBounds()));
        else
            this.getActions().add(new Action("explosion", getBounds()));
    }

    @Override
    public boolean hasSoul() {
        return false;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeExplosion(ifOverride);
    }
    
    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        // Cross explosions draw five mini-explosions at offsets -2 to 2 along their axis, one per
        // unit of the 5-long bounds. The whole list then gets one slowness-0, forwards tweak.
        if (kind == Kind.CROSS_H || kind == Kind.CROSS_V) {
            ISpriteListMaker list = factory.makeSpriteList();
            if (kind == Kind.CROSS_H) {
                for (int dx = -2; dx < 3; dx++)
                    list.addSprite(factory.makeSprite("mini-explosion", 0, SpriteTweaks.moveBy(dx, 0)));
            } else {
                for (int dy = -2; dy < 3; dy++)
                    list.addSprite(factory.makeSprite("mini-explosion", 0, SpriteTweaks.moveBy(0, dy)));
            }
            ISprite s = list.make();
            s.addTweak(SpriteTweaks.animationSlowness(0).add(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS)));
            return s;
        } else {
            return factory.makeSprite("explosion", 0, 
                    SpriteTweaks.animationSlowness(0).add(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS)));
        }
    }
}
