/*
 * Models the knight boss, with states for lining up, charging, spinning the sword, being stunned
 * and summoning, plus a charge direction held for its logic. It sets jump velocity 0.1 and charge
 * -1 at creation. The sprite faces the mob's direction and switches row by state, and subclasses
 * override hearts and speed.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class KnightBossMob extends BossMob {
    private static final long serialVersionUID = 1L;
    
    public static final int STATE_LINEUP = 1;
    public static final int STATE_CHARGING = 2;
    public static final int STATE_SPIN_SWORD = 3;
    public static final int STATE_STUNNED = 4;
    public static final int STATE_SUMMONING = 5;
    
    protected Vec2D chargeDirection;

    public KnightBossMob(String id) {
        super(id);
        setJumpVelocity(0.1);
        setCharge(-1);
    }
    
    public KnightBossMob(String id, KnightBossMob other) {
        super(id, other);
        setChargeDirection(other.getChargeDirection());
    }
    
    public Vec2D getChargeDirection() {
        return chargeDirection;
    }

    public void setChargeDirection(Vec2D chargeDirection) {
        this.chargeDirection = chargeDirection;
        changed();
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        int spriteRow = 0;
        switch (getState()) {
        case STATE_SPIN_SWORD: spriteRow = 1; break;
        // For the first 150 of the stun duration the default row 0 stays; after that, row 2 shows
        // and the sprite flashes red. Lining up, charging and summoning also draw row 0.
        case STATE_STUNNED:
            if (getStateDuration() > 150)
                spriteRow = 2;
            break;
        }
        ISprite s = factory.makeSprite("knight-boss", spriteRow, 
                SpriteTweaks.animationKind(isAnimated() ? ITweakable.AnimKind.LOOP : ITweakable.AnimKind.NONE), getDirectionFacing());
        if (spriteRow == 2)
            s.addTweak(SpriteTweaks.flashRed());
        return s;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeKnightBoss(ifOverride);
    }
    
    /**
     * Base value of 1.0; the golden variant returns 2.
     */
    public double getSpeedMultiplier() {
        return 1.0;
    }
}
