/*
 * Extends the skeleton mob into a three-heart wizard with two teleport states, its own logic from
 * the factory and the wizard sprite sheet.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class GreenWizardMob extends SkeletonMob {
    private static final long serialVersionUID = 1L;
    
    public static final int STATE_TELEPORTING_OUT = 2;
    public static final int STATE_TELEPORTING_IN = 3;

    public GreenWizardMob(String id) {
        super(id);
    }
    
    public GreenWizardMob(String id, Mob other) {
        super(id, other);
    }
    
    @Override
    public double getMaxHearts() {
        return 3;
    }

    @Override
    protected int getSpriteRow() {
        // Teleporting out and in use rows 2 and 3 of the wizard sheet; every other state keeps the
        // skeleton's row choice.
        if (getState() == STATE_TELEPORTING_OUT) return 2;
        if (getState() == STATE_TELEPORTING_IN) return 3;
        return super.getSpriteRow();
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeGreenWizard(ifOverride);
    }
    
    @Override
    protected ISpriteTweak getTweaks() {
        // State 1 and both teleport states use a forwards animation tweak in place of the
        // parent's. The literal 1 is a state number from the skeleton side.
        if (getState() == 1 || getState() == STATE_TELEPORTING_OUT || getState() == STATE_TELEPORTING_IN) {
            return SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS);
        }
        return super.getTweaks();
    }
    
    @Override
    public String getSpriteSheet() {
        return "wizard";
    }
}
