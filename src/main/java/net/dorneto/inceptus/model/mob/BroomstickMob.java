/*
 * An evil mob driven by broomstick logic, with a sweeping speed of 0.1 that it starts at and an
 * attacking speed of 0.4. It draws sprite row 1 while attacking and row 0 otherwise. It also keeps
 * a target position whose setter calls changed().
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class BroomstickMob extends Mob {

    private static final long serialVersionUID = 1L;

    public static final int STATE_SWEEPING = 0;
    public static final int STATE_ATTACKING = 1;

    public static final double SPEED_SWEEP = 0.1;
    public static final double SPEED_ATTACK = 0.4;

    private Vec2D targetPos;

    public BroomstickMob(String id) {
        super(id);
        setCharge(1);
        setAlignment(Alignment.EVIL);
        setJumpVelocity(0.15);
        setBaseSpeed(SPEED_SWEEP);
        setBounds(new Rect2D(-0.5,0,1,0.75));
        // The touch action takes the bounds set just above, so it covers the same 1 by 0.75 box.
        addAction(new Action("touch",getBounds()));
    }

    public BroomstickMob(String id, BroomstickMob mob) {
        super(id, mob);
        // Shares the source's Vec2D reference instead of building a new vector.
        targetPos = mob.targetPos;
    }

    @Override
    public double getMaxHearts() {
        return 2;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeBroomstick(inner);
    }

    protected int getRow() {
        if (getState() == STATE_ATTACKING) {
            return 1;
        }
        return 0;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        // The sprite is shifted by -0.25 on the y axis, apart from the bounds, which start at y 0.
        return factory.makeSprite("broomstick", getRow(),
                SpriteTweaks.moveBy(0,-0.25));
    }

    public Vec2D getTargetPos() {
        return targetPos;
    }

    public void setTargetPos(Vec2D targetPos) {
        this.targetPos = targetPos;
        changed();
    }
}
