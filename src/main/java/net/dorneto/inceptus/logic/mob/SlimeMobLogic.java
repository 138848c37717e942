/*
 * Runs a common slime's state machine keyed by mob.getState(). A hidden slime (0) appears (5) when
 * an enemy comes into sight, turns angry (1) and chases, may prepare (7) and launch a pounce (2)
 * along a fixed direction, then recharges (3) and eventually hides (6) again. State 4 walks to a
 * stored move target at FAST_SPEED. tick runs tickCommon, finds the nearest enemy once, and passes
 * it to the handler for the current state. Most setters also set the base speed for the state they
 * enter.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.GreenSlimeMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.SlimeMob;

public class SlimeMobLogic extends DirectionalMobLogic
{
	public static final double FAST_SPEED = 0.250;
	public static final double POUNCE_SPEED = 0.125;
	public static final double SLOW_SPEED = 0.025;
	public static final int APPEARING_TIME = 250,
							HIDING_TIME = 250;
	public static final int PREP_TIME = 750;

	public void setStateHidden(Mob mob)
	{
		mob.setState(0);
		mob.setBaseSpeed(0);
	}

	@Override protected boolean allowPathCorrect() { return true; }
	@Override protected boolean isFlammable() {
		return true;
	}

	public void setStateAngry(Mob mob)
	{
		mob.setState(1);
		mob.setBaseSpeed(SLOW_SPEED);
	}

	public void setStatePounce(IWorld world, Mob mob)
	{
		mob.setState(2);
		mob.setBaseSpeed(POUNCE_SPEED);
		setJumping(world, mob, 1);
		Enemy e = getNearestEnemy(getMobContainingScene(world, mob), mob);
		if (e == null) {
			setStateAngry(mob);
		} else {
			// Stores a unit direction once, so the pounce flies straight toward where the enemy
			// was at launch rather than tracking it.
			Vec2D dir = e.mob.getPosition().subtract(mob.getPosition());
			((SlimeMob)mob).setPounceDirection(dir.unit());
		}
	}

	public void setStateRecharge(Mob mob)
	{
		mob.setState(3);
		mob.setBaseSpeed(SLOW_SPEED);
	}

	public void updateHidden(Mob mob, Enemy target, IWorld world)
	{
		if (target != null && target.dist < sightDistance(mob)) {
			mob.setState(5);
		}
	}

	public void updatePouncePrep(Mob mob, IWorld world)
	{
		if (mob.getStateDuration() > PREP_TIME) {
			setStatePounce(world, mob);
		}
	}

	public void updateAngry(Mob mob, Enemy target, IWorld world)
	{
		// These checks run only after 2000 units in state 1. No target, or one out of sight, sends
		// the slime to recharge; a slime with a jump attack and a target within attackDistance
		// starts pounce preparation. Movement toward the target continues every tick regardless.
		if (mob.getStateDuration() > 2000) {
			if (target == null || target.dist >= sightDistance(mob))
				setStateRecharge(mob);
			else if (((SlimeMob)mob).hasJumpAttack() && target.dist < attackDistance())
				mob.setState(7);
		}
		updateMoveToEnemyCommon(mob, target, world);
	}

	public void updatePounce(Mob mob, Enemy target, IWorld world)
	{
		// The pounce ends in recharge when canJump reports true; until then the slime keeps
		// stepping along the stored direction.
		if (canJump(world, mob)) {
			setStateRecharge(mob);
		} else {
			SlimeMob sm = (SlimeMob)mob;
			step(mob, getMobContainingScene(world, mob), world, sm.getPounceDirection());
		}
	}

	public void updateRecharge(Mob mob, Enemy target, IWorld world)
	{
		// Returns to angry only after 2000 units in recharge with a target closer than 3; after
		// 5000 units without that, it begins hiding.
		if (target != null && target.dist < attackDistance() && mob.getStateDuration() > 2000)
			setStateAngry(mob);
		else if (mob.getStateDuration() > 5000)
			mob.setState(6);
		updateMoveToEnemyCommon(mob, target, world);
	}

	public double sightDistance(Mob mob)
	{
		// Any persistent effect widens sight from 10 to 100, so an affected slime notices enemies
		// from much farther away.
		return mob.getEffects().persistentEffects().size() > 0 ? 100 : 10;
	}

	public double attackDistance() { return 3; }

	public void updateMoveTo(Mob mob, IWorld world)
	{
		SlimeMob sm = (SlimeMob)mob;
		// State 4 can be entered with any base speed, so it is raised to FAST_SPEED on the first
		// tick.
		if (sm.getBaseSpeed() != FAST_SPEED) {
			sm.setBaseSpeed(FAST_SPEED);
		}

		Vec2D target = sm.getMoveTarget();
		Vec2D dir = target.subtract(sm.getPosition());
		// Arriving within one step's speed of the target, a failed step, or a zero unit direction
		// all end the move in recharge, so a blocked slime falls back instead of retrying.
		if (dir.magnitude() <= sm.getSpeed())
			setStateRecharge(sm);
		else {
			dir = dir.unit();
			if (dir.x != 0 || dir.y != 0) {
				if (!step(sm, getMobContainingScene(world, sm), world, dir))
					setStateRecharge(sm);
			} else {
				setStateRecharge(sm);
			}
		}
	}

	public void updateAppearing(Mob mob, IWorld world)
	{
		if (mob.getStateDuration() > APPEARING_TIME)
			setStateAngry(mob);
	}

	public void updateHiding(Mob mob, IWorld world)
	{
		if (mob.getStateDuration() > HIDING_TIME)
			setStateHidden(mob);
	}

	@Override
	public void tick(Mob mob, Scene scene, IWorld world)
	{
		tickCommon(mob, scene, world);

		Enemy e = getNearestEnemy(scene, mob);
		// State -102 is rewritten before the switch, so the new state's handler runs in the same
		// tick: hidden when no enemy is within attackDistance, recharge otherwise.
		if (mob.getState() == -102) {
			/* leave this state straight for hidden or recharge */
			if (e == null || e.dist >= attackDistance())
				setStateHidden(mob);
			else
				setStateRecharge(mob);
		}
		switch (mob.getState()) {
		case 0:  updateHidden(mob, e, world);    break;
		case 1:  updateAngry(mob, e, world);     break;
		case 2:  updatePounce(mob, e, world);    break;
		case 3:  updateRecharge(mob, e, world);  break;
		case 4:  updateMoveTo(mob, world);       break;
		case 5:  updateAppearing(mob, world);    break;
		case 6:  updateHiding(mob, world);       break;
		case 7:  updatePouncePrep(mob, world);   break;
		}
	}

	/**
	 * A zero offset is skipped because it has no direction to normalise.
	 */
	public void updateMoveToEnemyCommon(Mob mob, Enemy target, IWorld world)
	{
		if (target != null) {
			Vec2D dir = target.mob.getPosition().subtract(mob.getPosition());
			if (dir.x != 0 || dir.y != 0)
				step(mob, getMobContainingScene(world, mob), world, dir.unit());
		}
	}

	@Override
	protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world)
	{
		// Any non-green slime drops a marshmallow while the "marshmallow" quest is in progress;
		// otherwise a random value above 0.5 gives a coin, and anything else gives nothing.
		if (!(mob instanceof GreenSlimeMob) &&
			world.getPlayerData().getJournal().getQuest("marshmallow").isInProgress())
		{
			return ItemRegistry.generate("MARSHMALLOW");
		} else if (random(mob) > 0.5) {
			return ItemRegistry.generate("COIN");
		} else {
			return null;
		}
	}

	@Override
	public void frozenTick(Mob mob, Scene scene, IWorld world)
	{
		super.frozenTick(mob, scene, world);
		// Freezing a hidden slime wakes it into the angry state.
		if (mob.getState() == 0)
			setStateAngry(mob);
	}

	@Override
	protected void recoverFromStun(Mob mob, Scene scene, IWorld world)
	{
		// Stays stunned until the stun duration passes, then resumes as angry.
		if (mob.getStateDuration() > getStunDuration(mob))
			setStateAngry(mob);
	}
}
