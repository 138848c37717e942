/*
 * Turns a mob to face the nearest cardinal direction of each step, unless it holds a hold-to-use
 * action or isDirectional returns false (by default in state -2).
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;

public abstract class DirectionalMobLogic extends MobLogic {
	
	@Override
	public boolean step(Mob mob, Scene scene, IWorld world, Vec2D dir) {
		if (!isHoldingTool(mob) && isDirectional(mob, scene, world))
			mob.setDirectionFacing(dir.nearestCardinalDirection());
		return super.step(mob, scene, world, dir);
	}

	public boolean isDirectional(Mob mob, Scene scene, IWorld world) {
		return (mob.getState() != -2);
	}
	
	public boolean isHoldingTool(Mob mob) {
		for (Action a: mob.getActions())
			if (a.isHoldToUse())
				return true;
		return false;
	}
	
}
