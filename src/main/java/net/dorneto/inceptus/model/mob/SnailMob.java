/*
 * Models a hostile snail with four hearts and a touch action, whose behaviour comes from the snail
 * logic. It holds a potion plus two flags, one for dropping the potion and one for exploding now.
 * Several hooks with fixed answers cover potion generation, exploding on hit, dropping bombs and
 * the sprite's sheet, row, animation kind and slowness. A subclass can override them to change
 * these rules and the drawing.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SnailMob extends Mob
{
    private TunicPotion potion;

    private boolean dropPotion;

    /**
     * Its setter does not call changed(), unlike the setters for the potion and the drop flag.
     */
    private boolean explodeNow;

    public SnailMob(String name) {
        super(name);
        setAlignment(Alignment.EVIL);
        setAnimated(false);
        setCharge(1);

        addAction(new Action("touch", getBounds()));
    }

    public boolean generatePotion() {
        return true;
    }

    public boolean isExplodeNow() {
        return explodeNow;
    }

    public void setExplodeNow(boolean explodeNow) {
        this.explodeNow = explodeNow;
    }

    public boolean explodeOnHit() {
        return false;
    }

    public boolean isDropPotion() {
        return dropPotion;
    }

    public boolean isDropBomb() {
        return false;
    }

    public void setDropPotion(boolean dropPotion) {
        this.dropPotion = dropPotion;
        changed();
    }

    public TunicPotion getPotion() {
        return potion;
    }

    public void setPotion(TunicPotion potion) {
        this.potion = potion;
        changed();
    }

    @Override
    public double getMaxHearts() {
        return 4;
    }

    protected String spriteSheet() {
        return "snail";
    }

    public int spriteRow() {
        // State -101 draws row 0 with a looping animation. Every other state draws row 1 played
        // forwards, because spriteAnimKind tests the same value.
        return getState() == -101 ? 0 : 1;
    }

    public int slowness() {
        return 3;
    }

    public ITweakable.AnimKind spriteAnimKind() {
        return getState() == -101 ?
                ITweakable.AnimKind.LOOP
              : ITweakable.AnimKind.FORWARDS;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        // The sprite is built only from the overridable hooks, so changing any one of them in a
        // subclass changes the sprite with no other edits.
        return factories.makeSprite(spriteSheet(), spriteRow(),
                SpriteTweaks.animationKind(spriteAnimKind()).add(
                        SpriteTweaks.animationSlowness(slowness())));
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeSnail(strategy);
    }
}
