/*
 * Runs a charging knight-type mob on top of the random walker. While walking it watches for an
 * enemy in its row or column, turns to face it, winds up, then charges in a straight line until a
 * step fails. State 0 picks a new direction, 1 charges, 2 backs away, 3 is stunned and 4 winds up;
 * any other state falls back to the random walk. The state setters other than setStateStunned call
 * resetWeapons after setting the state, so shield and weapon actions match it. The walk and charge
 * handlers set nearFactor just before looking for the nearest enemy, and near() reads it.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Actions;
import net.dorneto.inceptus.model.mob.CrabKnightMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ShieldedCrabKnightMob;
import net.dorneto.inceptus.model.mob.SkeletonMonarchMob;
import net.dorneto.inceptus.model.mob.SkeletonWarriorMob;
import net.dorneto.inceptus.model.mob.WerebunMob;

public class CrabKnightMobLogic extends RandomWalkerLogic {
	
	private static final long DURATION_WINDUP = 1000;
	private static final long DURATION_STUNNED = 400;
	private static final double DEFAULT_NEAR_FACTOR = 0.75;
	private static final double CHARGING_NEAR_FACTOR = 1.25;
	public static final double NORMAL_SPEED = 0.125;
	public static final double CHARGING_SPEED = 0.1875;
	private static final long DURATION_MOONWALK = 0L;
	private static final long SKELETON_DURATION_WINDUP = 500;
	
	/**
	 * Half-width of the band in which an enemy counts as lined up. It is held on the logic object,
	 * not on the mob, so its value is whatever the last walk or charge handler set.
	 */
	private double nearFactor = DEFAULT_NEAR_FACTOR;

	@Override
	protected boolean isFlammable() {
		return true;
	}
	
	@Override
	protected boolean allowPathCorrect() {
		return true;
	}

	@Override
	protected boolean endWalkState(Mob mob) {
		return false;
	}
	
	/**
	 * ShieldedCrabKnightMob is tested first, so it scores 2 even if it also matches CrabKnightMob.
	 * Only a score of 2 makes the mob jump over holes and water while charging.
	 */
	protected int smartness(Mob mob) {
		if (mob instanceof ShieldedCrabKnightMob)
			return 2;
		if (mob instanceof CrabKnightMob)
			return 1;
		return 0;
	}
	
	public void handleStateCharging(Mob mob, Scene scene, IWorld world) {
		nearFactor = CHARGING_NEAR_FACTOR;
		Enemy e = getNearestEnemy(scene, mob);
		Vec2D dir = null;
		if (e != null) {
			Vec2D toEnemy = e.mob.getPosition().subtract(mob.getPosition());
			// The charge bends toward the enemy only while it is still ahead, sharing the facing's
			// nearest cardinal direction; otherwise the mob keeps straight along its facing.
			if (toEnemy.nearestCardinalDirection() == mob.getDirectionFacing())
				dir = toEnemy.unit();
		}
		if (dir == null)
			dir = mob.getDirectionFacing().toVec2D();
		if (mob instanceof WerebunMob && canJump(world, mob))
			setJumping(world, mob, 1);
		else if (smartness(mob) >= 2 && canJump(world, mob)) {
			Direction d = dir.nearestCardinalDirection();
			int x = (int)mob.getX() + d.x;
			int y = (int)mob.getY() + d.y;
			// Looks one tile ahead of the truncated position; e.g. at (3.6, 2.2) heading (1,0) it
			// checks block (4,2).
			if (scene.getBlockBounded(x, y).isHole()
					|| scene.getBlockBounded(x, y).isWater()) {
				setJumping(world, mob, 1);
			}
		}
		// A blocked step ends the charge and returns the mob to the normal state.
		if (!step(mob, scene, world, dir))
			setStateNormal(mob, scene, world);
	}
	
	@Override
	public void setStateNormal(Mob mob, Scene scene, IWorld world) {
		super.setStateNormal(mob, scene, world);
		mob.setBaseSpeed(NORMAL_SPEED);
		resetWeapons(mob);
	}
	
	public void setStateCharging(Mob mob, Scene scene, IWorld world) {
		// The state is set before resetWeapons, which reads it to add the charging weapon.
		mob.setState(1);
		mob.setBaseSpeed(CHARGING_SPEED);
		mob.setAnimated(true);
		resetWeapons(mob);
		
		if (mob instanceof SkeletonMonarchMob) {
			setJumping(world, mob, 1);
		}
	}
	
	public void setStateWindUp(Mob mob, Scene scene, IWorld world) {
		mob.setState(4);
		mob.setAnimated(true);
		resetWeapons(mob);
		
		if (mob instanceof SkeletonMonarchMob || mob instanceof SkeletonWarriorMob)
			setJumping(world, mob, 1);
	}
	
	@Override
	public void tick(Mob mob, Scene scene, IWorld world) {
		tickCommon(mob, scene, world);
		switch (mob.getState()) {
		case 0:
			setStateChooseNewDir(mob, scene, world);
			break;
		case 1:
			handleStateCharging(mob, scene, world);
			break;
		case 2:
			handleStateMoonWalk(mob, scene, world);
			break;
		case 3:
			handleStateStunned(mob, scene, world);
			break;
		case 4:
			handleStateWindUp(mob, scene, world);
			break;
		default:
			tickRandomWalk(mob, scene, world);
		}
	}
	
	/**
	 * Points the shield the way the mob faces. It adds or removes skeleton weapon actions so a
	 * warrior holds its swing only in wind-up (4) and its thrust only while charging (1), and a
	 * monarch holds its axe swing only while charging. The has checks keep an action from being
	 * added twice.
	 */
	private void resetWeapons(Mob mob) {
		Actions a = mob.getActions();
		
		Action shield = a.get("crab_shield");
		if (shield != null)
			shield.setDirection(mob.getDirectionFacing());
		
		if (mob instanceof SkeletonWarriorMob) {
			if (mob.getState() == 4) {
				if (!a.has("skeleton_sword_swing"))
					a.add(new Action("skeleton_sword_swing", mob.getDirectionFacing()));
			} else {
				if (a.has("skeleton_sword_swing"))
					a.remove("skeleton_sword_swing");
			}
			if (mob.getState() == 1) {
				if (!a.has("skeleton_sword_thrust"))
					a.add(new Action("skeleton_sword_thrust", mob.getDirectionFacing()));
			} else {
				if (a.has("skeleton_sword_thrust"))
					a.remove("skeleton_sword_thrust");
			}
		} else if (mob instanceof SkeletonMonarchMob) {
			if (mob.getState() == 1) {
				if (!a.has("skeleton_axe_swing"))
					a.add(new Action("skeleton_axe_swing", mob.getDirectionFacing()));
			} else {
				if (a.has("skeleton_axe_swing"))
					a.remove("skeleton_axe_swing");
			}
		}
	}
	
	@Override
	public void setStateChooseNewDir(Mob mob, Scene scene, IWorld world) {
		super.setStateChooseNewDir(mob, scene, world);
		resetWeapons(mob);
	}
	
	@Override
	public void setStateWalk(Mob mob, Scene scene, IWorld world) {
		super.setStateWalk(mob, scene, world);
		resetWeapons(mob);
	}
	
	private boolean near(double x, double y) {
		// Strict test: with the default 0.75, coordinates 0.7 apart are near and 0.8 apart are
		// not; charging widens the band to 1.25.
		return Math.abs(x - y) < nearFactor;
	}
	
	@Override
	protected boolean includeAsNearestEnemy(Mob mob, Mob enemy) {
		// An enemy qualifies if it is within the band on either axis, which picks up one in the
		// same row or column.
		return near(mob.getX(),enemy.getX()) || near(mob.getY(),enemy.getY());
	}

	@Override
	public void handleStateWalk(Mob mob, Scene scene, IWorld world) {
		super.handleStateWalk(mob, scene, world);
		nearFactor = DEFAULT_NEAR_FACTOR;
		// Runs after the inherited walk step and restores the narrower default band, so walking
		// reacts only to enemies that are closely lined up.
		Enemy e = getNearestEnemy(scene, mob);
		if (e != null) {
			mob.setDirectionFacing(e.mob.getPosition().subtract(
				mob.getPosition()).nearestCardinalDirection());
			setStateWindUp(mob, scene, world);
		}
	}
	
	public void setStateMoonWalk(Mob mob, Scene scene,
		IWorld world)
	{
		mob.setAnimated(true);
		mob.setState(2);
		mob.setBaseSpeed(NORMAL_SPEED);
		resetWeapons(mob);
	}
	
	public void handleStateMoonWalk(Mob mob, Scene scene,
		IWorld world)
	{
		// Ends on the first tick whose duration exceeds DURATION_MOONWALK (0, so any positive
		// duration) or when the backward step is blocked. Because of short-circuiting, the step
		// runs only while that duration has not passed.
		if (mob.getStateDuration() > DURATION_MOONWALK 
			|| !step(mob, scene, world, mob.getDirectionFacing().opposite()))
		{
			setStateNormal(mob, scene, world);
		}
	}
	
	@Override
	protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
		// Drops a heart when the draw is below 0.5, otherwise nothing.
		if (random(mob) < 0.5)
			return ItemRegistry.generate("HEART");
		return null;
	}

	@Override
	public boolean isDirectional(Mob mob, Scene scene, IWorld world) {
		// Excludes state 2 so a step that sets facing from its motion does not turn the mob around
		// while it backs away.
		return super.isDirectional(mob, scene, world)
			&& !(mob.getState() == 2);
	}
	
	public void setStateStunned(Mob mob, Scene scene, IWorld world)
	{
		mob.setState(3);
	}

	@Override
	public void handleStateStunned(Mob mob, Scene scene, IWorld world)
	{
		// Waits more than 400 in the stunned state before deciding what to do.
		if (mob.getStateDuration() < DURATION_STUNNED)
			return;
		Enemy e = getNearestEnemy(scene, mob);
		if (e != null) {
			Direction toEnemy = e.mob.getPosition().subtract(
				mob.getPosition()).nearestCardinalDirection();
			// If the nearest enemy lies directly behind, the mob backs toward it (moonwalk);
			// otherwise it picks a new direction.
			if (toEnemy == mob.getDirectionFacing().opposite())
				setStateMoonWalk(mob, scene, world);
			else
				setStateChooseNewDir(mob, scene, world);
		} else {
			setStateChooseNewDir(mob, scene, world);
		}
	}
	
	@Override
	protected void stun(Mob mob, Scene scene, IWorld world) {
		if (mob instanceof SkeletonMonarchMob) {
			// A monarch skips the inherited stun. Unless it is already winding up or charging, it
			// turns to a lined-up enemy and winds up, and it does nothing if there is none.
			if (mob.getState() != 4 && mob.getState() != 1) {
				Enemy e = getNearestEnemy(scene, mob);
				if (e != null) {
					Direction enemyDir = e.mob.getPosition().subtract(
						mob.getPosition()).nearestCardinalDirection();
					mob.setDirectionFacing(enemyDir);
					setStateWindUp(mob, scene, world);
				}
			}
		} else
			super.stun(mob, scene, world);
	}
	
	public void handleStateWindUp(Mob mob, Scene scene, IWorld world)
	{
		// A warrior charges after more than 500; every other mob waits more than 1000.
		long duration = mob instanceof SkeletonWarriorMob
			? SKELETON_DURATION_WINDUP
			: DURATION_WINDUP;
		if (mob.getStateDuration() > duration) {
			setStateCharging(mob, scene, world);
		}
	}
}
