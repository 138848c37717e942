/*
 * Drives a boss slime through a four-state cycle keyed by mob.getState(): 0 waits for a player, 1
 * jumps toward the nearest enemy, 2 falls onto it, and 3 sits before jumping again. tick runs
 * tickCommon first and then the handler for the current state. Each transition goes through a
 * setState helper that sets the state number along with any velocity or sound. Each landing from a
 * fall spawns four one-heart baby slimes at the boss's corners, but only when none of the previous
 * brood is still in the scene.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.util.IdUtils;

public class SlimeBossMobLogic extends MobLogic
{
	public static final int DEATH_DURATION = 1000;
	public static final int SIT_DURATION = 1000;

	@Override protected boolean isFlammable() {
		return true;
	}

	/**
	 * Stays in state 3 until its duration passes SIT_DURATION, then launches the next jump.
	 */
	protected void handleStateSitting(Mob mob, Scene scene, IWorld world)
	{
		if (mob.getStateDuration() > SIT_DURATION)
			setStateJumping(mob, scene, world);
	}

	protected void setStateJumping(Mob mob, Scene scene, IWorld world)
	{
		// The jump sound plays only when canJump reports true, while setJumping and the switch to
		// state 1 happen either way.
		if (canJump(world, mob))
			world.playSound(SoundConfigRegistry.usageKey("/mobs/slimeBossJump"), IdUtils.parentSceneId(mob.id));
		setJumping(world, mob, 1);
		mob.setState(1);
	}

	protected void handleStateJumping(Mob mob, Scene scene, IWorld world)
	{
		// Ends the jump by sitting when there is no enemy or canJump reports true. Within 0.5 of
		// the enemy it drops into a fall, and otherwise it steers toward the enemy only while its
		// vertical velocity is still positive.
		Enemy e = getNearestEnemy(scene, mob);
		if (e == null || canJump(world, mob)) {
			setStateSitting(mob, scene, world);
		} else {
			if (e.dist < .5)
				setStateJumpFall(mob, scene, world);
			else if (mob.getZVelocity() > 0)
				step(mob, scene, world, e.mob.getPosition().subtract(mob.getPosition()).unit());
		}
	}

	protected void setStateSitting(Mob mob, Scene scene, IWorld world)
	{
		mob.setState(3);
	}

	protected void setStateJumpFall(Mob mob, Scene scene, IWorld world)
	{
		world.playSound(SoundConfigRegistry.usageKey("/mobs/slimeBossFall"), scene.id);
		// Forcing a downward velocity makes the boss plunge from wherever it is above the target.
		mob.setZVelocity(-0.2);
		mob.setState(2);
	}

	protected void handleStateJumpFall(Mob mob, Scene scene, IWorld world)
	{
		if (canJump(world, mob)) {
			world.playSound(SoundConfigRegistry.usageKey("/mobs/slimeBossFallSplat"), scene.id);
			setStateSitting(mob, scene, world);
			// Babies spawn only when none of the four baby ids is present, so a new brood needs
			// the old one cleared first.
			if (!hasBabies(mob, scene, world))
				createBabies(mob, scene, world);
		}
	}

	/**
	 * Looks up the ids "<boss id>-baby-0" through "-3" that createBabies assigns; any one still
	 * present counts.
	 */
	protected boolean hasBabies(Mob mob, Scene scene, IWorld world)
	{
		final int MAX_BABIES = 4;
		for (int i = 0; i < MAX_BABIES; ++i) {
			if (scene.getMob(mob.id+"-baby-"+Integer.toString(i)) != null)
				return true;
		}
		return false;
	}

	/**
	 * Maps 0 to 3 onto the corners clockwise from the top left; any other value falls back to the
	 * top left.
	 */
	private Vec2D rectCornerOffset(Rect2D bounds, int corner)
	{
		switch (corner) {
		case 1: return bounds.topRight();
		case 2: return bounds.bottomRight();
		case 3: return bounds.bottomLeft();
		case 0:
		default: return bounds.topLeft();
		}
	}

	protected void createBabies(Mob mob, Scene scene, IWorld world)
	{
		final int MAX_BABIES = 4;
		for (int i = 0; i < MAX_BABIES; ++i) {
			// Fixed ids mean a new brood reuses the same names, which is what hasBabies checks
			// for.
			SlimeMob slime = new SlimeMob(mob.id+"-baby-"+Integer.toString(i));
			slime.setHearts(1);

			Vec2D pos = mob.getPosition();
			// Subtracting the baby's own corner offset puts baby corner i on boss corner i. For
			// example, with a boss topRight of (2,-2) and a baby topRight of (0.5,-0.5), baby 1
			// sits at pos+(1.5,-1.5) and its move target is pos+(3.5,-3.5), one boss offset
			// further out.
			Vec2D corner = rectCornerOffset(Rect2D.boundBox(mob.getBounds()), i);

			Vec2D slimePos = pos.add(corner).subtract(rectCornerOffset(Rect2D.boundBox(slime.getBounds()), i));
			slime.setPosition(slimePos);
			slime.setState(4);
			slime.setMoveTarget(slimePos.add(corner));
			slime.setZVelocity(0.1);

			scene.addMob(slime);
		}
	}

	@Override public int getDeathDuration(Mob mob) {
		return DEATH_DURATION;
	}

	@Override
	protected boolean canFall(Mob mob)
	{
		return false;
	}

	@Override
	protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world)
	{
		return bossDrop(mob, scene, world);
	}

	protected void handleStateNormal(Mob mob, Scene scene, IWorld world)
	{
		boolean trigger=false;
		// Triggers once any player's truncated coordinates lie strictly inside the scene,
		// excluding the outermost row and column on each side; in a 20-wide scene, x must truncate
		// to 1 through 18.
		for (PlayerMob pm : scene.getPlayerMobs()) {
			int px = (int)pm.getX();
			int py = (int)pm.getY();
			if (px > 0 && px < scene.getWidth()-1 &&
				py > 0 && py < scene.getHeight()-1)
			{
				trigger = true;
			}
		}
		if (trigger)
			setStateJumping(mob, scene, world);
	}

	@Override
	public void tick(Mob mob, Scene scene, IWorld world)
	{
		tickCommon(mob, scene, world);
		// States outside 0 to 3 get only tickCommon here.
		switch (mob.getState()) {
		case 0:  handleStateNormal(mob, scene, world); break;
		case 1:  handleStateJumping(mob, scene, world); break;
		case 2:  handleStateJumpFall(mob, scene, world); break;
		case 3:  handleStateSitting(mob, scene, world); break;
		}
	}
}
