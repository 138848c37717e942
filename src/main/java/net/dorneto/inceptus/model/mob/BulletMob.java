/*
 * A projectile facing a given direction at base speed 0.8, whose bounds come from the shape of its
 * bullet_touch action. It draws frame 4 of the arrow sheet, never reports taking damage, adds no
 * dying particles and has no soul.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class BulletMob extends Mob {

    private static final long serialVersionUID = 1L;

    public BulletMob(String id, Direction dir) {
        super(id);
        setDirectionFacing(dir);
        setBaseSpeed(0.8);
        Action a = new Action("bullet_touch",dir);
        addAction(a);
        // Bounds are taken from the action's shape for this mob, and that action was built with
        // dir, so the hit box and the touch area match.
        setBounds(a.getShape(this));
    }

    public BulletMob(String id, Mob mob) {
        super(id, mob);
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        return fact.makeSprite("arrow",4);
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeBullet(inner);
    }
    
    @Override
    protected ISprite addDyingParticleSprite(ISpriteFactory fact, ISprite inner) {
        return inner;
    }
    
    @Override
    public boolean takingDamage() {
        return false;
    }

    @Override
    public boolean hasSoul() {
        return false;
    }
}
