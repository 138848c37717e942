/*
 * Models a 14-heart boss that sits, runs, cuddle-runs and rushes, hurting only through a touch
 * action over a 1.875 by 1.5 box. It moves at base speed 0.5 with charge 1 and counts its runs for
 * its logic. It picks a kitty-boss sprite row from its state and facing.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class KittyBossMob extends BossMob {
    private static final long serialVersionUID = 1L;
    
    public static final int STATE_SITTING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_CUDDLE_RUNNING = 2;
    public static final int STATE_RUSHING = 3;
    
    protected int runs;
    
    public KittyBossMob(String id) {
        super(id);
        
        setCharge(1);
        setBaseSpeed(0.5);
        
        setBounds(new Rect2D(-0.9375,-0.5625,1.875,1.5));
        
        getActions().clear();
        getActions().add(new Action("touch", getBounds()));
        runs = 0;
    }

    public KittyBossMob(String id, KittyBossMob other) {
        super(id, other);
        runs = other.runs;
    }
    
    public int getRuns() {
        return runs;
    }

    public void setRuns(int runs) {
        this.runs = runs;
    }

    @Override
    public double getMaxHearts() {
        return 14;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeKittyBoss(ifOverride);
    }
    
    /**
     * Both running states share row 1. Rushing uses row 3 when facing W and row 2 for any other
     * facing. Sitting and any other state fall back to row 0.
     */
    protected int getSpriteRow() {
        switch (getState()) {
        case STATE_RUNNING:
        case STATE_CUDDLE_RUNNING:
            return 1;
        case STATE_RUSHING:
            return getDirectionFacing() == Direction.W ? 3 : 2;
        default:
            return 0;
        }
    }
    
    protected int getAnimSlowness() {
        // Rushing uses slowness 0; every other state uses 2.
        return getState() == STATE_RUSHING ? 0 : 2;
    }
    
    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("kitty-boss", getSpriteRow(), 
                SpriteTweaks.animationSlowness(getAnimSlowness()));
    }
    
    @Override
    public int getDamageEffectPeriod() {
        // Returns 1500, three times the gammonpork period of 500.
        return 1500;
    }
}
