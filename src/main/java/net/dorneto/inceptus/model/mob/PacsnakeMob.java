/*
 * The pacsnake's boss head, with one heart, a single touch action and a small bounding box. Its
 * state picks both sprite row and animation slowness. Both init states animate slowly, and the
 * normal state and any other value play at slowness 1. Target and next-tile positions, the last
 * bomb time and a body-part limit are stored for the logic from the factory's pacsnake maker, and
 * each of their setters calls changed().
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PacsnakeMob extends BossMob {
    private static final long serialVersionUID = 1L;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_INIT0 = 1;
    public static final int STATE_INIT1 = 2;

    public static final double SPEED = 0.25;

    protected Vec2D targetPos;
    protected Vec2D nextTilePos;
    protected long lastBombTime;
    protected int maxBodyParts;

    public PacsnakeMob(String type) {
        super(type);
        setDirectionFacing(Direction.E);
        setState(STATE_INIT0);
        setBaseSpeed(SPEED);
        // Actions added by the base constructors are cleared first, so touch becomes the only
        // action.
        getActions().clear();
        addAction(new Action("touch", getBounds()));
    }

    public PacsnakeMob(String type, PacsnakeMob mob) {
        super(type, mob);
        targetPos = mob.targetPos;
        nextTilePos = mob.nextTilePos;
        maxBodyParts = mob.maxBodyParts;
        // Every other field is assigned directly from mob.
        lastBombTime = mob.getLastBombTime();
    }

    @Override
    public double getMaxHearts() {
        return 1;
    }

    public int getMaxBodyParts() {
        return maxBodyParts;
    }

    public void setMaxBodyParts(int maxBodyParts) {
        this.maxBodyParts = maxBodyParts;
        changed();
    }

    public long getLastBombTime() {
        return lastBombTime;
    }

    public void setLastBombTime(long lastBombTime) {
        this.lastBombTime = lastBombTime;
        changed();
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic coreLogic) {
        return factory.makePacsnake(coreLogic);
    }

    /**
     * STATE_INIT0 draws row 1; STATE_INIT1, STATE_NORMAL and any other state draw row 0.
     */
    protected int getRow() {
        switch (getState()) {
        case STATE_INIT0:
            return 1;
        case STATE_INIT1:
        case STATE_NORMAL:
        default:
            return 0;
        }
    }

    /**
     * Slowness is 3 in either init state and 1 otherwise. For example, STATE_INIT1 gives row 0
     * drawn at slowness 3.
     */
    protected int getAnimSlowness() {
        switch (getState()) {
        case STATE_INIT0:
        case STATE_INIT1:
            return 3;
        case STATE_NORMAL:
        default:
            return 1;
        }
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("pacsnake", getRow(),
                SpriteTweaks.animationSlowness(getAnimSlowness()));
    }

    @Override
    protected Rect2D makeBoundRect() {
        // Every value is a fraction of 64: -20/64 = -0.3125, -12/64 = -0.1875 and 40/64 = 0.625.
        return new Rect2D(-20.0 / 64.0, -12.0 / 64, 40.0 / 64, 40.0 / 64);
    }

    public Vec2D getTargetPos() {
        return targetPos;
    }

    public void setTargetPos(Vec2D targetPos) {
        this.targetPos = targetPos;
        changed();
    }

    public Vec2D getNextTilePos() {
        return nextTilePos;
    }

    public void setNextTilePos(Vec2D nextTilePos) {
        this.nextTilePos = nextTilePos;
        changed();
    }

}
