/*
 * Grows and shrinks a glitch radius on the wearer's PlayerMob while the item is held. onUse and
 * onRelease only set the per-player pressed flag. onBoundTick turns that flag into a tick count
 * and the count into a radius, and it sets the item's invert flag while the radius is above zero.
 * The two arrays are shared by all callbacks and indexed by player index, and each holds two
 * entries, so the index must be 0 or 1.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;

public class MissinglassesScript extends BaseEquipmentScript {

	private static final double RADIUS1 = 2.5;
	private static final int RADIUS1T = 5;
	private static final double RADIUS2 = 3;
	private static final int RADIUS2T = 100;
	private static final double RADIUS3 = 20;
	private static final int RADIUS3T = 200;

	private boolean[] pressed = { false, false };

	private int[] counter = { 0, 0 };

	public void onUse(GameItem item, 
	                  IWorld world, 
	                  Mob mob, 
	                  PlayerData pdata,
	                  IMobLogic logic, 
	                  boolean on)
	{
		int index = ((PlayerMob)mob).getPlayerIndex();
		pressed[index] = true;

		if (world.getPlayer().isMissinglassesEnabled()) {
			// A press while the count is strictly between 5 and 100, say 40, drops the count back
			// to 5, which restarts the linear ramp from RADIUS1.
			if (on && counter[index] < RADIUS2T && counter[index] > RADIUS1T)
				counter[index] = RADIUS1T;
		}
	}

	public void onHold(GameItem item, 
	                   IWorld world, 
	                   Mob mob, 
	                   PlayerData pdata,
	                   IMobLogic logic) {}

	public void onRelease(GameItem item, 
	                      IWorld world, 
	                      Mob mob, 
	                      PlayerData pdata,
	                      IMobLogic logic) 
	{
		int index = ((PlayerMob)mob).getPlayerIndex();
		pressed[index] = false;
	}

	@Override
	public void onBoundTick(GameItem item, 
	                        IWorld world, 
	                        Mob mob, 
	                        PlayerData pdata,
	                        IMobLogic logic)
	{
		String parentId = IdUtils.parentSceneId(mob.id);
		int index = ((PlayerMob)mob).getPlayerIndex();

		if (pressed[index]) {
			// Count 0 marks a fresh press, so the on sound plays once. The count then stops
			// growing at RADIUS3T.
			if (counter[index] == 0)
				world.playSound(SoundConfigRegistry.usageKey("/itemUse/missinglassesOn"), parentId);
			counter[index] = Math.min(counter[index]+1, RADIUS3T);
		}
		else if (counter[index] > 0) {
			// Later released ticks skip this branch because the count is already 0, so the off
			// sound plays once per release.
			counter[index] = 0;
			world.playSound(SoundConfigRegistry.usageKey("/itemUse/missinglassesOff"), parentId);
		}

		double glitchiness = ((PlayerMob)mob).getGlitchiness();

		double r;
		if (pressed[index] && world.getPlayer().isMissinglassesEnabled()) {
			if (counter[index] <= RADIUS1T) {
				// Eases 20% of the way toward RADIUS1 each tick: from 0 it goes 0.5, then 0.9,
				// then 1.22.
				r = glitchiness + (RADIUS1 - glitchiness) * 0.2;
			} else if (counter[index] <= RADIUS2T) {
				// Linear from 2.5 at count 5 to 3 at count 100. Count 52 gives 2.5 + 0.5*47/95 ≈
				// 2.747.
				r = RADIUS1 + (RADIUS2-RADIUS1)*(counter[index]-RADIUS1T)/(RADIUS2T-RADIUS1T);
			} else {
				r = glitchiness + (RADIUS3 - glitchiness) * 0.1;
			}
		} else {
			// Shrinks 20% per tick and snaps to 0 below 0.125. From 1.0 it reaches 0 on the tenth
			// tick.
			r = glitchiness * 0.8;
			if (r < 0.125)
				r = 0;
		}

		((PlayerMob)mob).setGlitchiness(r);
		item.setInvert(r > 0);
	}

	@Override
	public void onUnequip(GameItem item,
	                      IWorld world,
	                      Mob mob,
	                      PlayerData pdata)
	{
		int index = ((PlayerMob)mob).getPlayerIndex();
		pressed[index] = false;
		counter[index] = 0;
		((PlayerMob)mob).setGlitchiness(0);
	}

}
