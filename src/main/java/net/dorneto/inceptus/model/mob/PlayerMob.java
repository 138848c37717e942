/*
 * Models the player character: a mob whose hearts and death flag live in a shared PlayerData under
 * its player index, and which tracks breathing, stamina, scene-change requests and phase or
 * time-freeze flags. Game logic drives it by calling the control and setter methods each tick, and
 * most setters call changed() afterwards. Rendering reads the current state and active actions to
 * choose a spritesheet row, colour, animation kind and speed. It then layers extra sprites (arrow,
 * bicycle) and the air and stamina meters around the base sprite.
 */
package net.dorneto.inceptus.model.mob;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class PlayerMob extends Mob {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Pending move to another scene, held until logic acts on it; hidePlayer makes createSprite
	 * return null while it is pending.
	 */
	public static class SceneRequest {
		public final String targetSceneId;
		public final Vec2I validAtPosition;
		public final boolean hidePlayer;
		public final Runnable callback;
		
		public SceneRequest(String targetSceneId, Vec2I validAtPosition,
				boolean hidePlayer, Runnable callback) {
			super();
			this.targetSceneId = targetSceneId;
			this.validAtPosition = validAtPosition;
			this.hidePlayer = hidePlayer;
			this.callback = callback;
		}
	}
	
	public static final Pindxed DEFAULT_COLOR = new Pindxed(1024, 1328);
	
	public static final int DEFAULT_DIVING_TICKS = 72;
	public static final int DEFAULT_SPRINT_TICKS = 72;
	
	public static final int STATE_SWING_TOOL = 1;
	public static final int STATE_PRESENTING = 2;
	public static final int STATE_LIFTING = 3;
	public static final int STATE_DEAD = 4;
	public static final int STATE_FAINTED = 5;
	public static final int STATE_BICYCLING = 6;
	public static final int STATE_LASSO = 7;
	public static final int STATE_BOW = 8;
	public static final int STATE_LEDGE_JUMPING = 9;
	public static final int STATE_PETTING = 10;
	public static final int STATE_FAINTING = 11;
	public static final int STATE_HIDDEN = 12;
	public static final int STATE_DASH_WINDUP = 13;
	public static final int STATE_DASH = 14;
	
	public static final double DEFAULT_SPEED = 1.5 / 16;
	public static final double PHASING_SPEED = 1.5 / 6;
	public static final double CREEP_SPEED = 0.75 / 16;
	
	public static final double SWIM_SPEED = 0.75 / 16;
	public static final double FAST_SWIM_SPEED = 1.5 / 16;
	
	protected Vec2D initialScenePosition;
	protected boolean inPhase;
	protected boolean timeFrozen;
	protected boolean moveDuringSwing;
	protected long lastTileChangeTime;
	protected long bleedingStart;
	/**
	 * Stored as an int but used as a flag; transient, so it resets to 0 after deserialization.
	 */
	protected transient int /*bool*/ frozen; // temporarily ignore inputs
	protected Pindxed baseColor;
	protected Direction directionMoving;
	protected transient PlayerActionSlots actionSlots;
	protected int divingTicks; // 0 = full air; maxDivingTicks = out of air
	protected int maxDivingTicks = DEFAULT_DIVING_TICKS;
	protected int sprintTicks;
	protected int maxSprintTicks = DEFAULT_SPRINT_TICKS;
	protected boolean staminaOverspent;
	protected int pushThroughTimer;
	protected transient SceneRequest sceneRequest;
	protected transient Direction sceneRequestDirection;
	protected double glitchiness;
	
	protected int playerIndex;
	protected String spritesheetName;
	protected PlayerData playerData;
	
	/**
	 * Lazily loaded by getSpriteConfig and transient, so it is reloaded on first use after
	 * deserialization.
	 */
	private transient JSON spriteConfig;
	
	/**
	 * playerData and playerIndex are assigned before setState so that the overridden setState can
	 * report the dead flag to PlayerData.
	 */
	public PlayerMob(String name, PlayerData playerData, int playerIndex) {
		super(name);
		this.playerData = playerData;
		this.playerIndex = playerIndex;
		
		setState(-102);
		setBaseSpeed(DEFAULT_SPEED);
		setJumpVelocity(0.2);
		setAnimated(false);
		setInPhase(true);
		setTimeFrozen(false);
		
		setAlignment(Alignment.GOOD);
		
		initialScenePosition = getPosition();
		moveDuringSwing = false;
		baseColor = DEFAULT_COLOR;
		pushThroughTimer = 0;
		directionMoving = Direction.O;
		
		setBlocking(true);
		setPushThrough(true);
	}
	
	/**
	 * Copies player fields from an existing player mob; a copy taken mid-dash is returned to state
	 * 0 with its actions cleared.
	 */
	public PlayerMob(String name, PlayerMob mob) {
		super(name, mob);
		initialScenePosition = mob.initialScenePosition;
		inPhase = mob.inPhase;
		timeFrozen = mob.timeFrozen;
		lastTileChangeTime = mob.lastTileChangeTime;
		moveDuringSwing = mob.moveDuringSwing;
		baseColor = mob.baseColor;
		directionMoving = mob.directionMoving;
		divingTicks = mob.divingTicks;
		maxDivingTicks = mob.maxDivingTicks;
		sprintTicks = mob.sprintTicks;
		maxSprintTicks = mob.maxSprintTicks;
		staminaOverspent = mob.staminaOverspent;
		pushThroughTimer = mob.pushThroughTimer;
		playerIndex = mob.playerIndex;
		playerData = mob.playerData;
		frozen = mob.frozen;
		spritesheetName = mob.spritesheetName;
		bleedingStart = mob.bleedingStart;
		glitchiness = mob.glitchiness;
		
		if (getState() == STATE_DASH ||
			getState() == STATE_DASH_WINDUP) {
			// Goes through the overridden setState, so leaving STATE_DASH also restores a plain
			// PhysicsComponent.
			setState(0);
			getActions().clear();
		}
	}
	
	public double getGlitchiness() {
		return glitchiness;
	}

	public void setGlitchiness(double glitchiness) {
		this.glitchiness = glitchiness;
	}

	private JSON getSpriteConfig() {
		if (spriteConfig != null) return spriteConfig;
		spriteConfig = Assets.getInstance().getLoader(JSONLoader.class).
				get("/sprites/player.json");
		return spriteConfig;
	}
	
	public SceneRequest getSceneRequest() {
		return sceneRequest;
	}
	
	/**
	 * sceneId must be non-null, because equals is called on it.
	 */
	public boolean hasSceneRequest(String sceneId) {
		return sceneRequest != null &&
				sceneId.equals(sceneRequest.targetSceneId);
	}
	
	/** Direction the player was moving when the scene request was made */
	public Direction getSceneRequestDirection() {
		return sceneRequestDirection;
	}
	
	/**
	 * Captures directionMoving at the moment of the request, so later changes of movement do not
	 * alter getSceneRequestDirection.
	 */
	public void setSceneRequest(SceneRequest sceneRequest) {
		this.sceneRequest = sceneRequest;
		sceneRequestDirection = directionMoving;
	}
	
	@Override
	public boolean isBlocking() {
		return !isGrounded();
	}
	
	@Override
	public boolean isPushThrough() {
		return !isGrounded();
	}
	
	@Override
	protected void setInitialHealth() {
		// No initial health
	}
	
	public boolean isDead() {
		return getState() == STATE_DEAD;
	}
	
	@Override
	public boolean takingDamage() {
		return super.takingDamage() && !isDead();
	}
	
	@Override
	public void setState(int state) {
		// Any move out of STATE_DASH resets physics, including a move to STATE_DASH_WINDUP.
		if (getState() == STATE_DASH && state != STATE_DASH) {
			// Restore normal physics when leaving the dash state
			setPhysics(new PhysicsComponent());
		}
		super.setState(state);
		// Skipped while playerData is null; otherwise every state change rewrites this player's
		// dead flag, setting it only for STATE_DEAD.
		if (playerData != null)
			playerData.setDead(playerIndex, state == STATE_DEAD);
	}
	
	public int getPlayerIndex() {
		return playerIndex;
	}
	
	public int getPushThroughTimer() {
		return pushThroughTimer;
	}

	public void setPushThroughTimer(int pushThroughTimer) {
		this.pushThroughTimer = pushThroughTimer;
	}

	public double getDivingAir() {
		// Ratio of ticks remaining; with the default maximum of 72, divingTicks 18 gives 1 - 18/72
		// = 0.75. Not clamped, so ticks beyond the maximum give a negative value.
		return 1.0 - (double)divingTicks / maxDivingTicks;
	}
	
	public void setDivingAir(double air) {
		// Inverse of getDivingAir, truncated: air 0.5 with maximum 72 gives 36 ticks.
		divingTicks = (int)((1.0 - air) * maxDivingTicks);
	}
	
	/**
	 * Lowers divingTicks by one per call down to 0 when holding is true, and otherwise raises it
	 * by one with no upper bound.
	 */
	public void controlBreathing(boolean holding) {
		if (holding)
			divingTicks = Math.max(0, divingTicks-1);
		else
			divingTicks++;
	}
	
	public double getStamina() {
		// Clamped at 0: with maximum 72, sprintTicks 80 would give a negative ratio, so stamina
		// reads 0.
		return Math.max(0, 1.0 - (double)sprintTicks / maxSprintTicks);
	}
	
	public void setStamina(double stamina) {
		sprintTicks = (int)((1.0 - stamina) * maxSprintTicks);
	}
	
	public boolean isStaminaOverspent() {
		return staminaOverspent;
	}
	
	/**
	 * Overspent turns on only once sprintTicks passes the maximum (73 with the default) and turns
	 * off only when it falls back to 0. A player who runs dry must fully recover before the flag
	 * clears, and changed() fires only on those two transitions.
	 */
	public void controlStamina(boolean sprinting) {
		if (sprinting) {
			sprintTicks++;
			if (sprintTicks > maxSprintTicks && !staminaOverspent) {
				staminaOverspent = true;
				changed();
			}
		} else {
			sprintTicks = Math.max(0, sprintTicks-1);
			if (sprintTicks <= 0 && staminaOverspent) {
				staminaOverspent = false;
				changed();
			}
		}
	}
	
	@Override
	protected boolean hasJumpAnimation() {
		return true;
	}
	
	/**
	 * Created on demand because the field is transient and is null after deserialization.
	 */
	public PlayerActionSlots getActionSlots() {
		if (actionSlots == null) {
			actionSlots = new PlayerActionSlots();
		}
		return actionSlots;
	}
	
	@Override
	public double getMaxHearts() {
		// Falls back to 3 hearts when no PlayerData is attached.
		if (playerData == null) return 3;
		return playerData.getHeartContainers();
	}
	
	@Override
	public double getHearts() {
		return playerData.getHearts(playerIndex);
	}
	
	@Override
	public void setHearts(double hearts) {
		// The flashing state is sampled before and after the write, so bleedingStart is set only
		// on the transition into flashing red, not on every further hit.
		boolean flashingRed = isFlashingRed();
		playerData.setHearts(playerIndex, hearts);
		if (!flashingRed && isFlashingRed()) {
			bleedingStart = getTime();
		}
	}
	
	/**
	 * Zero whenever the player is not flashing red; otherwise the time elapsed since the
	 * transition recorded in setHearts.
	 */
	public long getBleedingDuration() {
		if (!isFlashingRed()) return 0;
		return getTime()-bleedingStart;
	}
	
	public boolean isInPhase() {
		return inPhase;
	}
	
	public void setInPhase(boolean inPhase) {
		this.inPhase = inPhase;
		changed();
	}
	
	public Vec2D getInitialScenePosition() {
		return initialScenePosition;
	}
	
	public void setInitialScenePosition(Vec2D initialScenePosition) {
		this.initialScenePosition = initialScenePosition;
		changed();
	}
	
	public void resetPosition() {
		setPosition(initialScenePosition);
	}
	
	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic logic) {
		return factory.makePlayer(logic);
	}
	
	/**
	 * Chooses the spritesheet row in priority order. The lifting, presenting, -5 and death/faint
	 * states come first. Then comes the first action whose config has playerSpriteRow, then the
	 * remaining states. After that it checks a right-hand holdToUse action (6), a push action
	 * (12), and being airborne (2), and falls back to 0.
	 */
	private int spriteRow() {
		switch (getState()) {
		case -5: return 4;
		case STATE_PRESENTING: return 3;
		case STATE_LIFTING: return 5;
		case STATE_DEAD:
		case STATE_FAINTED:
		case STATE_FAINTING:
			return 7;
		default:
			break;
		}
		
		for (Action a : getActions()) {
			if (a.config().has("playerSpriteRow"))
				return a.config().getInt("playerSpriteRow");
		}
		
		switch (getState()) {
		case STATE_BOW: return 8;
		case STATE_SWING_TOOL: return 1;
		case STATE_LASSO: return 1;
		case STATE_PETTING: return 1;
		case STATE_DASH: return 6;
		case STATE_DASH_WINDUP: return 6;
		default:
			for (Action a : getActions()) {
				if (a.config().getBoolean("holdToUse", false) &&
					a.getHand() == Action.Hand.RIGHT)
					return 6;
			}
			if (getActions().has("push")) {
				return 12;
			}
			if (!isGrounded()) {
				return 2;
			}
			return 0;
		}
	}
	
	public Pindxed getBaseColor() {
		return baseColor;
	}
	
	public void setBaseColor(Pindxed baseColor) {
		this.baseColor = baseColor;
	}

	/**
	 * Out of phase, a fixed colour is used. Otherwise, each persistent effect with a colour
	 * replaces the previous one, so the last such effect in iteration order wins over the base
	 * colour.
	 */
	public IPindxed getColor() {
		if (!inPhase)
			return new Pindxed(0, 273, 546, 1365);
		Pindxed color = getBaseColor();
		for (ActiveEffect ae: getEffects().persistentEffects()) {
			if (ae.getColor() != null)
				color = ae.getColor();
		}
		return color;
	}
	
	/**
	 * Builds the tweak chain: colourise, then transparency when out of phase and inversion when
	 * time is frozen. Last comes animation slowness, taken from the first action whose config sets
	 * playerSpriteSlowness, or from a per-state default.
	 */
	private ISpriteTweak spriteTweakBase() {
		ISpriteTweak tweak = SpriteTweaks.colorize(getColor());
		if (!inPhase)
			tweak = tweak.add(SpriteTweaks.transparent());
		if (timeFrozen)
			tweak = tweak.add(SpriteTweaks.invert());
		
		Integer slowness = null;
		for (Action a: getActions()) {
			if (a.config().has("playerSpriteSlowness")) {
				slowness = a.config().getInt("playerSpriteSlowness");
				break;
			}
		}
		if (slowness == null) {
			if (getState() == STATE_FAINTED) {
				// Freeze knock-off anim at end frame
				slowness = 0;
			} else if (getState() == STATE_DEAD) {
				// Show death anim in slow-ish motion
				slowness = 3;
			} else if (getState() == STATE_SWING_TOOL) {
				// Always animate sword swing
				slowness = 0;
			} else if (getState() == STATE_PETTING) {
				slowness = 4;
			} else {
				slowness = 3;
			}
		}
		tweak = tweak.add(SpriteTweaks.animationSlowness(slowness));
		return tweak;
	}
	
	protected ITweakable.AnimKind getAnimKind() {
		// An action's playerAnimKind overrides the state-based choice; the first action that has
		// one wins.
		for (Action a: getActions()) {
			if (a.config().has("playerAnimKind"))
				return a.config().get(JSONUtil.cEnum(ITweakable.AnimKind.class),
						"playerAnimKind");
		}
		if (getState() == STATE_FAINTED) {
			return ITweakable.AnimKind.END;
		} else if (getState() == STATE_DEAD ||
				   getState() == STATE_FAINTING) {
			return ITweakable.AnimKind.FORWARDS;
		} else if (getState() == STATE_SWING_TOOL ||
				   getState() == STATE_LASSO || 
				   getState() == STATE_DASH_WINDUP ||
				   getState() == STATE_DASH) {
			// Always play sword swing anim
			return ITweakable.AnimKind.FORWARDS;
		} else {
			// Loops while airborne or animated; otherwise no animation.
			if (!isGrounded())
				return ITweakable.AnimKind.LOOP;
			else if (isAnimated())
				return ITweakable.AnimKind.LOOP;
			else
				return ITweakable.AnimKind.NONE;
		}
	}
	
	/** Returns 2D position which item being lifted should be drawn relative to */
	@Override
	public Vec2D getHoldingOffset() {
		// While lifting, the offset comes from the sprite config under config.holdPositions, keyed
		// by the lower-cased facing direction name; other states use the inherited offset.
		if (getState() != STATE_LIFTING) return super.getHoldingOffset();
		return getSpriteConfig().get("config").get("holdPositions").
				get(getDirectionFacing().name().toLowerCase()).
				as(JSONUtil.cVec2D);
	}
	
	protected String getSpritesheetName(ISpriteFactory factory) {
		return getSpritesheetName();
	}
	
	public void setSpritesheetName(String spritesheetName) {
		this.spritesheetName = spritesheetName;
	}
	
	public String getSpritesheetName() {
		// Player index 1 takes precedence over any name set through setSpritesheetName.
		if (playerIndex == 1)
			return "shadowplayer";
		if (spritesheetName != null)
			return spritesheetName;
		return "player";
	}

	@Override
	protected ISpriteTweak tweakForPersistentEffect(ActiveEffect ae) {
		return SpriteTweaks.colorize(ae.getColor());
	}

	@Override
	public ISprite createSprite(ISpriteFactory factory) {
		// Returning null here hides the player completely, including the meters added later in
		// modifyFinalSprite.
		if (getState() == STATE_HIDDEN) return null;
		if (sceneRequest != null && sceneRequest.hidePlayer) return null;
		return super.createSprite(factory);
	}
	
	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		ISprite sprite = 
			factory.makeSprite(getSpritesheetName(factory),
								spriteRow(), 
								SpriteTweaks.animationKind(getAnimKind()).addTo(spriteTweakBase()));
		
		// Facing north, the arrow is added before the player sprite; in other directions it is
		// added after. It is offset half a tile toward the facing direction, plus 0.25 downward
		// when facing east or west.
		if (getActions().has("swing_fire")) {
			// Sprite of player holding bow or staff
			Direction direction = getDirectionFacing();
			ISpriteListMaker list = factory.makeSpriteList();
			if (direction != Direction.N)
				list.addSprite(sprite);
			double disp = 0;
			if (direction == Direction.E || direction == Direction.W)
				disp = 0.25;
			
			list.addSprite(factory.makeSprite("arrow", 3, 
					SpriteTweaks.animationSlowness(0).add(
					SpriteTweaks.moveBy(direction.x/2.0, direction.y/2.0+disp))));
				
			if (direction == Direction.N)
				list.addSprite(sprite);
			sprite = list.make();
		}
		
		if (getActions().has("dash_windup")) {
			getDirectionFacing();
			ISpriteListMaker list = factory.makeSpriteList();
			list.addSprite(sprite);
			list.addSprite(factory.makeSprite("arrow", 3,
					SpriteTweaks.animationSlowness(0)));
			sprite = list.make();
		}
		
		// Facing a direction with a vertical component, the player is added before the bicycle;
		// facing sideways or with no direction, after it. The player sprite is raised by half a
		// tile in both cases.
		if (getState() == STATE_BICYCLING) {
			ISpriteListMaker list = factory.makeSpriteList();
			if (getDirectionFacing().y != 0)
				list.addSprite(sprite);
			list.addSprite(factory.makeSprite("bicycle", 0, null, 
					Direction.O));
			sprite.addTweak(SpriteTweaks.moveBy(0, -0.5));
			if (getDirectionFacing().y == 0)
				list.addSprite(sprite);
			sprite = list.make();
		}
		
		return sprite;
	}
	
	@Override
	protected ISprite modifyFinalSprite(ISpriteFactory factory, ISprite sprite) {
		// States -1 and STATE_DEAD get no meters.
		if (getState() == -1 ||
			getState() == STATE_DEAD) {
			return sprite;
		}
		
		ISpriteListMaker list = factory.makeSpriteList();
		
		// Both meters are given callbacks rather than values, so they read getDivingAir and
		// getStamina whenever the meter evaluates them. They are 0.75 wide, start 0.375 left of
		// centre, and sit one sixteenth of a tile apart vertically.
		ISprite air = factory.makeMeter(-0.375, -0.5, new Vec2D(0.75, 0),
				new UnaryFunction<Double, Void>() {
					@Override
					public Double run(Void arg0) {
						return getDivingAir();
					}
		});
		air.addTweak(SpriteTweaks.colorize(0, 85, 85, 85));
		
		ISprite stamina = factory.makeMeter(-0.375, -0.4375, new Vec2D(0.75, 0),
				new UnaryFunction<Double, Void>() {
					@Override
					public Double run(Void arg0) {
						return getStamina();
					}
		});
		// Overspent stamina uses a different colour, so the meter shows that the player must
		// recover before sprinting again.
		if (isStaminaOverspent())
			stamina.addTweak(SpriteTweaks.colorize(0, 48, 48, 48));
		else
			stamina.addTweak(SpriteTweaks.colorize(0, 80, 80, 80));
		
		// The base sprite may be null, in which case only the two meters are listed.
		if (sprite != null) list.addSprite(sprite);
		list.addSprite(air);
		list.addSprite(stamina);
		return list.make();
	}
	
	@Override
	public boolean isVisible() {
		return inPhase;
	}

	public boolean isTimeFrozen() {
		return timeFrozen;
	}

	public void setTimeFrozen(boolean timeFrozen) {
		this.timeFrozen = timeFrozen;
		changed();
	}
	
	@Override
	public double flashRedHeartCount() {
		return playerData.bleedingHeartContainers();
	}
	
	@Override
	public boolean isFlashingRed() {
		// Red flashing applies when hearts are at or below the bleeding threshold from PlayerData,
		// except in states -1 and STATE_DEAD. forceFlashRed turns it on regardless.
		return (getHearts() <= flashRedHeartCount() &&
				getState() != -1 &&
				getState() != STATE_DEAD) || forceFlashRed;
	}
	
	@Override
	public void setPosition(Vec2D p) {
		Vec2D cur = getPosition();
		// Compares truncated coordinates, so moving from x 3.9 to 4.1 counts as a tile change
		// while 3.1 to 3.9 does not; getTimeOnTile measures from the last such change.
		if ((int)cur.x != (int)p.x || (int)cur.y != (int)p.y)
			lastTileChangeTime = getTime();
		
		super.setPosition(p);
	}
	
	public long getTimeOnTile() {
		return getTime()-lastTileChangeTime;
	}
	
	@Override
	public int getDamageEffectPeriod() {
		return 1000;
	}

	@Override
	public boolean isOnFire() {
		// A last fire time of 0 means no fire yet; otherwise the player counts as burning for 2000
		// time units after it.
		if (getLastFireTime() == 0) return false;
		return getTime()-getLastFireTime() < 2000;
	}
	
	public boolean isMoveDuringSwing() {
		return moveDuringSwing;
	}
	
	public void setMoveDuringSwing(boolean moveDuringSwing) {
		this.moveDuringSwing = moveDuringSwing;
		changed();
	}
	
	public Direction getDirectionMoving() {
		return directionMoving;
	}
	
	public void setDirectionMoving(Direction directionMoving) {
		this.directionMoving = directionMoving;
		changed();
	}	
}
