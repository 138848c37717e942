/*
 * An evil, non-grappleable dolphin with 2 hearts that does not count toward the evil count. State
 * -5 both enables a touch action and switches to sprite row 1, with diving and sinking sprites
 * layered under it. resetActions has to be called again after a state change for the action list
 * to follow, since this class calls it only from the constructor. It also keeps a fired-projectile
 * flag and a nullable hide duration.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class DolphinMob extends Mob {

    private static final long serialVersionUID = 1L;
    
    /**
     * Marked transient, so the flag is left out of serialization and reads false after
     * deserializing. Unlike the hide duration's setter, its setter does not call changed().
     */
    private transient boolean projectileFired;
    private Long hideDuration;

    public DolphinMob(String id) {
        super(id);
        setAlignment(Alignment.EVIL);
        setAnimated(false);
        setBounds(new Rect2D(-0.3125,-0.3125,0.625,0.625));
        resetActions();
    }

    @Override
    public boolean isGrappleable() {
        return false;
    }
    
    public boolean isProjectileFired() {
        return projectileFired;
    }
    
    public void setProjectileFired(boolean projectileFired) {
        this.projectileFired = projectileFired;
    }
    
    public Long getHideDuration() {
        return hideDuration;
    }
    
    public void setHideDuration(Long hideDuration) {
        this.hideDuration = hideDuration;
        changed();
    }
    
    @Override
    public boolean countsTowardsEvilCount() {
        return false;
    }

    @Override
    public double getMaxHearts() {
        return 2;
    }

    public void resetActions() {
        getActions().clear();
        // In any state other than -5 the list stays empty, so the dolphin has no touch action.
        if (getState() == -5) {
            addAction(new Action("touch",getBounds()));
        }
    }

    /**
     * Animation plays forwards once at slowness 3 on both rows.
     */
    protected ISpriteTweak getTweaks() {
        return SpriteTweaks
            .animationKind(ITweakable.AnimKind.FORWARDS)
            .add(SpriteTweaks.animationSlowness(3));
    }

    protected int getSpriteRow() {
        if (getState() == -5) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        ISprite s = fact.makeSprite("dolphin", getSpriteRow(), getTweaks());
        if (getState() == -5) {
            // layer the diving and sinking sprites beneath the dolphin
            ISpriteListMaker sl = fact.makeSpriteList();
            sl.addSprite(createDivingSprite(fact));
            sl.addSprite(createSinkingSprite(fact));
            sl.addSprite(s);
            s = sl.make();
        }
        return s;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeDolphin(inner);
    }
}
