/*
 * Models the slime boss: a boss mob with five maximum hearts, a box wider than a tile, and
 * behaviour from the slime boss logic. Four state constants name its phases. The two jump phases
 * draw sprite row 1, and every other state draws row 0.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SlimeBossMob extends BossMob
{
    private static final long serialVersionUID = 1L;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_JUMPING = 1;
    public static final int STATE_JUMPFALL = 2;
    public static final int STATE_SITTING = 3;

    public SlimeBossMob(String name) {
        super(name);
        setCharge(1);
        setJumpVelocity(0.7);
        setBaseSpeed(0.5);
        // The box spans x from -15/16 to 15/16 and y from -9/16 to 15/16, which is 30 by 24
        // sixteenths and not centred on y.
        setBounds(new Rect2D(-15. / 16, -9. / 16, 30. / 16, 24. / 16));
        // Any actions set up by the base class are cleared, so the only action is a touch spanning
        // the box set just above.
        getActions().clear();
        getActions().add(new Action("touch", getBounds()));
    }

    public SlimeBossMob(String name, SlimeBossMob other) {
        super(name, other);
    }

    @Override
    public double getMaxHearts() {
        return 5;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeSlimeBoss(strategy);
    }

    protected int getSpriteRow() {
        return (getState() == STATE_JUMPING) ||
               (getState() == STATE_JUMPFALL) ?
                       1 : 0;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        // The colour and slowness 4 tweaks are fixed; only the sprite row changes with state.
        return factories.makeSprite("slime-boss", getSpriteRow(),
                SpriteTweaks.colorize(0, 0x400, 0x540, 0x552)
                .add(SpriteTweaks.animationSlowness(4)));
    }

}
