/*
 * Drives a flying pet bat as numbered states, each of which may request another through
 * setNextState on its tick. The bat trails the player, stopping within one unit and resuming past
 * 1.125. It switches to hunting when an enemy is within MAX_ENEMY_VIEW_DIST and dash-attacks
 * inside ENEMY_ATTACK_RANGE. Leaving states pick the nearest exit on entry and walk there; escape
 * states then wait until no opposing mob remains.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetBatMob;

public class PetBatMobLogic extends FlyingPetMobLogic<PetBatMob> {

	public PetBatMobLogic() {

		registerStates(
				stateNormal,
				stateFollow,
				stateFollowWait,
				stateHunt,
				stateAttack,
				stateGoTo,
				stateGoInactive,
				stateEscapeBoss,
				stateEscape
		);
	}
	
    @Override
    protected boolean allowControlledDashWithoutDirection() {
        return false;
    }
	
	@Override
        public double targetZ() {
                return 0.25;
        }

        /**
         * Returns a zero vector when there is no player mob, which makes stateFollow treat the bat
         * as already close and switch to stateFollowWait.
         */
        private Vec2D displacementToPlayerMob() {
	    if(getPlayerMob() == null)
	        return new Vec2D(0, 0);
	    return getPlayerMob().getPosition().subtract(getMob().getPosition());
	}

    /**
     * A damager whose state number is 6, the number this class gives stateAttack, cannot hurt the
     * bat even when the parent class allows it.
     */
    @Override
    public boolean canTakeDamage(Mob damager, Scene scene, IWorld world) {
        return super.canTakeDamage(damager, scene, world) &&
                damager.getState() != 6;
    }

	protected abstract class LeaveSceneState extends AbstractState {

	    public LeaveSceneState(int id) {
		super(id);
	    }

	    public abstract void onIsOffScreen();

	    @Override
	    public void tick() {
		assert(getMob().getTargetPos() != null);
		
		Vec2D displace =
		    getMob().getTargetPos().subtract(getMob().getPosition());

		// Arrival means the remaining distance is shorter than getSpeed(); onIsOffScreen then runs
		// on every later tick while the mob stays in this state.
		if(displace.magnitude() < getMob().getSpeed()) {
                    onIsOffScreen();
                } else {
                    step(displace.unit());
                }
	    }
	    
	    @Override
	    public void enter() {
		getMob().setTargetPos(getNearestExit(getMob().getPosition()));
	    }

	}
	    
	protected class EscapeState extends LeaveSceneState {
	    public EscapeState(int id) {
		super(id);
	    }
	    
	    @Override
	    public void onIsOffScreen() {
		// Any mob whose alignment opposes the bat's keeps it waiting at the exit, and the check
		// repeats each tick until none is left.
		for(Mob m: getScene().getMobs()) {
		    if(m.getAlignment().opposes(getMob().getAlignment()))
			// an enemy is still in the scene; stay away
			return;
		}
		setNextState(stateFollow);
	    }
	}
	
	public final AbstractState stateNormal = new AbstractState(0) {
		@Override
		public void tick() {
			setNextState(stateFollow);
		}
		@Override
		public void enter() {
			getMob().addAction(new Action("pet_touch", getMob().getBounds()));
		}
	};

	public final AbstractState stateFollow = new AbstractState(3) {
		@Override
		public void tick() {
			Vec2D toPlayer = displacementToPlayerMob();
			
            if(toPlayer.magnitude() <= 1) {
                setNextState(stateFollowWait);
            } else {
                // Speed is borrowed from the player for this one step and restored afterwards, so
                // the bat keeps pace; e.g. at distance 1.5 it moves at half the player's base
                // speed, and beyond 2 at full speed.
                double baseSpeed = getPlayerMob().getBaseSpeed();
                if(toPlayer.magnitude() <= 2) baseSpeed /= 2;
                double originalSpeed = getMob().getBaseSpeed();
                getMob().setBaseSpeed(baseSpeed);
                step(toPlayer.unit());
                getMob().setBaseSpeed(originalSpeed);
            }
            if (enemiesAreWithinView()) {
	            	setNextState(stateHunt);
            }
		}
		@Override
		public void enter() {
		    if(!isOnScreen(getMob(), getScene()))
		            getMob().setPosition(getNearestExit(getPlayerMob().getPosition()));
		}
	};
	
	public final AbstractState stateFollowWait = new AbstractState(4) {
		@Override
		public void tick() {
			Vec2D toPlayer = displacementToPlayerMob();
			// Resuming only at 1.125 rather than 1 leaves a gap that keeps the bat from flipping
			// between the two follow states every tick.
			if(toPlayer.magnitude() >= 1.125)
				setNextState(stateFollow);
			if (enemiesAreWithinView()) {
	            	setNextState(stateHunt);
	            }
		}
	};
	
    protected boolean enemiesAreWithinView() {
        Enemy nearestEnemy = getNearestEnemy();
    	return nearestEnemy != null && nearestEnemy.dist <= MAX_ENEMY_VIEW_DIST;
    }

    public final AbstractState stateHunt = new AbstractState(5) {
        @Override
        public void tick() {
            Enemy nearest = getNearestEnemy();
            // Beyond 4 the hunt is dropped and under 2 the dash attack starts; e.g. at distance 3
            // the bat steps toward the enemy.
            if (nearest == null || nearest.dist > MAX_ENEMY_VIEW_DIST) {
            	setNextState(stateFollow);
            } else if (nearest.dist < ENEMY_ATTACK_RANGE) {
            	setNextState(stateAttack);
            } else {
                step(nearest.mob.getPosition()
                            .subtract(getMob().getPosition()).unit());
            }
        }
    };
    

    public static final double MAX_ENEMY_VIEW_DIST = 4;
    public static final double ENEMY_ATTACK_RANGE = 2;

    public final AbstractState stateAttack = new DashAttackState(6);

    /* Walk toward coords in mob.targetPos, then go back to following.
     */
    public final AbstractState stateGoTo = new AbstractState(10) {
	@Override
	public void tick() {
	    assert(getMob().getTargetPos() != null);
	    
	    Vec2D displace =
	    	getMob().getTargetPos().subtract(getMob().getPosition());
	    
	    if(displace.magnitude() < getMob().getSpeed())
	    	setNextState(stateFollow);
	    else
	    	step(displace.unit());

	    Enemy nearestEnemy = getNearestEnemy();
	    // Interrupts only for an enemy closer than 2 while hearts exceed half the pet's maximum;
	    // with a maximum of 6, 3 hearts is not enough.
	    if (nearestEnemy != null && nearestEnemy.dist < ENEMY_ATTACK_RANGE
	    	&& getMob().getHearts() > (getPet().getMaxHearts() / 2.0)) {
	    	setNextState(stateHunt);
	    }
	}
    };
    
    public final AbstractState stateGoInactive =
	new LeaveSceneState(9) {
	@Override
	public void onIsOffScreen() {
	    // The pet is already inactive from entry onward, so arriving at the exit only repeats
	    // that, and leaving the state turns the pet back on.
	    getPet().setActive(false);
	}
	
	@Override
	public void enter() {
	    super.enter();
	    getPet().setActive(false);
	}

	@Override
	public void leave() {
	    super.leave();
	    getPet().setActive(true);
	}
    };

    public final AbstractState stateEscapeBoss = new EscapeState(8);
    public final AbstractState stateEscape = new EscapeState(7);

}
