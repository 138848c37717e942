/*
 * Ticks short-lived visual mobs. Floating hearts rise until they pass above the scene, effect
 * index 65 climbs in z until above 2, and the rest expire after a set time. Effect index 64 also
 * leaves a bloodstain partway through. The movement overrides let these mobs pass any tile without
 * gravity, stun, falling or sinking, and stepping never tests for leaving the scene.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BloodstainMob;
import net.dorneto.inceptus.model.mob.FloatyHeartMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.SlidingBlockMob;

public class ParticleEffectMobLogic extends MobLogic {

	public static final int EFFECT_DURATION = 1000;

	/**
	 * Sliding blocks last 75, and everything else lasts 1000.
	 */
	private int effectDuration(Mob m) {
		if (m instanceof SlidingBlockMob) {
			return 75;
		} else {
			return EFFECT_DURATION;
		}
	}

	@Override
	protected boolean hasStunState(Mob m) {
		return false;
	}

	@Override
	protected boolean affectedByGravity(Mob m) {
		return false;
	}
	@Override
	public void tick(Mob m, Scene scene, IWorld world) {
		if (m.getState() == -102) {
			m.setState(0);
		}
		if (m instanceof FloatyHeartMob) {
			step(m, scene, world, Direction.N);
			// Removed once above y = -1, past the top edge.
			if (m.getPosition().y < -1) {
				world.killMob(m);
			}
		} else if (m instanceof ParticleEffectMob && ((ParticleEffectMob)m).getEffectIndex() == 65) {
			// z grows by the mob's speed every tick.
			m.setZ(m.getZ() + m.getSpeed());
			if (m.getZ() > 2) {
				world.killMob(m);
			}
		} else {
			// The stain check below still runs in the tick that kills the mob.
			if (m.getStateDuration() > effectDuration(m)) {
				world.killMob(m);
			}
			// The threshold is fixed at 600, from EFFECT_DURATION. Checking for the id derived
			// from the mob stops a second stain on later ticks. The stain variant is 0 to 3.
			if (m instanceof ParticleEffectMob && m.getStateDuration() > EFFECT_DURATION*0.6) {
				String bloodstainId = m.id + "-stain";
				if (scene.getMob(bloodstainId) == null) {
					ParticleEffectMob pfx = (ParticleEffectMob)m;
					if (pfx.getEffectIndex() == 64) {
						BloodstainMob bloodstain = new BloodstainMob(bloodstainId, (int)(random(m)*4));
						bloodstain.setPosition(pfx.getPosition());
						scene.addMob(bloodstain);
					}
				}
			}
		}
	}

	/**
	 * Any tile is walkable.
	 */
	@Override
	protected boolean walkable(IWorld world, Scene scene, Mob m, double x, double y) {
		return true;
	}
	@Override
	protected boolean testStepOffScene(Mob m, Scene scene, IWorld world, double dx, double dy) {
		return false;
	}
	@Override
	protected boolean canFall(Mob m) {
		return false;
	}
	@Override
	protected boolean canSink(Mob m) {
		return false;
	}

}
