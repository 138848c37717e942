/*
 * An evil minion at height 0.2 with 50 max hearts and a touch action over its bounds. It is driven
 * by chicken-minion logic and drawn from the chicken-minion sheet at animation slowness 2. It
 * stores a flight vector whose setter calls changed().
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class ChickenMinionMob extends Mob {

    private static final long serialVersionUID = 1L;

    public static final int STATE_PERCHED = 0;
    public static final int STATE_FLYING = 1;

    private Vec2D flightVector;

    public ChickenMinionMob(String id) {
        super(id);
        setAlignment(Alignment.EVIL);
        setBaseSpeed(0.5);
        setZ(0.2);
        setCharge(1);
        // This constructor sets no bounds of its own, so the touch action takes getBounds() as it
        // stands at this point.
        addAction(new Action("touch",getBounds()));
    }

    public ChickenMinionMob(String id, Mob mob) {
        super(id, mob);
        // The source is cast, so passing a mob that is not a ChickenMinionMob throws
        // ClassCastException. The vector reference is shared, not rebuilt.
        flightVector = ((ChickenMinionMob)mob).flightVector;
    }

    @Override
    public double getMaxHearts() {
        return 50;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeChickenMinion(inner);
    }

    private int getSpriteIndex() {
        return 0;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        ISprite s = fact.makeSprite("chicken-minion", getSpriteIndex());
        s.addTweak(SpriteTweaks.animationSlowness(2));
        return s;
    }

    public Vec2D getFlightVector() {
        return flightVector;
    }

    public void setFlightVector(Vec2D flightVector) {
        this.flightVector = flightVector;
        changed();
    }
}
