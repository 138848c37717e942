/*
 * A SnailMob variant with 5 max hearts that draws from the bomb-snail sheet, answers true to
 * explodeOnHit and isDropBomb, and false to generatePotion.
 */
package net.dorneto.inceptus.model.mob;

public class BombSnailMob extends SnailMob {

    public BombSnailMob(String id) {
        super(id);
    }

    @Override
    public double getMaxHearts() {
        return 5;
    }

    @Override
    public boolean generatePotion() {
        return false;
    }

    @Override
    public boolean explodeOnHit() {
        return true;
    }

    @Override
    public boolean isDropBomb() {
        return true;
    }

    @Override
    protected String spriteSheet() {
        return "bomb-snail";
    }
}
