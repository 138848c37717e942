/*
 * Moves a short-lived mob in one cardinal direction. It fades in, travels until a step fails or
 * its configured lifespan passes, fades out and is killed. It is also killed once it drifts past
 * the scene edge. The config flags canFly and canSwim decide whether it falls or sinks.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.CritterMob;
import net.dorneto.inceptus.model.mob.Mob;

public class CritterMobLogic extends MobLogic {
	
	@Override
	protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world,
			double x, double y) 
	{
		return false;
	}
	
	@Override
	protected boolean canFall(Mob mob_) {
		CritterMob mob = (CritterMob)mob_;
		return !mob.config().getBoolean("canFly", false);
	}

	@Override
	protected boolean canSink(Mob mob) {
		CritterMob m = (CritterMob)mob;
		return !m.config().getBoolean("canFly", false)
			&& !m.config().getBoolean("canSwim", false);
	}

	@Override
	protected boolean hasStunState(Mob mob_) {
		return false;
	}

	@Override
	public void tick(Mob mob_, Scene scene, IWorld world) {
		CritterMob mob = (CritterMob)mob_;
		// initial state: pick a random heading and start fading in
		if (mob.getState() == -102) {
			mob.setDirectionFacing(RandUtil.uniformChoice(new Random(), Direction.CARDINALS));
			mob.setState(1);
		}
		tickCommon(mob, scene, world);
		// Steps on every tick in every state, fading included, and the result decides when the mob
		// starts fading out.
		boolean stepped = step(mob, scene, world, mob.getDirectionFacing());
		if (mob.getState() == 1) {
			if (mob.getStateDuration() > mob.config().getLong("fadeInDuration", 200L)) {
				mob.setState(0);
			}
		} else if (mob.getState() == 2) {
			if (mob.getStateDuration() > mob.config().getLong("fadeOutDuration", 200L)) {
				world.killMob(mob);
			}
		} else if (!stepped ||
				mob.getStateDuration() > mob.config().getLong("lifespan", Long.MAX_VALUE))
		{
			mob.setState(2);
		}
		// Casting truncates toward zero, so x=-1.9 becomes -1 and the mob survives; removal starts
		// at x=-2.0.
		int x = (int)mob.getX();
		int y = (int)mob.getY();
		if (x < -1 || y < -1 || x > scene.getWidth() + 1 || y > scene.getHeight() + 1) {
			world.killMob(mob);
		}
	}
	
}
