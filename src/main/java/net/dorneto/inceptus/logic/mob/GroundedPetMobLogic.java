/*
 * Drives a ground-walking pet through a state machine whose states are registered by numeric id.
 * Each tick, fsmTickCommon lets a live, recruited pet look for enemies: an enemy within 3 selects
 * state 6, one within 6 selects hunt (5), and none nearby sends the enemy-handling states back to
 * follow. FollowState and FollowWaitState take turns keeping the pet near the player, while GoTo,
 * GoInactive and the two Escape states walk to a point or to the nearest exit. The same tick also
 * drives the mob's visible and been-on-screen flags, and the swimming and slipping hooks route
 * into the pet's own flags and states.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;

public abstract class GroundedPetMobLogic<PetMobT extends PetMob>
        extends PetMobLogic<PetMobT>
{
    /**
     * Follows the player with A* toward the player's tile, but while the pet cannot swim and the
     * player is in state -5 or -6 it aims at the nearest tile it can reach instead.
     */
    protected class FollowState extends AStarMoveState {
        public FollowState(int id) {
            super(id);
        }
        @Override
        protected Vec2I getTarget() {
            PlayerMob player = getPlayerMob();
            if (player == null) return null;
            if (!canSwim() &&
                    (player.getState() == -5 ||
                     player.getState() == -6)) {
                return nearestReachable(getMob().getPosition().floor(),
                        player.getPosition().floor());
            }
            return player.getPosition().floor();
        }
        @Override
        protected boolean hasArrived() {
            // Besides the base arrival test, a missing player counts as arrival, and so does being
            // within 1.0 of the player while standing on a walkable tile, so the pet never settles
            // on ground it cannot stand on.
            if (super.hasArrived()) return true;
            if (getPlayerMob() == null) return true;
            return getMob().getPosition().subtract(
                    getPlayerMob().getPosition()).magnitude() <= 1.0 &&
                   isCurrentPosWalkable();
        }
        @Override
        protected void onArrival() {
            setNextState(stateFollowWait);
        }
        @Override
        public void enter() {
            // A pet that has never been on screen is moved to the exit nearest the player before
            // the base enter runs, so it comes into view from the scene edge.
            if (!getMob().hasBeenOnScreen()) {
                getMob().setPosition(getNearestExit(getPlayerMob().getPosition()));
            }
            super.enter();
        }
    }

    protected class FollowWaitState extends AbstractState {
        public FollowWaitState(int id) {
            super(id);
        }
        @Override
        public void tick() {
            PlayerMob player = getPlayerMob();
            PetMob pet = getMob();
            // Compares floored tile positions, so moving around inside one tile never wakes the
            // pet, and it also stays waiting while the scene reports the player as frozen.
            if (player != null &&
                player.getPosition().floor().distance(pet.getPosition().floor()) > 1.0 &&
                !getScene().isPlayerFrozen()) {
                setNextState(stateFollow);
            }
        }
    }

    /**
     * Walks by A* to the nearest enemy's tile and switches to state 0 on arrival; with no enemy
     * the target is null.
     */
    protected class HuntState extends AStarMoveState {
        public HuntState(int id) {
            super(id);
        }
        @Override
        protected Vec2I getTarget() {
            Enemy enemy = getNearestEnemy();
            if (enemy == null) return null;
            return enemy.mob.getPosition().floor();
        }
        @Override
        protected void onArrival() {
            setNextState(0);
        }
    }

    /**
     * On enter it starts a jump and aims the mob's direction at the nearest enemy as a unit
     * vector. Each tick it steps along that direction and goes back to hunting once canJump
     * reports true; a null direction returns to hunting at once.
     */
    protected class JumpAttackState extends AbstractState {
        public JumpAttackState(int id) {
            super(id);
        }
        @Override
        public void tick() {
            Vec2D dir = getMob().getVectorDirection();
            if (dir == null) {
                setNextState(stateHunt);
                return;
            }

            step(dir);

            if (canJump(getWorld(), getMob())) {
                setNextState(stateHunt);
            }
        }
        @Override
        public void enter() {
            super.enter();
            setJumping(getWorld(), getMob(), 1);
            Enemy enemy = getNearestEnemy();
            if (enemy != null) {
                getMob().setVectorDirection(enemy.mob.getPosition().subtract(
                   getMob().getPosition()).unit());
            }
        }
    }

    protected class GoToState extends AStarMoveState {
        public GoToState(int id) {
            super(id);
        }
        @Override
        protected Vec2I getTarget() {
            return getMob().getTargetPos().floor();
        }
        @Override
        protected void onArrival() {
            // Aims at the centre of the target tile, at tile + (0.5, 0.5). Example: speed 0.1, pet
            // at (4.45, 7.5), target tile (4, 7), centre (4.5, 7.5), distance 0.05 < 0.1, so the
            // pet snaps to the centre and enters state 0; otherwise it takes one step toward the
            // centre.
            Vec2D pos = getTarget().toVec2D().add(.5,.5);
            if (getMob().getPosition().distanceTo(pos) <
                    getMob().getSpeed()) {
                getMob().setPosition(pos);
                setNextState(0);
            } else {
                Vec2D dir = pos.subtract(getMob().getPosition()).unit();
                step(dir);
            }
        }
    }

    /**
     * Walks to the exit nearest the pet, with the pet marked inactive while in this state and
     * active again when leaving it. At the exit it re-enters this state to plan again if still on
     * screen; otherwise it marks the pet inactive and stops.
     */
    protected class GoInactiveState extends AStarMoveState {
        private Vec2I target;

        public GoInactiveState(int id) {
            super(id);
        }
        @Override
        protected Vec2I getTarget() {
            return target;
        }
        @Override
        protected void onArrival() {
            if (isOnScreen(getMob(), getScene())) {
                setNextState(stateGoInactive);
            } else {
                getPet().setActive(false);
                stop();
            }
        }
        @Override
        public void enter() {
            // The target is set before super.enter(), so getTarget() already returns the exit when
            // the base enter runs.
            target = getNearestExit(getMob().getPosition()).floor();
            super.enter();
            setActive(false);
        }

        /**
         * Hook for the enter and leave changes to the active flag; EscapeState overrides it to do
         * nothing.
         */
        protected void setActive(boolean active) {
            getPet().setActive(active);
        }

        @Override
        public void leave() {
            super.leave();
            setActive(true);
        }
    }

    protected class EscapeState extends GoInactiveState {
        public EscapeState(int id) { super(id); }
        /**
         * Stops at the exit and keeps the pet hidden; only once no mob in the scene has an
         * alignment opposing the pet's does it become visible and resume following.
         */
        @Override
        protected void onArrival() {
            stop();
            // Stay hidden while any opposing mob remains in the scene
            for (Mob mob : getScene().getMobs()) {
                if (mob.getAlignment().opposes(getMob().getAlignment())) {
                    getMob().setVisible(false);
                    return;
                }
            }
            getMob().setVisible(true);
            setNextState(stateFollow);
        }

        @Override
        protected void setActive(boolean active) {
        }
    }

    /**
     * These ids are the numbers compared against getState() below: 3 follow, 4 wait, 5 hunt, 7 and
     * 8 escape, 9 go inactive, 10 go to.
     */
    public final AbstractState stateFollow = new FollowState(3);
    public final AbstractState stateFollowWait = new FollowWaitState(4);
    public final AbstractState stateHunt = new HuntState(5);
    public final AbstractState stateGoTo = new GoToState(10);
    public final AbstractState stateGoInactive = new GoInactiveState(9);
    public final AbstractState stateEscapeBoss = new EscapeState(8);
    public final AbstractState stateEscape = new EscapeState(7);

    public GroundedPetMobLogic() {
        registerStates(stateFollow, stateFollowWait, stateHunt,
                stateGoTo, stateGoInactive, stateEscapeBoss, stateEscape);
    }

    @Override
    protected boolean allowPathCorrect() {
        return true;
    }

    @Override
    public void knockBack(Mob mob, Scene scene, IWorld world, Vec2D knockdir,
            double knockback, boolean stun) {
        // Plan without walkability checks while being knocked back
        try {
            // The finally block restores walkability planning even if the base knockBack throws.
            planningWalkability = false;
            super.knockBack(mob, scene, world, knockdir, knockback, stun);
        } finally {
            planningWalkability = true;
        }
    }

    /**
     * States 5 to 8 count as dealing with enemies, so checkEnemies returns them to follow once no
     * enemy is within hunt distance.
     */
    protected boolean isEnemyHandlingState() {
        int state = getMob().getState();
        return state == 5 ||
               state == 6 ||
               state == 7 ||
               state == 8;
    }

    protected double getEnemyHuntDistance() {
        return 6;
    }

    protected double getEnemyAttackDistance() {
        return 3;
    }

    @Override
    protected void fsmTickCommon() {
        super.fsmTickCommon();
        // Dead or unrecruited pets skip enemy checks and the visibility updates below.
        if (getMob().getHearts() <= 0) return;
        if (!getPet().isRecruited()) return;

        // Enemy checks are skipped while going inactive, escaping, going to a point, in states
        // -102, -2, -3 and -4, or while a gamepad is active.
        if (getMob().getState() != 9 &&
            getMob().getState() != 8 &&
            getMob().getState() != 7 &&
            getMob().getState() != 10 &&
            getMob().getState() != -102 &&
            getMob().getState() != -3 &&
            getMob().getState() != -4 &&
            getMob().getState() != -2 &&
            !gamepadActive()) {
            checkEnemies();
        }
        if (getMob().getState() != 7 &&
            getMob().getState() != 8) {
            // The escape states set visibility themselves, so they are excluded from this
            // on-screen update, which passes an extra 1.5 argument.
            getMob().setVisible(isOnScreen(getMob(), getScene(), 1.5));
        }
        if (!getMob().hasBeenOnScreen()) {
            // Latches: once the mob is visible the flag turns true, and nothing here sets it back
            // to false.
            getMob().setBeenOnScreen(getMob().isVisible());
        }
    }

    /**
     * Example with hunt distance 6 and attack distance 3: at 7 an enemy-handling state returns to
     * follow; at 6 or 4 the pet hunts (5); at 2.9 it enters state 6. The state is only requested
     * when it differs from the current one, so an ongoing state is not restarted.
     */
    protected void checkEnemies() {
        Enemy nearestEnemy = getNearestEnemy();
        if (nearestEnemy == null ||
                nearestEnemy.dist > getEnemyHuntDistance()) {
            if (isEnemyHandlingState()) {
                setNextState(stateFollow);
            }
            return;
        }

        if (nearestEnemy.dist < getEnemyAttackDistance()) {
            if (getMob().getState() != 6) {
                setNextState(6);
            }
        } else {
            if (getMob().getState() != 5) {
                setNextState(5);
            }
        }
    }

    @Override
    protected void controlledJump() {
        // No jumping while swimming
        if (!isSwimming(getMob())) {
            super.controlledJump();
        }
    }

    @Override
    protected boolean canFall(Mob mob) {
        // While canSwim returns true this equals the base result; a subclass that cannot swim
        // never falls.
        return super.canFall(mob) && canSwim();
    }

    @Override
    protected boolean canSink(Mob mob) {
        return canSwim();
    }

    @Override
    public boolean canSwim() {
        return true;
    }

    @Override
    protected boolean isSwimming(Mob mob) {
        return getMob().isSwimming();
    }

    @Override
    protected void setStateSwimming(Mob mob, Scene scene, IWorld world) {
        getMob().setSwimming(true);
    }

    @Override
    protected double slipDurationMultiplier() {
        return 0;
    }

    @Override
    protected void setStateSlipping(Mob mob, Scene scene, IWorld world) {
        // Entering the slipping and swimming handlers ticks those states directly.
        stateSlipping.tick();
    }

    @Override
    protected void handleStateSwimming(Mob mob, Scene scene, IWorld world) {
        stateSwimming.tick();
    }

    @Override
    protected void stopSwimming(Mob mob, Scene scene, IWorld world) {
        getMob().setSwimming(false);
    }

}
