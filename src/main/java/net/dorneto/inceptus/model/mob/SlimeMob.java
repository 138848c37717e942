/*
 * Models a small hostile slime with eight numbered states, one heart and a touch action, whose
 * behaviour comes from the slime logic. A move target and a pounce direction are stored on the
 * mob. Each setter reports through changed(), and the copy constructor shares both vectors with
 * the source. createSpriteImpl maps the current state to a sprite. It draws nothing while hidden
 * or in the starting state -102. Otherwise it picks a sheet row, an animation slowness and, for
 * the transitions, an animation kind.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SlimeMob extends Mob
{
    private static final long serialVersionUID = 1L;

    public static final int STATE_HIDDEN = 0;

    public static final int STATE_ANGRY = 1;

    public static final int STATE_POUNCE = 2;

    public static final int STATE_RECHARGE = 3;

    public static final int STATE_MOVE_TO = 4;

    public static final int STATE_APPEARING = 5;

    public static final int STATE_HIDING = 6;

    public static final int STATE_POUNCE_PREP = 7;

    protected Vec2D moveTarget;

    protected Vec2D pounceDirection;

    public SlimeMob(String name) {
        super(name);
        setAlignment(Alignment.EVIL);
        setBaseSpeed(0.25);
        setCharge(1);
        // Starts in state -102, which createSpriteImpl treats like hidden and draws no sprite for.
        setState(-102);
        addAction(new Action("touch", getBounds()));
    }

    public SlimeMob(String name, SlimeMob other) {
        super(name, other);
        this.moveTarget = other.moveTarget;
        this.pounceDirection = other.pounceDirection;
    }

    @Override
    public double getMaxHearts() {
        return 1;
    }

    public boolean hasJumpAttack() {
        return false;
    }

    public Vec2D getMoveTarget() {
        return moveTarget;
    }

    public void setMoveTarget(Vec2D moveTarget) {
        this.moveTarget = moveTarget;
        changed();
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeSlime(strategy);
    }

    protected String getSheetName() {
        return "slime";
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        ISprite sprite = null;
        // Row 0 by default, row 1 while appearing, and row 2 while hiding.
        int spriteIndex = 0;
        if (getState() == STATE_APPEARING)
            spriteIndex = 1;
        else if (getState() == STATE_HIDING)
            spriteIndex = 2;

        // No sprite is made for the hidden state or for -102, so in those two states the method
        // returns null.
        if (getState() != STATE_HIDDEN && getState() != -102)
            sprite = factories.makeSprite(getSheetName(), spriteIndex);

        // Pounce preparation uses slowness 2. Every other state that has a sprite uses slowness 3.
        if (getState() == STATE_POUNCE_PREP)
            sprite.addTweak(SpriteTweaks.animationSlowness(2));
        else if (sprite != null) sprite
                .addTweak(SpriteTweaks.animationSlowness(3));

        // Appearing and hiding additionally get the forwards animation kind on top of the slowness
        // tweak.
        if (getState() == STATE_APPEARING || getState() == STATE_HIDING) {
            sprite.addTweak(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
        }
        return sprite;
    }

    public Vec2D getPounceDirection() {
        return pounceDirection;
    }

    public void setPounceDirection(Vec2D pounceDirection) {
        this.pounceDirection = pounceDirection;
        changed();
    }
}
