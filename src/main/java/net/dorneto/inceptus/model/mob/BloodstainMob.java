/*
 * A floor stain mob with no behaviour of its own, drawn from one row of the bloodstain sheet with
 * a multiply tweak, with no soul and a render order one below the base.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class BloodstainMob extends Mob {

    private static final long serialVersionUID = 1L;

    /**
     * Row passed to makeSprite for the bloodstain sheet; the copy constructor carries it over
     * unchanged.
     */
    private int index;

    public BloodstainMob(String id, int index) {
        super(id);
        this.index = index;
    }

    public BloodstainMob(String id, BloodstainMob mob) {
        super(id, mob);
        index = mob.index;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeNull(inner);
    }

    @Override
    protected ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("bloodstain", index,
                SpriteTweaks.multiply());
    }

    @Override
    public boolean hasSoul() {
        return false;
    }
    
    @Override
    public int getRenderOrder() {
        return super.getRenderOrder() - 1;
    }
}
