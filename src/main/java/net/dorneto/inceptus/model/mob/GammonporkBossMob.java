/*
 * Models a ten-heart boss with three states (wait, normal and spin), plus a velocity and a poop
 * counter kept for its logic. It starts waiting and unanimated with velocity (1,0), and it hurts
 * only through a single touch action. The sprite row and the animation speed follow the state, and
 * the animation stays frozen until the animated flag is set.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class GammonporkBossMob extends BossMob {
    private static final long serialVersionUID = 1L;
    
    public static final int DAMAGE_EFFECT_PERIOD = 500;
    
    public static final int STATE_WAIT = 0;
    public static final int STATE_NORMAL = 1;
    public static final int STATE_SPIN = 2;
    
    protected Vec2D velocity;
    protected int poops;
    
    public GammonporkBossMob(String id) {
        super(id);
        
        setBounds(new Rect2D(-0.9375,-0.5625,1.875,1.5));
        
        // Actions inherited from the boss base are cleared, so touch is the only action. It uses
        // the 1.875 by 1.5 box, whose x runs from -0.9375 to 0.9375.
        getActions().clear();
        getActions().add(new Action("touch", getBounds()));
        setState(STATE_WAIT);
        
        setAnimated(false);
        setVelocity(new Vec2D(1,0));
    }
    
    public GammonporkBossMob(String id, GammonporkBossMob other) {
        super(id, other);
    }

    @Override
    public double getMaxHearts() {
        return 10.0;
    }
    
    public int getPoops() {
        return poops;
    }

    public void setPoops(int poops) {
        this.poops = poops;
        changed();
    }
    
    @Override
    public int getDamageEffectPeriod() {
        return DAMAGE_EFFECT_PERIOD;
    }

    public Vec2D getVelocity() {
        return velocity;
    }

    public void setVelocity(Vec2D velocity) {
        this.velocity = velocity;
        changed();
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeGammonpork(ifOverride);
    }

    /**
     * Spin uses row 1 of the gammonpork sheet; wait and normal share row 0.
     */
    protected int getSpriteRow() {
        switch (getState()) {
        case STATE_SPIN: return 1;
        default: return 0;
        }
    }
    
    protected int getAnimSlowness() {
        switch (getState()) {
        case STATE_SPIN: return 3;
        default: return 2;
        }
    }
    
    /**
     * Returns NONE when not animated, so the boss holds a still frame while waiting.
     */
    protected ITweakable.AnimKind getAnimKind() {
        return isAnimated() ? ITweakable.AnimKind.LOOP : ITweakable.AnimKind.NONE;
    }
    
    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("gammonpork", getSpriteRow(), 
                SpriteTweaks.animationSlowness(getAnimSlowness())
                .add(SpriteTweaks.animationKind(getAnimKind())));
    }
}
