/*
 * Crab knight variant with seven maximum hearts, the skeleton-monarch sheet and tag, and sprite
 * row 1 while its state equals 1.
 */
package net.dorneto.inceptus.model.mob;

public class SkeletonMonarchMob extends CrabKnightMob
{

    private static final long serialVersionUID = 1L;

    public SkeletonMonarchMob(String name) {
        super(name);
        setTags("skeleton-monarch");
    }

    public SkeletonMonarchMob(String name, Mob other) {
        super(name, other);
    }

    @Override
    public double getMaxHearts() {
        return 7;
    }

    @Override
    public int spriteRow() {
        return getState() == 1 ? 1 : 0;
    }

    @Override
    protected String spriteSheet() {
        return "skeleton-monarch";
    }

}
