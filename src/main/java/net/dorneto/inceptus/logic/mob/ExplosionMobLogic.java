/*
 * Plays a short explosion. On its first tick the mob enters the exploding state, plays a sound and
 * may start a screen shake; after more than 250 it removes itself from the scene. It takes no
 * damage, ignores falling and gravity, and has no stun state.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.ExplosionMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.screeneffect.ShakeScreenEffect;

public class ExplosionMobLogic extends MobLogic {

	public static final int DURATION = 250;
	
	@Override
	public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
		return false;
	}
	
	@Override
	protected boolean canFall(Mob mob) {
		return false;
	}
	
	@Override
	protected boolean affectedByGravity(Mob mob) {
		return false;
	}

	@Override
	protected boolean hasStunState(Mob mob) {
		return false;
	}
	
	public void setStateExploding(ExplosionMob mob, Scene scene, IWorld world) {
		mob.setState(1);
		if (mob.isDoShake()) {
			ShakeScreenEffect eff = new ShakeScreenEffect(scene, 16, 10);
			mob.setShake(eff);
			// Installs the shake only when the scene has no effect yet, so an existing effect is
			// not replaced.
			if (scene.getScreenEffect() == null)
				scene.setScreenEffect(eff);
		}
		world.playSound(SoundConfigRegistry.usageKey("/mobs/explosionExploding"), scene.id);
	}
	
	@Override
	public void tick(Mob mob, Scene scene, IWorld world) {
		ExplosionMob explMob = (ExplosionMob)mob; 
		tickCommon(mob, scene, world);
		switch (explMob.getState()) {
		case 0:
			// Falls through so the first tick also runs the duration check for state 1.
			setStateExploding(explMob, scene, world);
			// falls through
		case 1:
			if (mob.getStateDuration() > DURATION) {
				// Clears the screen effect only if it is still this mob's shake, leaving any other
				// effect in place.
				if (explMob.getShake() != null
					&& scene.getScreenEffect() == explMob.getShake())
				{
					scene.setScreenEffect(null);
					explMob.setShake(null);
				}
				scene.removeMob(mob.id);
			}
		}
	}
	
}
