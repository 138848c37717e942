/*
 * Provides a two-state wander for subclasses, which call tickRandomWalk from their own tick and
 * supply endWalkState. In state -100 the mob stands unanimated, facing a random cardinal
 * direction, until getChooseNewDirDuration has passed. It then walks that way in state -101 until
 * blocked, until getWalkDuration elapses, or until endWalkState returns true. After that it
 * returns to -100 and picks a new direction.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

public abstract class RandomWalkerLogic
extends DirectionalMobLogic {
    public static final long DURATION_STATE_CHOOSE_NEW_DIR = 1000;
    public static final long MAX_DURATION_STATE_WALK = 2000;

    /**
     * Cleared only around the step in handleStateWalk. As a result, walkable refuses holes and
     * unswimmable water during random walking, but not during other movement.
     */
    private boolean allowWalkIntoHole = true;

    protected Direction randomDirection(Mob m) {
        // The range splits into four equal quarters, so 0.6 gives S.
        double r = random(m);
        if (r < 0.25)
            return Direction.N;
        if (r < 0.5)
            return Direction.E;
        if (r < 0.75)
            return Direction.S;
        return Direction.W;
    }

    protected abstract boolean endWalkState(Mob m);

    protected long getChooseNewDirDuration() {
        return DURATION_STATE_CHOOSE_NEW_DIR;
    }

    protected long getWalkDuration() {
        return MAX_DURATION_STATE_WALK;
    }

    public void handleStateChooseNewDir(Mob mob, Scene scene,
            IWorld world) {
        if (mob.getStateDuration() > getChooseNewDirDuration()) {
            setStateWalk(mob, scene, world);
        }
    }

    public void handleStateWalk(Mob mob, Scene scene, IWorld world) {
        allowWalkIntoHole = false;
        // A false return from step means the move was blocked, which ends the walk at once.
        if (!step(mob, scene, world, mob.getDirectionFacing()) ||
                (mob.getStateDuration() > getWalkDuration())
                || endWalkState(mob))
            setStateChooseNewDir(mob, scene, world);
        allowWalkIntoHole = true;
    }

    public void setStateWalk(Mob mob, Scene scene, IWorld world) {
        mob.setAnimated(true);
        mob.setState(-101);
    }

    public void setStateChooseNewDir(Mob mob, Scene scene, IWorld world) {
        mob.setAnimated(false);
        mob.setState(-100);
        mob.setDirectionFacing(randomDirection(mob));
    }

    public void tickRandomWalk(Mob mob, Scene scene, IWorld world) {
        switch (mob.getState()) {
        case -100: handleStateChooseNewDir(mob, scene, world); break;
        case -101: handleStateWalk(mob, scene, world); break;
        }
    }

    @Override
    protected boolean walkable(IWorld world, Scene scene,
            Mob mob, double x, double y) {
        if (!super.walkable(world, scene, mob, x, y))
            return false;

        // The test reads as hole, or water the mob cannot swim in.
        if (!allowWalkIntoHole && (
                scene.getBlockBounded((int)x, (int)y).isHole() ||
                scene.getBlockBounded((int)x, (int)y).isWater()
                && !canSwim(mob, scene, world)))
            return false;

        return true;
    }
}
