/*
 * Runs a mob that hides in shallow water, then dives, surfaces, fires one StarfishMob projectile
 * and sinks back into hiding. It ignores stun and knockback, never sinks, can always swim, and can
 * take damage only in state -5. tick handles only state 0 itself; the swimming and sinking
 * behaviour lives in overrides of inherited handlers.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.DolphinMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.StarfishMob;

public class DolphinMobLogic extends MobLogic {

	public static final long MIN_HIDDEN_DURATION = 2 * 1000;
	public static final long MAX_HIDDEN_DURATION = 20 * 1000;
	public static final long SWIM_DURATION = 1250L;
	public static final long FIRE_DELAY = 600L;
	
	@Override
	protected void stun(Mob mob, Scene scene, IWorld world) {
		// Stun immunity
	}
	
	@Override
	public void knockBack(Mob mob, Scene scene, IWorld world, Vec2D vector,
			double force, boolean crush)
	{
		// knockback immunity
	}
	
	@Override
	public boolean canTakeDamageIgnoringFlashing(Mob mob, Scene scene,
			IWorld world)
	{
		return mob.getState() == -5;
	}
	
	@Override
	protected boolean canSink(Mob mob) {
		return false;
	}
	
	@Override
	protected boolean canSwim(Mob mob, Scene scene, IWorld world) {
		return true;
	}

	@Override
	public void tick(Mob mob, Scene scene, IWorld world) {
		DolphinMob dolph = (DolphinMob)mob;
		// Chosen once per mob, between 2000 and 20000; a draw of 0.5 gives 2000 + 18000*0.5 =
		// 11000.
		if (dolph.getHideDuration() == null)
			dolph.setHideDuration((long)(MIN_HIDDEN_DURATION + (MAX_HIDDEN_DURATION-
				MIN_HIDDEN_DURATION)*random(dolph)));
		tickCommon(dolph, scene, world);
		
		if (mob.getState() == 0) {
			// Only shallow water keeps it hidden; on land or in deep water it goes straight to
			// dying.
			if (curBlockIsWater(mob, scene, world) && !curBlockIsDeepWater(mob, scene)) {
				if (mob.getStateDuration() > dolph.getHideDuration()) {
					Enemy e = getNearestEnemy(scene, dolph);
					// With an enemy present it clears its actions and dives; with none it
					// re-enters the normal state instead.
					if (e != null) {
						dolph.resetActions();
						setStateDiving(dolph, scene, world);
					} else
						setStateNormal(dolph, scene, world);
				}
			}
			else
				setStateDying(dolph, scene, world);
		}
	}

	@Override
	protected void setStateSwimming(Mob mob, Scene scene, IWorld world) {
		DolphinMob dolph = (DolphinMob)mob;
		super.setStateSwimming(dolph, scene, world);
		dolph.resetActions();
		world.playSound(SoundConfigRegistry.usageKey("/mobs/genericSlipSplash"), scene.id);
		Enemy e = getNearestEnemy(scene, dolph);
		if (e != null) {
			dolph.setDirectionFacing(
				e.mob.getPosition().subtract(dolph.getPosition()).nearestCardinalDirection());
		}
		dolph.setProjectileFired(false);
	}
	
	@Override
	public void setStateNormal(Mob mob, Scene scene, IWorld world) {
		super.setStateNormal(mob, scene, world);
		((DolphinMob)mob).resetActions();
	}
	
	@Override
	protected void handleStateSwimming(Mob mob, Scene scene, IWorld world) {
		DolphinMob dolph = (DolphinMob)mob;
		super.handleStateSwimming(dolph, scene, world);
		// Stops here if the inherited handler moved the mob to state -6 on this tick.
		if (dolph.getState() == -6)
			return;
		
		// Past 1250 it sinks. Between 600 and 1250 it launches one starfish at its own position,
		// with its alignment and effects. The fired flag is cleared each time swimming starts,
		// which limits it to one projectile per surfacing.
		if (dolph.getStateDuration() > SWIM_DURATION) {
			setStateSinking(dolph, scene, world);
		} else if (dolph.getStateDuration() > FIRE_DELAY 
			&& !dolph.isProjectileFired()) {
			StarfishMob proj = new StarfishMob(scene.makeMobId());
			proj.setPosition(dolph.getPosition());
			proj.setAlignment(dolph.getAlignment());
			copyEffectsToProjectile(dolph, proj);
			scene.addMob(proj);
			dolph.setProjectileFired(true);
		}
	}
	
	@Override
	public void handleStateSinking(Mob mob, Scene scene, IWorld world) {
		// Returns to normal once sinking has lasted more than 500.
		if (mob.getStateDuration() > 500L)
			setStateNormal(mob, scene, world);
	}
	
	@Override
	protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
		return ItemRegistry.generate("COIN");
	}

}
