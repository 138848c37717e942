/*
 * Wraps a TunicPotion so it can be lifted as an ILiftable. Sprite creation goes through the
 * potion's own spriter, so the lifted object is drawn from the potion's data, and getPotion hands
 * the wrapped potion back.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.ILiftable;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class LiftablePotion implements ILiftable {
    private TunicPotion potion;
    private Vec2D size;

    public LiftablePotion(TunicPotion potion) {
        this.potion = potion;
        size = new Vec2D(0.5, 1);
    }

    public TunicPotion getPotion() {
        return potion;
    }

    @Override
    public ISprite createSprite(ISpriteFactory factory) {
        return potion.createPotionSpriter().createSprite(factory);
    }

}
