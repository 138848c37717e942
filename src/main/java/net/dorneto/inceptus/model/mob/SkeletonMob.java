/*
 * Models a hostile skeleton mob. Its state picks the sprite row, its animation flag picks looping
 * or still frames, and its behaviour comes from the skeleton logic of the logic factory.
 * createSpriteImpl builds the sprite from the getSpriteSheet, getSpriteRow and getTweaks hooks, so
 * a subclass can override any of the three. A target state duration is also stored on the mob, and
 * each change to it is reported through changed().
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SkeletonMob extends Mob
{
    private static final long serialVersionUID = 1L;

    /**
     * State value that switches drawing to sprite row 1; every other state draws row 0.
     */
    public static final int STATE_FIRING_ARROW = 1;

    private long targetStateDuration;

    public SkeletonMob(String name) {
        super(name);
        setAlignment(Alignment.EVIL);
        setAnimated(false);
        setTargetStateDuration(0);
        resetActions();
    }

    /**
     * The copy constructor only forwards to Mob. It does not call the alignment, animation,
     * duration or action setup that the name-only constructor runs.
     */
    public SkeletonMob(String name, Mob copy) {
        super(name, copy);
    }

    public void resetActions() {
        // The list is cleared first, so after any call it holds exactly one touch action sized to
        // the bounds at that moment.
        getActions().clear();
        addAction(new Action("touch", getBounds()));
    }

    protected String getSpriteSheet() {
        return "skeleton";
    }

    protected int getSpriteRow() {
        return getState() == STATE_FIRING_ARROW ? 1 : 0;
    }

    protected ISpriteTweak getTweaks() {
        return SpriteTweaks.animationKind(
                isAnimated() ? ITweakable.AnimKind.LOOP : ITweakable.AnimKind.NONE);
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        return factories.makeSprite(getSpriteSheet(), getSpriteRow(),
                getTweaks());
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeSkeleton(strategy);
    }

    public long getTargetStateDuration() {
        return targetStateDuration;
    }

    public void setTargetStateDuration(long targetStateDuration) {
        this.targetStateDuration = targetStateDuration;
        changed();
    }

}
