/*
 * Models a hostile flying mob with two hearts. It is placed at a fixed preferred height, starts
 * facing east or west at random, and gets its behaviour from the skullbeak logic. A target point
 * is stored on the mob, but the field is transient, so Java serialization leaves it out.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class SkullbeakMob extends Mob
{
    private static final long serialVersionUID = 1L;

    public static final int STATE_WAIT = 1;
    public static final int STATE_SWOOP = 0;

    private transient Vec2D target;

    public SkullbeakMob(String name) {
        super(name);
        setAlignment(Alignment.EVIL);

        // A base speed of one eighth; the slime uses 0.25 and the slime boss 0.5.
        setBaseSpeed(1 / 8.);
        setState(-102);
        setZ(getPreferredZ());
        setCharge(1);
        // The coin flip gives even odds: a random value below 0.5 faces east, and anything else
        // faces west.
        setDirectionFacing(Math.random() < 0.5 ? Direction.E : Direction.W);
        addAction(new Action("touch", getBounds()));
    }

    public SkullbeakMob(String name, SkullbeakMob other) {
        super(name, other);
        // The copy shares the same target object as the source, because only the reference is
        // assigned.
        setTarget(other.getTarget());
    }

    public double getPreferredZ() {
        return 0.2;
    }

    @Override
    public double getMaxHearts() {
        return 2;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeSkullbeak(strategy);
    }

    /**
     * Only state -1 draws row 1. The wait and swoop constants and the starting state -102 all draw
     * row 0.
     */
    private int getSpriteIndex() {
        return getState() == -1 ? 1 : 0;
    }

    protected String sheetName() {
        return "skullbeak";
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        return factories.makeSprite(sheetName(), getSpriteIndex());
    }

    public Vec2D getTarget() {
        return target;
    }

    public void setTarget(Vec2D target) {
        this.target = target;
    }
}
