/*
 * Models a one-tile door mob with no soul and behaviour from the particle-effect logic. It is
 * drawn from the sliding-door sheet, recoloured by its stored colour and animated forwards at
 * slowness 1.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SlidingDoorMob extends Mob
{
    private static final long serialVersionUID = 1L;

    /**
     * Source of the colour tweak. The copy constructor shares this object with the source door.
     * Only setColor reports a change through changed(); the constructors do not.
     */
    private IPindxed color;

    public SlidingDoorMob(String name, IPindxed color) {
        super(name);
        this.color = color;
        setBounds(new Rect2D(0, 0, 1, 1));
    }

    public SlidingDoorMob(String name, SlidingDoorMob other) {
        super(name, other);
        this.color = other.color;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("sliding-door", 0, SpriteTweaks
                .colorize(color)
                .add(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS))
                .add(SpriteTweaks.animationSlowness(1)));
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeParticleEffect(strategy);
    }

    public IPindxed getColor() {
        return color;
    }

    public void setColor(IPindxed color) {
        this.color = color;
        changed();
    }

    @Override
    public boolean hasSoul() {
        return false;
    }

}
