/*
 * Models a projectile mob whose Kind sets its speed, the single touch action it carries and how it
 * is drawn. The constructor scales the kind's speed by the overrides' "speedMultiplier", reads
 * "penetrating", attaches the touch action and, except for potions, takes its bounds from that
 * action's shape. Drawing uses the potion's or the coin item's sprite when those apply, otherwise
 * a row of the "arrow" sheet picked from kind, penetration and whether the state is -1. Logic
 * comes from the factory's arrow maker.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.json.JSON;

public class ArrowMob extends Mob {
	private static final long serialVersionUID = 1L;
	
	public static enum Kind {
		/**
		 * Kinds without an argument get speed 6/16; SILVER uses 10/16 and FLAME 2/16.
		 */
		NORMAL, SILVER(10.0/16), MISSILE, FLAME(2.0/16), POTION, COIN, BOOK, SNOWBALL;
		
		public final double speed;
		
		private Kind() {  this.speed = 6.0/16; }
		private Kind(double speed) { this.speed = speed; }
	}
	
	public static final IPindxed
		COLOR_FIRE = new Pindxed(1296, 1360);
	
	private Kind kind;
	private TunicPotion potion;
	private String creatorId;
	private boolean penetrating;
	private Vec2D startPos;
	
	public ArrowMob(String id, Direction direction, Kind kind, JSON overrides) {
		super(id);
		setDirectionFacing(direction);
		double speed = kind.speed;
		if (overrides != null) {
			speed *= overrides.getDouble("speedMultiplier", 1.0);
		}
		setBaseSpeed(speed);
		// Without overrides an arrow does not penetrate.
		this.penetrating = overrides != null ? overrides.getBoolean("penetrating", false) : false;
		this.kind = kind;
		Action arrowTouch = null;
		switch (kind) {
			case NORMAL:
				arrowTouch = new Action("arrow_touch", overrides, direction);
				break;
			case SILVER:
				arrowTouch = new Action("silver_arrow_touch", overrides, direction);
				break;
			case MISSILE:
			case POTION:
				// MISSILE and POTION use arrow_touch starting from an object setting damage 0,
				// merged with the overrides.
				arrowTouch = new Action("arrow_touch", JSON.object("damage", 0.0).merge(overrides),
						direction);
				break;
			case FLAME:
				arrowTouch = new Action("fire", overrides, direction);
				break;
			case COIN:
				arrowTouch = new Action("coin", overrides, direction);
				break;
			case BOOK:
				arrowTouch = new Action("projectile_book_touch", overrides, direction);
				break;
			case SNOWBALL:
				// A snowball gets a fixed half-unit square centred on its origin and no direction
				// argument, so the action's direction comes from its config.
				arrowTouch = new Action("arrow_touch", overrides, new Rect2D(-0.25, -0.25, 0.5, 0.5));
				break;
		}
		if (arrowTouch != null)
			addAction(arrowTouch);
		// Potion arrows keep the bounds they had before.
		if (kind != Kind.POTION)
			setBounds(arrowTouch.getShape(this));
	}
	
	public ArrowMob(String id, Direction direction, Kind kind) {
		this(id, direction, kind, null);
	}
	
	/**
	 * Fields are copied only when the source is an ArrowMob; otherwise kind, potion and the rest
	 * stay null.
	 */
	public ArrowMob(String id, Mob m) {
		super(id, m);
		if (m instanceof ArrowMob) {
			ArrowMob a = (ArrowMob) m;
			this.kind = a.kind;
			this.potion = a.potion;
			this.creatorId = a.creatorId;
			this.penetrating = a.penetrating;
			this.startPos = a.startPos;
		}
	}

	public Vec2D getStartPos() {
		return startPos;
	}

	public void setStartPos(Vec2D startPos) {
		this.startPos = startPos;
		changed();
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
		changed();
	}

	public TunicPotion getPotion() {
		return potion;
	}

	public void setPotion(TunicPotion potion) {
		this.potion = potion;
		changed();
	}
	
	public boolean isPenetrating() {
		return penetrating;
	}
	
	public void setPenetrating(boolean penetrating) {
		this.penetrating = penetrating;
		changed();
	}
	
	/**
	 * Rows follow kind first: BOOK 10 or 11 and SNOWBALL 12 or 13 in state -1, FLAME 9 or 3 in
	 * state -1; for other kinds state -1 gives 6 for SILVER and 1 otherwise, MISSILE gives 2,
	 * SILVER gives 8 penetrating or 5, and the remaining kinds give 7 penetrating or 0.
	 */
	private int spriteRow() {
		if (kind == Kind.BOOK) {
			if (getState() == -1) return 11;
			return 10;
		}
		if (kind == Kind.SNOWBALL) {
			if (getState() == -1) return 13;
			return 12;
		}
		if (kind == Kind.FLAME) {
			if (getState() != -1) return 9;
			else return 3;
		}
		if (getState() == -1) {
			if (kind == Kind.SILVER) return 6;
			return 1;
		}
		if (kind == Kind.MISSILE)
			return 2;
		if (kind == Kind.SILVER) {
			if (penetrating) {
				return 8;
			} else {
				return 5;
			}
		} else {
			if (penetrating) {
				return 7;
			} else {
				return 0;
			}
		}
	}
	
	public IPindxed getColors() {
		switch (kind) {
			// POTION kind needs a potion set before colours are asked for.
			case POTION: return potion.getDescription().color.pindx;
			case COIN: return ItemRegistry.generate("COIN").getColors();
			default: return new Pindxed();
		}
	}
	
	public ITweakable.AnimKind getAnimKind() {
		// FLAME always loops; other kinds loop except in state -1, where the animation plays
		// forwards.
		if (kind == Kind.FLAME || getState() != -1) {
			return ITweakable.AnimKind.LOOP;
		}
		return ITweakable.AnimKind.FORWARDS;
	}
	
	public int getAnimSlowness() {
		// A book in state -1 animates at slowness 2, everything else at 1.
		if (kind == Kind.BOOK && getState() == -1) {
			return 2;
		}
		return 1;
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		// A set potion takes precedence over the kind when choosing the sprite.
		if (potion != null) {
			ISprite sprite = potion.createPotionSpriter().createSprite(factory);
			sprite.addTweak(SpriteTweaks.moveTo(-0.25, -0.5));
			return sprite;
		} else if (kind == Kind.COIN) {
			ISprite sprite = ItemRegistry.generate("COIN").createSprite(factory);
			sprite.setX(-0.25);
			sprite.setY(-0.25);
			return sprite;
		} else {
			return (factory.makeSprite("arrow", spriteRow(),
						SpriteTweaks.colorize(getColors())
						.add(SpriteTweaks.animationSlowness(getAnimSlowness()))
						.add(SpriteTweaks.animationKind(getAnimKind())),
						getDirectionFacing()));
		}
	}

	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
		return factory.makeArrow(inner);
	}

	@Override
	protected ISprite addDyingParticleSprite(ISpriteFactory factory, ISprite s) {
		return s;
	}

	@Override
	public boolean hasSoul() {
		return false;
	}

	@Override
	public boolean takingDamage() {
		return false;
	}

	public Kind getKind() {
		return kind;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

}
