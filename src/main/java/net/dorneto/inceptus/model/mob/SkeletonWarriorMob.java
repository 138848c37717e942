/*
 * Crab knight variant that changes only two things: its maximum hearts, set to four, and its
 * sprite sheet, named skeleton-warrior.
 */
package net.dorneto.inceptus.model.mob;

public class SkeletonWarriorMob extends CrabKnightMob {

    private static final long serialVersionUID = 1L;

    public SkeletonWarriorMob(String name) {
        super(name);
    }

    public SkeletonWarriorMob(String name, Mob other) {
        super(name, other);
    }

    @Override
    public double getMaxHearts() {
        return 4;
    }

    @Override
    protected String spriteSheet() {
        return "skeleton-warrior";
    }
}
