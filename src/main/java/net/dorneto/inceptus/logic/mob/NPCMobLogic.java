/*
 * Runs a scriptable NPC as a finite-state machine whose behaviour is driven by flags on the mob.
 * On each tick, the init state tries to start the mob's script and moves to the normal state once
 * that succeeds. Two A* move states then walk toward a target supplied by an outside pathing
 * callback. The leap variant computes its path as if every cell were walkable. Damage can be
 * passed to the mob as a message instead of being applied, and walkability, falling, stepping off
 * the scene and animation all follow mob settings.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;

public class NPCMobLogic extends FSMMobLogic<NPCMob> {

    public static interface IPathingCallback {
        Vec2D getTarget();
        boolean hasArrived();
        void onArrival();
    }

    public final AbstractState stateInit = new AbstractState(-102) {
        @Override
        public void tick() {
            // With no script, or when the script fails to start, the mob stays in this state and
            // retries on the next tick.
            if (getMob().getScript() != null && startScript(getMob().getScript())) {
                setNextState(stateNormal);
            }
        }
    };

    public class NPCAStarMoveState extends FSMMobLogic<NPCMob>.AStarMoveState {
        public NPCAStarMoveState(int id) {
            super(id);
        }
        @Override
        protected Vec2I getTarget() {
            // The target is floored to a grid cell; if there is no callback or the callback
            // throws, null is returned and the error is only printed, so a faulty callback cannot
            // break the tick.
            try {
                if (pathingCallback == null) return null;
                else return pathingCallback.getTarget().floor();
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected boolean hasArrived() {
            try {
                // Arrival is reached either when the base state reports it or when the callback
                // says so; a throwing callback counts as not arrived.
                return super.hasArrived() || (pathingCallback != null && pathingCallback.hasArrived());
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        @Override
        protected void onArrival() {
            try {
                if(pathingCallback != null) {
                    pathingCallback.onArrival();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Runs after the callback, even if it threw, so the mob always leaves the move state
            // on arrival.
            setNextState(0);
        }
    }

    public final AbstractState statePathing = new NPCAStarMoveState(1);
    /**
     * Id 2 is the state value that computePath checks to switch on walk-everywhere pathing.
     */
    public final AbstractState statePathingLeap = new NPCAStarMoveState(2);

    protected IPathingCallback pathingCallback;

    private Vec2D lastPosition;

    public NPCMobLogic() {
        registerStates(stateInit, statePathing, statePathingLeap);
    }

    @Override
    protected boolean isJumpingOverObstacles() {
        return super.isJumpingOverObstacles() && getMob().canJumpOverObstacles();
    }

    public IPathingCallback getPathingCallback() {
        return pathingCallback;
    }

    public void setPathingCallback(IPathingCallback pathingCallback) {
        this.pathingCallback = pathingCallback;
    }

    @Override
    protected boolean canBulletInstakill(Mob m) {
        return !((NPCMob)m).isSendHurtMessages();
    }

    @Override
    protected void fsmTickCommon() {
        if(getMob().isAnimateRegardless()) {
            getMob().setAnimated(true);
        } else {
            // A changed position counts as moving; on the first tick there is no earlier position,
            // so that tick never counts as moving.
            boolean moving = lastPosition != null && !lastPosition.equals(getMob().getPosition());
            boolean looping = getMob().getSpriter().isLooping();
            boolean grounded = getMob().isGrounded();
            // Non-looping sprites and airborne mobs keep animating even while standing still.
            getMob().setAnimated(moving || !looping || !grounded);
        }
        lastPosition = getMob().getPosition();
    }

    @Override
    public boolean isDirectional(Mob m, Scene s, IWorld g) {
        return getMob().isDirectional();
    }

    @Override
    protected void computePath(Vec2I targetPos) {
        try {
            if (getMob().getState() == 2) {
                // Pathing leap state
                everythingWalkable = true;
            }
            // The finally block resets the flag even if path computation throws, so a leap path
            // never leaves later walkability checks permissive.
            super.computePath(targetPos);
            if (getMob().getState() == 2) {
                everythingWalkable = false;
            }
        } finally {
            everythingWalkable = false;
        }
    }

    @Override
    protected boolean walkable(double x, double y) {
        // Coordinates are truncated to block indices; a mob marked ethereal, or one whose
        // walk-through set lists this block's index, treats the cell as walkable whatever the base
        // rule says.
        int index = getScene().getBlockBounded((int) x, (int) y).getIndex();
        return getMob().getPhysicalness() == NPCMob.Physicalness.ETHEREAL
                || (getMob().getWalkThrough() != null && getMob().getWalkThrough().contains(index))
                || super.walkable(x, y);
    }

    @Override
    protected boolean isCurrentPosWalkable() {
        return getMob().getPhysicalness() == NPCMob.Physicalness.ETHEREAL
                || super.isCurrentPosWalkable();
    }

    @Override
    protected void fallDeath(Mob m, Scene s, IWorld g) {
        getMob().setFallen(true);
        super.fallDeath(m, s, g);
    }

    @Override
    protected boolean canFall(Mob m) {
        return getMob().isCanFall();
    }

    @Override
    protected boolean canSink(Mob m) {
        return getMob().isCanFall();
    }

    @Override
    protected boolean testStepOffScene(Mob m, Scene s, IWorld g, double x, double y) {
        return super.testStepOffScene(m, s, g, x, y)
                && !getMob().getCanStepOffScene();
    }

    @Override
    protected boolean stepXY0Result() {
        // Returns true under AND and false under OR, the neutral value of whichever rule
        // combineStepResult applies.
        return getMob().isCombineStepResultBoth();
    }

    @Override
    protected boolean combineStepResult(boolean r1, boolean r2) {
        if(getMob().isCombineStepResultBoth()) {
            return r1 & r2;
        } else {
            return r1 | r2;
        }
    }

    @Override
    public void takeDamage(Mob m, double damage, String cause,
                           Vec2D knockBack, Scene s, IWorld g, Mob sourceMob) {
        // With hurt messages on, the damage goes to the mob as a message and nothing is subtracted
        // here; canBulletInstakill is the inverse of the same flag.
        if(getMob().isSendHurtMessages()) {
            getMob().sendMessage(new NPCMob.HurtMessage(damage, cause, knockBack, sourceMob));
        } else {
            super.takeDamage(m, damage, cause, knockBack, s, g, sourceMob);
        }
    }


}
