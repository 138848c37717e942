/*
 * Models an evil-aligned starfish. It carries a starfish action, does not count towards the evil
 * count, has no soul and reports render order 1. Its behaviour comes from the starfish logic, and
 * its sprite loops at slowness 2. A vector direction is kept on the mob; it is null after
 * construction, and changed() is raised whenever it is set.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.json.JSON;

public class StarfishMob extends Mob
{
    private static final long serialVersionUID = 1L;

    private Vec2D vectorDirection;

    public StarfishMob(String name) {
        super(name);
        setAlignment(Alignment.EVIL);
        setBounds(new Rect2D(-4. / 16, -4. / 16, 8. / 16, 8. / 16));
        resetActions();
        setBaseSpeed(1 / 8.);
        setVectorDirection(null);
    }

    /**
     * This adds without clearing first, so each call appends one more starfish action to the list.
     */
    public void resetActions() {
        // Damage data of 1.0 is attached only when the alignment is GOOD. The constructor sets
        // EVIL just before calling this, so the action added there carries null data.
        JSON actionData = null;
        if (getAlignment() == Alignment.GOOD)
            actionData = JSON.object("damage", 1.0);
        getActions().add(new Action("starfish", actionData, getBounds()));
    }

    @Override
    public boolean countsTowardsEvilCount() {
        return false;
    }

    public Vec2D getVectorDirection() {
        return vectorDirection;
    }

    public void setVectorDirection(Vec2D vectorDirection) {
        this.vectorDirection = vectorDirection;
        changed();
    }

    @Override
    public int getRenderOrder() {
        return 1;
    }

    @Override
    public boolean hasSoul() {
        return false;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        return factories.makeSprite("starfish", 0, 
                SpriteTweaks.animationKind(ITweakable.AnimKind.LOOP)
                .add(SpriteTweaks.animationSlowness(2)));
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeStarfish(strategy);
    }
}
