/*
 * Runs a snail as a random walker that never ends its walk on its own, moves at a fixed slow
 * speed, and may carry a potion that it leaves behind as puddles. Each tick, tick forces the
 * speed, lift and blocking flags, assigns a potion when one is needed, and handles a pending
 * explosion. It then either starts choosing a direction (states -102 and 0) or delegates to
 * tickRandomWalk. Explosions are separate ExplosionMob objects added to the scene with the snail's
 * alignment.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.ExplosionMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.model.mob.SnailMob;
import net.dorneto.inceptus.player.PlayerData;

public class SnailMobLogic extends RandomWalkerLogic
{
	public static final double NORMAL_SPEED = 0.03125;
	public static final long PUDDLE_DELAY = 1000;

	@Override protected boolean allowPathCorrect() { return true; }

	@Override
	protected boolean isFlammable() {
		return false;
	}

	@Override
	protected boolean endWalkState(Mob mob)
	{
		return false;
	}

	@Override
	public void setStateNormal(Mob mob, Scene scene, IWorld world)
	{
		super.setStateNormal(mob, scene, world);
	}

	public void explode(Mob mob, Scene scene)
	{
		ExplosionMob exp = new ExplosionMob(scene.makeMobId());
		exp.setPosition(mob.getPosition());
		exp.setAlignment(mob.getAlignment());
		scene.addMob(exp);
	}

	@Override
	public void stun(Mob mob, Scene scene, IWorld world)
	{
		// A hit explodes a snail that is set to explode on hit, unless it is already in state
		// -101.
		if (mob.getState() != -101 && ((SnailMob)mob).explodeOnHit())
			explode(mob, scene);
		super.stun(mob, scene, world);
	}

	@Override
	public void handleStateWalk(Mob mob, Scene scene, IWorld world)
	{
		super.handleStateWalk(mob, scene, world);
		// Each time the walk duration passes PUDDLE_DELAY, a puddle of the carried potion is
		// dropped and the duration is reset, so puddles repeat at that interval while walking.
		if (mob.getStateDuration() > PUDDLE_DELAY) {
			SnailMob sm = (SnailMob)mob;
			if (sm.getPotion() != null) {
				PotionPuddleMob ppm = new PotionPuddleMob(
						scene.makeMobId(), sm.getPotion(),
						true, sm.isDropPotion());
				ppm.setPosition(mob.getPosition());
				ppm.setAlignment(mob.getAlignment());
				scene.addMob(ppm);
			}
			mob.resetStateDuration();
		}
	}

	@Override
	public void tick(Mob _mob, Scene scene, IWorld world)
	{
		SnailMob mob = (SnailMob)_mob;
		tickCommon(mob, scene, world);
		// Reapplied every tick, so a speed change made elsewhere lasts only until the next tick.
		mob.setBaseSpeed(NORMAL_SPEED);
		if (mob.generatePotion() && mob.getPotion() == null) {
			choosePotion(mob, scene, world);
		}
		// Only in state -100 can the snail be lifted; in every other state it can be pushed
		// through instead.
		boolean liftable = mob.getState() == -100;
		mob.setLiftable(liftable);
		mob.setPushThrough(!liftable);
		mob.setBlocking(true);
		if (mob.isExplodeNow()) {
			mob.setExplodeNow(false);
			explode(mob, scene);
		}
		switch (mob.getState()) {
		case -102:
		case 0:
			setStateChooseNewDir(mob, scene, world);
			break;
		default:
			tickRandomWalk(mob, scene, world);
			break;
		}
	}

	protected void choosePotion(SnailMob mob, Scene scene, IWorld world)
	{
		// With no player mob in the scene, no potion is chosen, and tick tries again on its next
		// call.
		if (scene.getPlayerMobs().size() == 0) return;
		PlayerMob pm = CollectionUtil.getOne(scene.getPlayerMobs());
		PlayerData data = world.getPlayerData();

		// Seeding with the id hash gives the same snail id the same roll and potion each time. One
		// roll in 20 (nextInt returning 0) picks a rare potion marked to drop as an item.
		Random r = new Random(mob.id.hashCode());
		if (r.nextInt(20) == 0) {
			mob.setPotion(TunicsAndPotions.randomRareSnailSlime(data, r));
			mob.setDropPotion(true);
		} else {
			mob.setPotion(TunicsAndPotions.randomNormalSnailSlime(data, r));
			mob.setDropPotion(false);
		}
	}

	@Override
	protected GameItem chooseDrop(Mob _mob, Scene scene, IWorld world)
	{
		SnailMob mob = (SnailMob)_mob;
		// A bomb snail drops ammo only when a player is near and the inventory already holds
		// bombs. A potion snail drops its potion half the time, and only when it is marked to
		// drop.
		if (mob.isDropBomb()) {
			if (scene.getNearestPlayer(mob.getPosition()) == null) {
				return null;
			} else if (world.getPlayerData().getInventory().containsAny("BOMBS")) {
				return ItemRegistry.generate("BOMB_AMMO");
			} else {
				return null;
			}
		} else if (mob.getPotion() != null) {
			if (mob.isDropPotion() && random(mob) < 0.5)
				return mob.getPotion().asPotionItem();
			else
				return null;
		}
		return null;
	}
}
