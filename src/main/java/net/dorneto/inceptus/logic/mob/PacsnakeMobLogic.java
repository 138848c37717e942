/*
 * Runs a boss mob that waits for a player to enter its room, grows a chain of body-part mobs, and
 * then walks tile by tile toward loose pickups, bombs, a player or a random tile, with each body
 * part trailing the one ahead. The chain is kept as a cached list of ids indexed by part number.
 * Adding or removing a part sets hearts to parts plus one. tick switches on state: 1 waits, 2
 * spawns the first parts after a delay, and 0 moves the mob and may drop a bomb pickup at the room
 * centre. Damage lowers the part limit and sheds parts, and dying sheds them all.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.mob.effect.EffectDefinition;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.logic.mob.effect.SpeedEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PacsnakeBodyPartMob;
import net.dorneto.inceptus.model.mob.PacsnakeMob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;

public class PacsnakeMobLogic extends DirectionalMobLogic {

	public static final int INIT1_DURATION = 1000;
	public static final int DEATH_DURATION = 1000;
	public static final int BOMB_DROP_DURATION = 5000;
	
	public static final int INITIAL_BODY_PARTS = 4;
	public static final int INITIAL_MAX_BODY_PARTS = 4*4;

	public static final double DISTANCE_TOLERANCE = 0.125;

	/**
	 * Index equals part number, so the last entry is the newest part. Null until the first
	 * getBodyParts call.
	 */
	private List<String> bodyPartIds = null;

	/**
	 * Built once from the scene. The first pass adds one null slot per state-0 part, and the
	 * second writes each id into the slot at its part number. The asserts require the part numbers
	 * to be exactly 0..n-1 with no repeats. Later calls return the cache without rescanning, so
	 * parts must be added and removed through the methods below.
	 */
	protected List<String> getBodyParts(Scene scene) {
		if (bodyPartIds == null) {
			bodyPartIds = new ArrayList<>();
			for (Mob m: scene.getMobs()) {
				if (m instanceof PacsnakeBodyPartMob && m.getState() == 0) {
					bodyPartIds.add(null);
				}
			}
			for (Mob m: scene.getMobs()) {
				if (m instanceof PacsnakeBodyPartMob && m.getState() == 0) {
					PacsnakeBodyPartMob body = (PacsnakeBodyPartMob) m;
					assert body.getPartNo() < bodyPartIds.size();
					assert bodyPartIds.get(body.getPartNo()) == null;
					bodyPartIds.set(body.getPartNo(), body.id);
				}
			}
			for (String id: bodyPartIds) {
				assert id != null;
			}
		}
		return bodyPartIds;
	}
	/**
	 * Takes the highest-numbered part, damages it and puts it in state -1. With 4 parts, 3 remain
	 * and hearts becomes 4. An empty list changes nothing.
	 */
	protected void removeBodyPart(PacsnakeMob pacsnake, Scene scene) {
		List<String> bodyPartIds = getBodyParts(scene);
		if (bodyPartIds.size() > 0) {
			Mob head = scene.getMob(bodyPartIds.remove(bodyPartIds.size()-1));
			head.takeDamage(1.0);
			head.setState(-1);
			pacsnake.setHearts(bodyPartIds.size()+1);
		}
	}
	/**
	 * Part 0 starts on the pacsnake, and later parts start on the current last part. The new part
	 * stacks on that tile and spreads out as the chain moves. With 4 parts, the new one is
	 * numbered 4 and hearts becomes 6.
	 */
	protected void addBodyPart(PacsnakeMob pacsnake, Scene scene) {
		List<String> bodyPartIds = getBodyParts(scene);
		PacsnakeBodyPartMob head;
		String bodyPartPrefix = pacsnake.id + "-part-";
		if (bodyPartIds.size() == 0) {
			head = new PacsnakeBodyPartMob(bodyPartPrefix + "0", 0);
			childMobEffects(head, pacsnake);
			head.setPosition(pacsnake.getPosition());
		} else {
			Mob previousHead = scene.getMob(bodyPartIds.get(bodyPartIds.size()-1));
			final int partNo = bodyPartIds.size();
			head = new PacsnakeBodyPartMob(bodyPartPrefix + partNo, partNo);
			childMobEffects(head, pacsnake);
			head.setPosition(previousHead.getPosition());
		}
		scene.addMob(head);
		bodyPartIds.add(head.id);
		pacsnake.setHearts(bodyPartIds.size() + 1);
	}
	/**
	 * Only speed and slow effects are copied, so a new part starts with the same of these as the
	 * pacsnake.
	 */
	protected void childMobEffects(Mob child, PacsnakeMob parent) {
		EffectDefinition[] inheritedEffects = { SpeedEffect.instance(), SlowEffect.instance() };
		for (EffectDefinition def: inheritedEffects) {
			if (parent.getEffects().has(def)) {
				child.getEffects().add(new ActiveEffect(parent.getEffects().get(def)));
			}
		}
	}
	/**
	 * Truncated coordinates must lie strictly inside the walls plus margin. For width 15 and
	 * margin 0, x runs from 1 to 13.
	 */
	protected boolean insideRoom(Scene scene, Vec2D pos, int wallMargin) {
		int x = (int)pos.x, y = (int)pos.y;
		return (x > wallMargin && x < scene.getWidth()-1-wallMargin) &&
		       (y > wallMargin && y < scene.getHeight()-1-wallMargin);
	}
	protected Mob getNearbyPlayer(Scene scene, int wallMargin) {
		for (PlayerMob player: scene.getPlayerMobs()) {
			if (insideRoom(scene, player.getPosition(), wallMargin)) {
				return player;
			}
		}
		return null;
	}
	/**
	 * Picks one cell of a grid inset by 2 on every side. For a 10x8 scene the grid is 6x4, and
	 * rand 13 gives x 3 and y 4, so the result is (3.5, 4.5).
	 */
	protected Vec2D randomPosition(Mob m, Scene scene, IWorld world) {
		int roomWidth = scene.getWidth() - 4;
		int roomHeight = scene.getHeight() - 4;
		int rand = (int)(random(m) * roomWidth*roomHeight);
		int x = rand % roomWidth + 2;
		int y = rand / roomWidth + 2;
		return new Vec2D(x+0.5, y+0.5);
	}
	/**
	 * Priority is the first non-important pickup or bomb inside the room, then a player more than
	 * 4 away, then a random tile.
	 */
	protected Vec2D chooseTarget(PacsnakeMob pacsnake, Scene scene, IWorld world) {
		for (Mob m: scene.getMobs()) {
			if ((m instanceof PickupMob || m instanceof BombMob) &&
					!(m instanceof PickupMob && ((PickupMob)m).getItem().isImportant()) &&
					insideRoom(scene, m.getPosition(), 0)) {
				return m.getPosition();
			}
		}
		Mob nearbyPlayer = getNearbyPlayer(scene, 0);
		if (nearbyPlayer != null && pacsnake.getPosition().distanceTo(nearbyPlayer.getPosition()) > 4) {
			return nearbyPlayer.getPosition();
		}
		return randomPosition(pacsnake, scene, world);
	}
	protected boolean nearEnoughTo(Mob m, Vec2D target) {
		return m.getPosition().distanceTo(target) <= DISTANCE_TOLERANCE;
	}
	/**
	 * Moves along the axis with the smaller non-negligible offset, treating offsets within
	 * tolerance as zero. Delta (3, -1) gives N, and (0.1, 0.05) gives O.
	 */
	protected Direction smallestNonzeroComponent(Vec2D delta) {
		double dx = Math.abs(delta.x);
		double dy = Math.abs(delta.y);
		if (dx <= DISTANCE_TOLERANCE && dy <= DISTANCE_TOLERANCE) {
			return Direction.O;
		} else if (dx <= DISTANCE_TOLERANCE) {
			return delta.y < 0 ? Direction.N : Direction.S;
		} else if (dy <= DISTANCE_TOLERANCE) {
			return delta.x < 0 ? Direction.W : Direction.E;
		} else if (dx < dy) {
			return delta.x < 0 ? Direction.W : Direction.E;
		} else {
			return delta.y < 0 ? Direction.N : Direction.S;
		}
	}
	/**
	 * Only when the pacsnake reaches its pending tile does every mob snap to its pending tile and
	 * get a new one. Until then the earlier tiles stay and movement continues.
	 */
	protected void pathFind(PacsnakeMob pacsnake, Scene scene, IWorld world) {
		Vec2D pos = pacsnake.getNextTilePos();
		List<String> bodyPartIds = getBodyParts(scene);
		// Snapping clears step drift, so the head and every part land exactly on tile centres
		// together.
		if (pos != null && nearEnoughTo(pacsnake, pos)) {
			pacsnake.setPosition(pos);
			pos = null;
			for (String bodyPartId: bodyPartIds) {
				PacsnakeBodyPartMob bodyPart = (PacsnakeBodyPartMob)scene.getMob(bodyPartId);
				if (bodyPart.getNextTilePos() != null) {
					bodyPart.setPosition(bodyPart.getNextTilePos());
					bodyPart.setNextTilePos(null);
				}
			}
		}
		if (pos == null) {
			// Each part's next tile is the current tile of the part ahead, and part 0 follows the
			// pacsnake.
			for (String bodyPartId: bodyPartIds) {
				PacsnakeBodyPartMob bodyPart = (PacsnakeBodyPartMob)scene.getMob(bodyPartId);
				if (bodyPart.getPartNo() == 0) {
					bodyPart.setNextTilePos(pacsnake.getPosition());
				} else {
					// Looks up the part ahead by list index, which relies on index equalling part
					// number.
					PacsnakeBodyPartMob nextBodyPart = (PacsnakeBodyPartMob)scene.getMob(bodyPartIds.get(bodyPart.getPartNo()-1));
					bodyPart.setNextTilePos(nextBodyPart.getPosition());
				}
				Direction direction = bodyPart.getNextTilePos().subtract(bodyPart.getPosition()).nearestCardinalDirection();
				bodyPart.setDirectionFacing(direction);
			}

			Vec2D delta = pacsnake.getTargetPos().subtract(pacsnake.getPosition());
			Direction direction = smallestNonzeroComponent(delta);
			pos = roundTile(pacsnake.getPosition().add(direction.toVec2D()));
			pacsnake.setNextTilePos(pos);
			pacsnake.setDirectionFacing(direction);
		}
		// The next tile is at most one step from the current position.
		assert pacsnake.getPosition().distanceTo(pos) <= 1;
	}

	protected Vec2D roundTile(Vec2D position) {
		return new Vec2D((int)position.x + 0.5, (int)position.y + 0.5);
	}

	private double fraction(double x) {
		return x - (int)x;
	}

	protected String bombDropId(PacsnakeMob m) {
		return m.id + "-bomb-pickup";
	}
	protected boolean bombDropExists(PacsnakeMob pacsnake, Scene scene) {
		return scene.getMob(bombDropId(pacsnake)) != null;
	}
	protected void displayTarget(PacsnakeMob pacsnake, Scene scene, Vec2D target) {
		ParticleEffectMob m = new ParticleEffectMob(pacsnake + "-target", 2);
		m.setPosition(target);
		m.setRenderOrder(-1);
		scene.addMob(m);
	}

	protected void handleStateNormal(PacsnakeMob pacsnake, Scene scene, IWorld world) {
		// Snaps only when both coordinates are off-centre, because moving along one axis keeps the
		// other at .5.
		if (fraction(pacsnake.getX()) != 0.5 && fraction(pacsnake.getY()) != 0.5) {
			pacsnake.setPosition(roundTile(pacsnake.getPosition()));
		}

		Vec2D targetPos = pacsnake.getTargetPos();
		// On reaching the target, snaps onto it and chooses and marks a new one in the same tick.
		if (targetPos != null && nearEnoughTo(pacsnake, targetPos)) {
			pacsnake.setPosition(targetPos);
			targetPos = null;
		}
		if (targetPos == null) {
			targetPos = roundTile(chooseTarget(pacsnake, scene, world));
			pacsnake.setTargetPos(targetPos);
			displayTarget(pacsnake, scene, targetPos);
		}

		pathFind(pacsnake, scene, world);

		// O means no move toward the target. Otherwise the head and then each part step their own
		// facing.
		if (pacsnake.getDirectionFacing() != Direction.O) {
			step(pacsnake, scene, world, pacsnake.getDirectionFacing());
			for (String bodyPartId: getBodyParts(scene)) {
				Mob bodyPart = scene.getMob(bodyPartId);
				step(bodyPart, scene, world, bodyPart.getDirectionFacing());
			}
		}

		// At most one bomb pickup exists at a time, since its id is fixed per pacsnake. A new one
		// needs more than 5000 since the last drop. Integer division places it at (7, 5) in a
		// 15x11 room.
		if (!bombDropExists(pacsnake, scene) && world.getTime() - pacsnake.getLastBombTime() > BOMB_DROP_DURATION) {
			PickupMob m = new PickupMob(bombDropId(pacsnake), ItemRegistry.generate("BOMB_AMMO"));
			m.setPosition(new Vec2D(scene.getWidth()/2, scene.getHeight()/2));
			m.setZ(5.5);
			scene.addMob(m);
			pacsnake.setLastBombTime(world.getTime());
		}
	}

	@Override
	public void tick(Mob m, Scene scene, IWorld world) {
		tickCommon(m, scene, world);
		PacsnakeMob pacsnake = (PacsnakeMob)m;
		// State 1 waits for a player one tile inside the walls, state 2 spawns the chain, and
		// state 0 is normal movement.
		switch (m.getState()) {
		case 1:
			// wait until a player has entered the room
			if (getNearbyPlayer(scene, 1) != null) {
				pacsnake.setState(2);
			}
			break;
		case 2:
			// After more than 1000 in state 2, sets the limit to 16 and adds parts until there are
			// 4.
			if (pacsnake.getStateDuration() > INIT1_DURATION) {
				pacsnake.setMaxBodyParts(INITIAL_MAX_BODY_PARTS);
				while (getBodyParts(scene).size() < INITIAL_BODY_PARTS) {
					addBodyPart(pacsnake, scene);
				}
				pacsnake.setState(0);
			}
			break;
		case 0:
			handleStateNormal(pacsnake, scene, world);
			break;
		}
	}

	@Override
	protected boolean canFall(Mob m) {
		return false;
	}
	@Override
	protected GameItem chooseDrop(Mob m, Scene scene, IWorld world) {
		return bossDrop(m, scene, world);
	}
	@Override
	protected String getDeathSound(Mob m) {
		return SoundConfigRegistry.usageKey("/mobs/pacsnakeDeath");
	}
	@Override
	public int getDeathDuration(Mob m) {
		return DEATH_DURATION;
	}
	/**
	 * Only explosion and missile explosion actions count as weaknesses.
	 */
	@Override
	protected boolean weakTo(Mob m, Action action) {
		return action.id().equals("explosion") || action.id().equals("missile_explosion");
	}
	/**
	 * Empty, so knockback never moves the pacsnake.
	 */
	@Override
	public void knockBack(Mob m, Scene scene, IWorld world, Vec2D source, double strength, boolean jump) {
	}
	/**
	 * Important items stay on the floor. Anything else is eaten, and a part is added only below
	 * the limit.
	 */
	@Override
	protected void doPickup(Mob mob, Scene scene, IWorld world, PickupMob pickup) {
		if (pickup.getItem().isImportant()) {
			return;
		}
		scene.removeMob(pickup.id);
		world.playSound(SoundConfigRegistry.usageKey("/mobs/pacsnakePickUpBomb"), scene.id);
		if (getBodyParts(scene).size() < ((PacsnakeMob)mob).getMaxBodyParts()) {
			addBodyPart((PacsnakeMob)mob, scene);
		}
	}
	@Override
	protected boolean canPickup(Mob m, Scene scene, IWorld world) {
		return true;
	}
	/**
	 * Also removes the target marker and every body part.
	 */
	@Override
	protected void setStateDying(Mob m, Scene scene, IWorld world) {
		super.setStateDying(m, scene, world);
		scene.removeMob(m.id + "-target");
		while (getBodyParts(scene).size() > 0) {
			removeBodyPart((PacsnakeMob)m, scene);
		}
	}
	/**
	 * Light hits deal 1. Heavier hits cut the limit by 2, to no less than 0, and deal one damage
	 * per lost part. With 10 parts and a limit of 4 dropping to 2, 8 parts are lost, 8 damage is
	 * dealt and 8 parts are removed. With a limit of 16 dropping to 14, one part is lost.
	 */
	@Override
	public void takeDamage(Mob m, double hurt, String damageType, Vec2D source, Scene scene, IWorld world, Mob attacker) {
		if (hurt < 0.5) {
			super.takeDamage(m, 1, damageType, source, scene, world, attacker);
		} else {
			super.takeDamage(m, 1, damageType, source, scene, world, attacker);
			PacsnakeMob pacsnake = (PacsnakeMob)m;
			int maxBodyParts = pacsnake.getMaxBodyParts();
			maxBodyParts = Math.max(0, maxBodyParts - 2);
			pacsnake.setMaxBodyParts(maxBodyParts);
			int numLostParts = Math.max(1, getBodyParts(scene).size() - maxBodyParts);
			for (int i = 0; i < numLostParts-1; i++) {
				super.takeDamage(m, 1, damageType, source, scene, world, attacker);
			}
			if (getBodyParts(scene).size() > 0) {
				for (int i = 0; i < numLostParts; i++) {
					removeBodyPart(pacsnake, scene);
				}
			}
		}
	}

}
