/*
 * Models a lightning bolt that starts one step ahead of its caster and reaches toward a target
 * point. Its logic comes from the factory's lightning maker, and its sprite spans from the mob's
 * position to the target. Moving either end therefore changes the bolt's drawn shape.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class LightningMob extends Mob {
    private static final long serialVersionUID = 1L;

    private Vec2D target;
    private boolean persist;

    public LightningMob(String type, Vec2D pos, Direction dir) {
        super(type);

        // The bolt is placed one step of dir's vector away from pos, not on pos itself.
        setPosition(pos.add(dir.toVec2D()));
        setDirectionFacing(dir);
        setAlignment(Mob.Alignment.GOOD);
        // Target starts equal to the position, so the first sprite spans a zero offset until
        // setTarget moves it.
        target = getPosition();
        persist = false;
    }
    
    public LightningMob(String type, LightningMob mob) {
        super(type, mob);
        target = mob.target;
        persist = mob.persist;
    }
    
    @Override
    public boolean hasSoul() { return false; }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic coreLogic) {
        return factory.makeLightning(coreLogic);
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        // The factory receives the target as an offset relative to this mob, not as a world point.
        ISprite sprite = factory.makeLightning(0, 0, target.subtract(getPosition()));
        sprite.addTweak(SpriteTweaks.colorize(0, 52, 853, 1365));
        return sprite;
    }

    public Vec2D getTarget() {
        return target;
    }

    public void setTarget(Vec2D target) {
        this.target = target;
        changed();
    }

    /**
     * Autokill is stored inverted as persist, so a new bolt, whose persist is false, reports
     * autokill as true.
     */
    public boolean isAutokill() {
        return !persist;
    }

    public void setAutokill(boolean autokill) {
        this.persist = !autokill;
        changed();
    }

}
