/*
 * Base for bosses that sets evil alignment, bounds from the overridable makeBoundRect, a touch
 * action over those bounds and boss music. It reports itself as once per quest, a boss and not
 * grappleable, with 4 hearts unless overridden.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;

public abstract class BossMob extends Mob {

    private static final long serialVersionUID = 1L;

    public BossMob(String id) {
        super(id);
        setAlignment(Alignment.EVIL);
        // makeBoundRect runs here before any subclass constructor body, so an override sees its
        // own fields still unset.
        setBounds(makeBoundRect());
        getActions().add(new Action("touch",getBounds()));
        setMusic("boss");
    }

    @Override
    public double getMaxHearts() {
        return 4;
    }
    
    protected Rect2D makeBoundRect() {
        return new Rect2D(-0.9375,-0.5625,1.875,1.875);
    }

    public BossMob(String id, BossMob mob) {
        super(id, mob);
    }

    @Override
    public boolean isOncePerQuest() {
        return true;
    }

    @Override
    public boolean isBoss() {
        return true;
    }

    @Override
    public int getDamageEffectPeriod() {
        return DAMAGE_EFFECT_PERIOD;
    }

    public static final int DAMAGE_EFFECT_PERIOD = 2000;

    @Override
    public boolean isGrappleable() {
        return false;
    }
}
