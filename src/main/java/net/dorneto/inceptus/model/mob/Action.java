/*
 * Represents one use of a named action from "/actions/actions.json", with optional overrides laid
 * over that entry. The constructor takes damage, argument, direction and shape from the merged
 * config unless a direction or shape is passed in. Config, spriter and sprite are cached in
 * transient fields and rebuilt lazily. The parent GameObject supplies the clock for getDuration
 * and receives change notifications, so setters that call changed need a parent. Defence queries
 * check the other action's id against lists in this action's config, gated by an optional minimum
 * argument.
 */
package net.dorneto.inceptus.model.mob;

import assets.Assets;

import java.io.Serializable;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.effect.GrowthEffect;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class Action implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Decides which facing directions give a negative render order in getRenderOrder.
	 */
	public static enum Hand {
		BOTH, LEFT, RIGHT;
	}
	
	private String id;
	private JSON overrides;
	private Direction direction = Direction.O;
	private Collidable2D shape;
	private double damage;
	private int argument;
	private long startTime;
	private GameItem equipment;
	
	/**
	 * Transient fields are null after deserialization; parent must be set again with setParent.
	 */
	private transient GameObject parent;
	private transient JSON configCache;
	private transient Spriter spriter;
	private transient ISprite spriteCache;

	
	public Action(String id, JSON overrides, Direction dir, Collidable2D shape) {
		this.id = id;
		this.overrides = overrides;
		// config() is cached here under the id given to the constructor, so when the entry renames
		// itself through "id", later config() calls still return the original entry while id()
		// returns the new name.
		JSON config = config();
		if (config.has("id")) {
			this.id = config.getString("id");
		}
		this.damage = config.getDouble("damage", 0.0d);
		this.argument = config.getInt("argument", -1);
		
		if (dir != null) {
			this.direction = dir;
		} else {
			// Falls back to the config's "direction", then to Direction.O.
			this.direction = config.get(JSONUtil.cEnum(Direction.class), "direction", Direction.O);
		}
		
		if (shape != null) {
			this.shape = shape;
		} else {
			JSON sh = config.get("shape", JSON.array());
			// A shape object holds one shape per direction under the lower-case direction name, so
			// direction N reads key "n"; a missing key gives an empty array.
			if (sh.isObject()) {
				// shapes given per direction
				sh = sh.get(this.direction.name().toLowerCase(), JSON.array());
			}
			this.shape = JSONUtil.collidableFromJSON(sh);
		}
	}
	
	public Action(String id, JSON overrides, Direction dir) {
		this(id, overrides, dir, null);
	}
	
	public Action(String id, JSON overrides, Collidable2D shape) {
		this(id, overrides, null, shape);
	}
	
	public Action(String id, JSON overrides) {
		this(id, overrides, null, null);
	}
	
	public Action(String id, Direction dir) {
		this(id, null, dir, null);
	}
	
	public Action(String id, Collidable2D shape) {
		this(id, null, null, shape);
	}
	
	public Action(String id) {
		this(id, null, null, null);
	}
	
	/**
	 * References to overrides, shape and equipment are shared with the source; caches start empty
	 * and rebuild on demand.
	 */
	public Action(Action a) {
		this.id = a.id;
		this.overrides = a.overrides;
		this.damage = a.damage;
		this.argument = a.argument;
		this.shape = a.shape;
		this.direction = a.direction;
		// parent not transferred!
		this.startTime = a.startTime;
		this.equipment = a.equipment;
	}
	
	public String id() { return id; }
	
	public void setParent(GameObject p) {
		// Setting the same parent again keeps startTime, so the duration keeps counting instead of
		// restarting.
		if (this.parent == p)
			return;
		this.parent = p;
		startTime = p.getTime();
	}
	
	public void setEquipment(GameItem equipment) {
		this.equipment = equipment;
	}
	
	public GameItem getEquipment() {
		return equipment;
	}
	
	/**
	 * Once built, later calls return the same object, so it reflects the overrides held at first
	 * use.
	 */
	public JSON config() {
		if (configCache == null) {
			configCache = globalConfig().get("actions").get(id());
			if (overrides != null) {
				configCache = configCache.overwrite(overrides);
			}
		}
		return configCache;
	}
	
	public long getDuration() {
		// Without a parent the duration is Integer.MAX_VALUE, so flashing() is true whenever
		// flashAfter is set.
		if (parent == null) return Integer.MAX_VALUE;
		return parent.getTime() - startTime;
	}
	
	private JSON globalConfig() {
		return Assets.getInstance().getLoader(JSONLoader.class).get("/actions/actions.json");
	}
	
	public double getDamage() {
		return this.damage;
	}
	
	public void setDamage(double newDmg) {
		this.damage = newDmg;
		changed();
	}
	
	public int getArgument() { return argument; }
	
	public Collidable2D getShape(Mob source) {
		assert source != null;
		// The base shape is doubled while the source has the growth effect, unless config "scale"
		// is false.
		if (config().getBoolean("scale", true) && source.getEffects().has(GrowthEffect.instance())) {
			return CollidableUtil.scale(getBaseShape(), 2.0);
		} else {
			return getBaseShape();
		}
	}

	public Collidable2D getBaseShape() {
		return shape;
	}
	
	public void setBaseShape(Collidable2D shape) {
		this.shape = shape;
		changed();
	}

	/**
	 * Clearing the sprite makes the next getSprite rebuild it; the parent must be set, as it is
	 * called unconditionally.
	 */
	public void changed() {
		spriteCache = null;
		parent.changed();
	}
	
	private Spriter spriter() {
		if (spriter == null) {
			JSON sprJ = config().opt("sprite");
			if (sprJ != null) {
				spriter = Spriter.fromJSON(sprJ);
			}
		}
		return spriter;
	}
	
	/**
	 * Makes sure the red flash tweak is added only once per sprite instance.
	 */
	private transient boolean wasFlashing = false;
	
	public ISprite getSprite(ISpriteFactory factory) {
		if (spriteCache == null) {
			Spriter spr = spriter();
			if (spr == null)
				return null;
			spriteCache = spr.createSprite(factory);
			if (spriteCache != null && flashAfter() != null) {
				// With startTime 100 and flashAfter 30 the sprite expires at time 130.
				spriteCache.setExpirationTime(startTime + flashAfter());
			}
			wasFlashing = false;
		}
		if (spriteCache != null && flashing() && !wasFlashing) {
			spriteCache.addTweak(SpriteTweaks.flashRed());
			wasFlashing = true;
		}
		return spriteCache;
	}
	
	public Hand getHand() {
		return config().get(JSONUtil.cEnum(Hand.class), "hand", Hand.BOTH);
	}
	
	/**
	 * Returns -layer facing N for every hand, and also facing W for RIGHT or facing E for LEFT;
	 * with default layer 2, a RIGHT-hand action facing W gives -2.
	 */
	public int getRenderOrder(Direction dir) {
		int layer = config().getInt("layer", 2);
		switch (getHand()) {
			case BOTH:
				if (dir == Direction.N)
					return -layer;
				return layer;
			case RIGHT:
				if (dir == Direction.N || dir == Direction.W)
					return -layer;
				return layer;
			case LEFT:
				if (dir == Direction.N || dir == Direction.E)
					return -layer;
				return layer;
		}
		// Every Hand value returns inside the switch, so this point is reached only for an
		// unhandled value.
		assert false;
		return 0;
	}

	/**
	 * Reflection needs argument ≥ "minArgument" when that key is present and the attacker's id
	 * listed under "actions".
	 */
	public boolean reflectsAction(Action a) {
		JSON j = config().opt("reflectivity");
		if (j == null)
			return false;
		Integer minArg = j.optInt("minArgument");
		if (minArg != null) {
			if (getArgument() < minArg)
				return false;
		}
		return j.getList(JSON.cString, "actions").contains(a.id());
	}
	
	public boolean blocksAction(Action a) {
		// Anything this action reflects also counts as blocked.
		if (reflectsAction(a)) return true;
		JSON j = config().opt("blocking");
		if (j == null)
			return false;
		Integer minArg = j.optInt("minArgument");
		if (minArg != null) {
			if (getArgument() < minArg)
				return false;
		}
		return j.getList(JSON.cString, "actions").contains(a.id());
	}
	
	/**
	 * null means no reduction applies; otherwise the configured "amount" is returned.
	 */
	public Double optDamageReduction(Action a) {
		JSON j = config().opt("damageReduction");
		if (j == null)
			return null;
		Integer minArg = j.optInt("minArgument");
		if (minArg != null) {
			if (getArgument() < minArg)
				return null;
		}
		if (j.getList(JSON.cString, "actions").contains(a.id()))
			return j.getDouble("amount");
		return null;
	}
	
	public boolean avoidedByJumping() {
		return config().getBoolean("avoidedByJumping", false);
	}
	
	public boolean damageIsDirectional() {
		return config().getBoolean("directionalDamage", false);
	}
	
	public boolean defenseIsDirectional() {
		return config().getBoolean("directionalDefense", false);
	}

	public boolean defendsFromDirection(Vec2D attackVector) {
		if (!defenseIsDirectional()) {
			return true;
		}
		// Defends when the angle between the facing vector and the reversed attack vector is under
		// 90 degrees; an attack vector pointing exactly opposite the facing gives angle 0 and is
		// defended.
		return Math.abs(direction.toVec2D().angleTo(attackVector.multiply(-1))) < Math.PI/2;
	}

	public void setArgument(int i) {
		if (argument != i) {
			argument = i;
			changed();
		}
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		if (this.direction != direction) {
			this.direction = direction;
			changed();
		}
	}
	
	public boolean forcesEnemyRecoil() {
		return config().getBoolean("forceEnemyRecoil", false);
	}
	
	public boolean noRecoil() {
		return config().getBoolean("noRecoil", false);
	}
	
	public double knockback() {
		return config().getDouble("knockback", 1.0);
	}
	
	public boolean canPickupItems() {
		return config().getBoolean("pickUpItems", true);
	}
	
	public boolean isHoldToUse() {
		return config().getBoolean("holdToUse", false);
	}
	
	public boolean ignitesFireInMobs() {
		return config().getBoolean("ignitesFireInMobs", false);
	}
	
	public Integer flashAfter() {
		return config().optInt("flashAfter");
	}

	public boolean flashing() {
		// Strict comparison: with flashAfter 30, flashing starts once the duration exceeds 30.
		return flashAfter() != null && flashAfter() < getDuration();
	}

}
