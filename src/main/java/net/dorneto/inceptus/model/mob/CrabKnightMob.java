/*
 * An evil knight that starts non-animated, with 3 hearts and a touch action; its state picks
 * sprite row, animation kind and slowness on the crabknight sheet. Wind-up uses row 1 and plays
 * forwards once. Charging uses row 2 at slowness 2. Any other state uses row 0 at slowness 3.
 * Apart from wind-up, frames loop only when isAnimated() is true.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class CrabKnightMob extends Mob {

    private static final long serialVersionUID = 1L;

    public static final int STATE_CHARGING = 1;
    public static final int STATE_MOONWALK = 2;
    public static final int STATE_STUNNED = 3;
    public static final int STATE_WINDUP = 4;

    public CrabKnightMob(String id) {
        super(id);
        setAlignment(Alignment.EVIL);
        setAnimated(false);
        setCharge(-1);
        addAction(new Action("touch",getBounds()));
    }

    public CrabKnightMob(String id, Mob mob) {
        super(id, mob);
    }

    @Override
    public double getMaxHearts() {
        return 3;
    }

    /**
     * Overridable; createSpriteImpl reads the sheet name only through this method.
     */
    protected String spriteSheet() {
        return "crabknight";
    }

    public int spriteRow() {
        if (getState() == STATE_WINDUP) {
            return 1;
        } else if (getState() == STATE_CHARGING) {
            return 2;
        } else {
            return 0;
        }
    }

    public int slowness() {
        if (getState() == STATE_CHARGING) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Wind-up is checked before isAnimated(), so it plays forwards even though the constructor
     * turns animation off.
     */
    public ITweakable.AnimKind spriteAnimKind() {
        if (getState() == STATE_WINDUP) {
            return ITweakable.AnimKind.FORWARDS;
        } else if (isAnimated()) {
            return ITweakable.AnimKind.LOOP;
        } else {
            return ITweakable.AnimKind.NONE;
        }
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        return fact.makeSprite(spriteSheet(),spriteRow(),
                SpriteTweaks.animationKind(spriteAnimKind())
                    .add(SpriteTweaks.animationSlowness(slowness()))
                );
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeCrabKnight(inner);
    }
}
