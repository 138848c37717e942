/*
 * Models a soulless floating heart with base speed 1/16, or 0.0625. It is driven by the factory's
 * particle-effect logic and loops its floaty-heart animation at slowness 2. The copy constructor
 * adds nothing beyond the parent copy.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class FloatyHeartMob extends Mob {
    private static final long serialVersionUID = 1L;

    public FloatyHeartMob(String id) {
        super(id);
        setBaseSpeed(1/16d);
    }
    
    public FloatyHeartMob(String id, FloatyHeartMob other) {
        super(id, other);
    }
    
    public boolean hasSoul() {
        return false;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeParticleEffect(ifOverride);
    }
    
    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("floaty-heart", 0, 
                SpriteTweaks.animationKind(ITweakable.AnimKind.LOOP).add(SpriteTweaks.animationSlowness(2)));
    }
}
