/*
 * Runs a spider as a random walker that can also hang on a thread. In state 0 (dangling) gravity
 * is off, and the spider climbs while enemies are far and drops when one comes close. tick runs
 * tickCommon and tickRandomWalk, then the dangling handler, and finally forces any spider at or
 * above MIN_DANGLE_HEIGHT back into dangling. Each walk, choose-direction, swim, dangle and
 * stun-recovery setter here resets the spider's actions, and only the SHARKTULA kind can swim.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.SpiderMob;

public class SpiderMobLogic extends RandomWalkerLogic
{
	public static final double MIN_DANGLE_HEIGHT = 1;
	public static final double MAX_DANGLE_HEIGHT = 11;
	public static final double DROP_SPEED = 0.375;
	public static final double CLIMB_SPEED = 0.125;
	public static final double ENEMY_DIST_DROP = 3;
	public static final double ENEMY_DIST_CLIMB = 5;
	public static final double ENEMY_DIST_NEW_WEB = 8;

	@Override protected boolean isFlammable() { return true; }

	@Override
	protected boolean canSwim(Mob mob, Scene scene, IWorld world) {
		return ((SpiderMob)mob).getKind() == SpiderMob.Kind.SHARKTULA;
	}

	@Override
	public boolean canTakeDamage(Mob mob, Scene scene, IWorld world)
	{
		// Damage applies only at height MIN_DANGLE_HEIGHT or lower, so a spider hanging higher
		// cannot be hurt.
		return super.canTakeDamage(mob, scene, world) &&
			mob.getZ() <= MIN_DANGLE_HEIGHT;
	}

	@Override
	protected boolean affectedByGravity(Mob mob)
	{
		return mob.getState() != 0;
	}

	@Override
	protected boolean endWalkState(Mob mob)
	{
		// A walk in state -5 lasts past 2000 units; any other walking state ends after 1000.
		if (mob.getState() == -5)
			return mob.getStateDuration() > 2000;
		else
			return mob.getStateDuration() > 1000;
	}

	@Override
	public void tick(Mob mob, Scene scene, IWorld world)
	{
		SpiderMob spider = (SpiderMob)mob;

		tickCommon(spider, scene, world);

		tickRandomWalk(spider, scene, world);

		switch (spider.getState()) {
		case 0:
			handleStateDangling(spider, scene, world); break;
		}

		// Being at MIN_DANGLE_HEIGHT or higher in any other state switches the spider to dangling,
		// which stops gravity so it hangs there.
		if (spider.getState() != 0 &&
			spider.getZ() >= MIN_DANGLE_HEIGHT)
		{
			setStateDangling(spider, scene, world);
		}
	}

	protected void setStateDangling(Mob mob, Scene scene, IWorld world)
	{
		mob.setState(0);
		((SpiderMob)mob).resetActions();
	}

	protected void handleStateRandomDrop(SpiderMob mob, Scene scene, IWorld world)
	{
		mob.setDirectionFacing(Direction.S);
		mob.setZVelocity(-DROP_SPEED);
		if (mob.isGrounded())
			setStateChooseNewDir(mob, scene, world);
	}

	protected void handleStateDangling(SpiderMob mob, Scene scene, IWorld world)
	{
		Enemy e = getNearestEnemy(scene, mob);
		mob.setDirectionFacing(Direction.S);
		// An absent enemy, or one farther than 5, makes the spider climb by CLIMB_SPEED each tick,
		// capped at 11; for example, z 10.9 becomes min(11.025, 11) = 11. Within 3 it drops at
		// DROP_SPEED and leaves dangling on reaching the ground. Between 3 and 5 nothing changes,
		// so it keeps its current vertical velocity.
		if (e == null || e.dist > ENEMY_DIST_CLIMB) {
			mob.setZVelocity(0);
			mob.setZ(Math.min(mob.getZ()+CLIMB_SPEED, MAX_DANGLE_HEIGHT));
		} else if (e != null && e.dist < ENEMY_DIST_DROP) {
			mob.setZVelocity(-DROP_SPEED);
			if (mob.isGrounded())
				setStateChooseNewDir(mob, scene, world);
		}
	}

	@Override
	public void setStateNormal(Mob mob, Scene scene, IWorld world)
	{
		setStateChooseNewDir(mob, scene, world);
	}

	@Override
	protected void setStateSwimming(Mob mob, Scene scene, IWorld world)
	{
		// Choosing a direction first and then calling the parent swim setter leaves swimming as
		// the final state.
		setStateChooseNewDir(mob, scene, world);
		super.setStateSwimming(mob, scene, world);
		mob.setAnimated(true);
		((SpiderMob)mob).resetActions();
	}

	@Override
	public void setStateChooseNewDir(Mob mob, Scene scene, IWorld world)
	{
		super.setStateChooseNewDir(mob, scene, world);
		((SpiderMob)mob).resetActions();
	}

	@Override
	protected void handleStateSwimming(Mob mob, Scene scene, IWorld world)
	{
		super.handleStateSwimming(mob, scene, world);
		// Once the 500-unit choose-direction duration has passed, it also runs the walk handler on
		// each tick while swimming.
		if (mob.getStateDuration() > getChooseNewDirDuration()) {
			handleStateWalk(mob, scene, world);
		}
	}

	@Override
	protected void recoverFromStun(Mob mob, Scene scene, IWorld world)
	{
		// Stun recovery is immediate here: the spider picks a new direction as soon as this is
		// called.
		setStateChooseNewDir(mob, scene, world);
		((SpiderMob)mob).resetActions();
	}

	@Override
	protected long getChooseNewDirDuration()
	{
		return 500;
	}

	@Override
	protected long getWalkDuration()
	{
		return 10000;
	}

	@Override
	public void setStateWalk(Mob mob, Scene scene, IWorld world)
	{
		((SpiderMob)mob).resetActions();
		super.setStateWalk(mob, scene, world);
	}

	@Override
	protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world)
	{
		// One random draw decides the drop: below 0.1 gives a heart, 0.1 up to 0.5 gives a coin,
		// and 0.5 or more gives nothing.
		double d = random(mob);
		if (d < 0.5) {
			if (d*2 < 0.2) {
				return ItemRegistry.generate("HEART");
			} else {
				return ItemRegistry.generate("COIN");
			}
		} else {
			return null;
		}
	}
}
