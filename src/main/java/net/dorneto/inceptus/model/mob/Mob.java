/*
 * Base class for the game's creatures. It holds position, height above ground (z), health, a
 * numbered state with the time it was entered, alignment, many behaviour flags, script hooks,
 * actions and active effects. Setters report edits through changed(), which also drops the cached
 * sprite, or through nonvisualChange(), which keeps it. getSprite() caches the result of
 * createSprite() until the sprite's expiration time. createSprite() starts from a state-specific
 * or subclass sprite and layers action sprites, effect tweaks, the held object, particles and a
 * floating icon on top. Subclasses supply the logic object and the base sprite.
 */
package net.dorneto.inceptus.model.mob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ILiftable;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.logic.mob.effect.SpeedEffect;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.model.mob.effect.ActiveEffects;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.inceptus.view.Spriter;

public abstract class Mob extends GameObject implements ISpriter,
        ILiftable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Window, in getTime() units, after the last damage during which takingDamage() is true and
     * the sprite flashes damage.
     */
    public static final int DEFAULT_DAMAGE_EFFECT_PERIOD = 500;
    /**
     * isOnFire() stays true for this many getTime() units after setOnFire(true).
     */
    public static final int DURATION_FIRE = 1000;

    /**
     * isGrounded() treats z and zVelocity at or below this value as resting, so z = 0.005 counts
     * as grounded.
     */
    public static final double Z_MIN = 0.01;

    public enum Alignment {
        NEUTRAL, GOOD, EVIL;

        public boolean opposes(Alignment other) {
            // Only GOOD and EVIL oppose each other; NEUTRAL opposes nothing, and no alignment
            // opposes itself.
            return this == GOOD && other == EVIL || this == EVIL
                    && other == GOOD;
        }

        /**
         * GOOD and EVIL swap; NEUTRAL maps to itself.
         */
        public Alignment opposite() {
            switch (this) {
            case GOOD:
                return EVIL;
            case EVIL:
                return GOOD;
            default:
                return NEUTRAL;
            }
        }
    }

    /**
     * Replaced, never mutated, by setPosition(); move() and moveDelta() always build a new Vec2D.
     */
    private Vec2D position;
    /**
     * Height above the ground; isGrounded() compares it with Z_MIN.
     */
    private double z;
    private double zVelocity;
    private double jumpVelocity;
    private int jumpsAllowed;
    private Collidable2D bounds;
    /**
     * May be null, in which case getDamageBounds() falls back to bounds.
     */
    private Collidable2D damageBounds;
    private double speed;
    private boolean animated;
    private Direction directionFacing;
    private int state;
    /**
     * getTime() value when the current state was entered; 0 makes setState() record a time even
     * when the state number is unchanged.
     */
    private long stateTime;
    private Alignment alignment;
    private boolean shadow;
    private boolean renderExclusively;
    private boolean glitched;
    private boolean onlyInGlitch;
    private boolean walkThroughGlitch;
    private boolean affectedByGravity = true;
    private int randomChoices;
    /**
     * Not clamped by setHearts(); heal() caps it at getMaxHearts() and takeDamage() floors it at
     * 0.
     */
    private double hearts;
    private Actions actions;
    /**
     * 0 means never damaged; timeSinceLastDamage() relies on this.
     */
    private long lastDamageTime;
    /**
     * 0 means not on fire; setOnFire(false) writes 0.
     */
    private long lastFireTime;
    private ILiftable holding;
    private GameItem customDrop;
    /**
     * Stored as a byte, so setCharge() keeps only the low 8 bits, e.g. 200 reads back as -56.
     */
    private byte charge;
    /**
     * Set by setPosition(), setZ() and setZVelocity(); the constructors clear it, and hasMoved()
     * reports it.
     */
    private transient boolean moved;
    private Spriter floatingIcon;
    private PhysicsComponent physics;
    private String music;
    private boolean pushThrough;
    /**
     * Null until getTags() or setTags() creates a list; the first constructor never sets it.
     */
    private ArrayList<String> tags;
    private boolean knockbackable;
    private boolean blocking;
    private boolean liftable;
    private boolean lifted;
    private boolean tall;
    private boolean destroyableThrown;

    /**
     * When true, isFlashingRed() is true whatever the health.
     */
    protected boolean forceFlashRed;
    private boolean destroyedThrown;

    /**
     * Read inverted by countsTowardsEvilCount().
     */
    private transient boolean dontCountForLocks;

    /**
     * Created lazily by getEffects(), so code inside this class reads it through that getter.
     */
    private ActiveEffects effects;

    private ScriptHook onInteract;
    private ScriptHook onSceneLoad;
    private ScriptHook onFirstMove;
    private ScriptHook onDeath;

    /**
     * Sets defaults for a new mob: position (3, 3), facing south, neutral alignment and full
     * health. setInitialHealth() runs last and calls getMaxHearts(), which dispatches to a
     * subclass override before the subclass constructor body has run, so that override should not
     * depend on subclass fields.
     */
    public Mob(String name) {
        super(name);

        position = new Vec2D(3, 3);
        zVelocity = 0;
        z = 0;
        jumpVelocity = 0.2;
        bounds = new Rect2D(-0.3125, -0.1875, 0.625, 0.625);
        speed = 0.125;
        directionFacing = Direction.S;
        animated = true;
        alignment = Alignment.NEUTRAL;
        shadow = true;
        randomChoices = 0;
        actions = new Actions();
        // Actions must know their owning mob; updateChildParents() reapplies this link.
        actions.setParent(this);
        lastDamageTime = 0;
        holding = null;
        customDrop = null;
        charge = 0;
        // state is already 0, but stateTime is 0, so setState() still records the current time as
        // the start of STATE_NORMAL.
        setState(STATE_NORMAL);
        moved = false;
        physics = new PhysicsComponent();
        knockbackable = true;
        blocking = false;
        pushThrough = false;
        liftable = false;
        lifted = false;
        tall = false;
        affectedByGravity = true;
        setInitialHealth();
    }

    /**
     * Fills hearts to the current maximum; with the default getMaxHearts() that is 2.0.
     */
    protected void setInitialHealth() {
        hearts = getMaxHearts();
    }

    /**
     * Construct a copy of a Mob.
     * 
     * @param template
     *            the mob being copied
     */
    protected Mob(String name, Mob template) {
        super(name);
        // Position, bounds, damage bounds, physics, holding, custom drop and floating icon refer
        // to the template's objects. Actions, script hooks, effects and tags get new containers
        // bound to this mob.
        position = template.position;
        z = template.z;
        zVelocity = template.zVelocity;
        jumpVelocity = template.jumpVelocity;
        jumpsAllowed = template.jumpsAllowed;
        floatingIcon = template.floatingIcon;
        music = template.music;
        bounds = template.bounds;
        damageBounds = template.damageBounds;
        speed = template.speed;
        animated = template.animated;
        directionFacing = template.directionFacing;
        state = template.state;
        stateTime = template.stateTime;
        alignment = template.alignment;
        shadow = template.shadow;
        renderExclusively = template.renderExclusively;
        glitched = template.glitched;
        onlyInGlitch = template.onlyInGlitch;
        walkThroughGlitch = template.walkThroughGlitch;
        randomChoices = template.randomChoices;
        // Health is copied as is, not refilled to the maximum.
        hearts = template.hearts;
        actions = new Actions(template.actions);
        actions.setParent(this);
        lastDamageTime = template.lastDamageTime;
        holding = template.holding;
        customDrop = template.customDrop;
        lastFireTime = template.lastFireTime;
        charge = template.charge;
        onInteract = copyScript(template.onInteract);
        onSceneLoad = copyScript(template.onSceneLoad);
        onFirstMove = copyScript(template.onFirstMove);
        onDeath = copyScript(template.onDeath);
        // A copy starts as unmoved even if the template had moved.
        moved = false;
        // If the template never created effects, the copy leaves the field null and getEffects()
        // creates an empty set on demand.
        if (template.effects != null)
            effects = new ActiveEffects(this, template.effects);
        dontCountForLocks = template.dontCountForLocks;
        physics = template.physics;
        // getTags() creates an empty list on the template if it had none, so this copy never sees
        // null.
        tags = new ArrayList<String>(template.getTags());
        // Goes through the setter, so changed() fires only when the template's value is true.
        setForceFlashRed(template.forceFlashRed);
        knockbackable = template.knockbackable;
        blocking = template.blocking;
        pushThrough = template.pushThrough;
        liftable = template.liftable;
        lifted = template.lifted;
        destroyableThrown = template.destroyableThrown;
        destroyedThrown = template.destroyedThrown;
        tall = template.tall;
        affectedByGravity = template.affectedByGravity;
    }

    public void setTall(boolean tall) {
        this.tall = tall;
        changed();
    }

    public boolean isTall() {
        return tall;
    }

    public boolean isAffectedByGravity() {
        return affectedByGravity;
    }

    public void setAffectedByGravity(boolean affectedByGravity) {
        // Notifies only on a real change.
        if (this.affectedByGravity != affectedByGravity) {
            this.affectedByGravity = affectedByGravity;
            changed();
        }
    }

    public boolean isDestroyableThrown() {
        return destroyableThrown;
    }

    public void setDestroyableThrown(boolean destroyableThrown) {
        // Plain flag with no change notification, like the other simple setters below.
        this.destroyableThrown = destroyableThrown;
    }

    public boolean isDestroyedThrown() {
        return destroyedThrown;
    }

    public void setDestroyedThrown(boolean destroyedThrown) {
        this.destroyedThrown = destroyedThrown;
    }

    public boolean isLiftable() {
        return liftable;
    }

    public void setLiftable(boolean liftable) {
        this.liftable = liftable;
    }

    public boolean isLifted() {
        return lifted;
    }

    public void setLifted(boolean lifted) {
        this.lifted = lifted;
    }

    public boolean isPushThrough() {
        return pushThrough;
    }

    public void setPushThrough(boolean pushThrough) {
        this.pushThrough = pushThrough;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isKnockbackable() {
        return knockbackable;
    }

    public void setKnockbackable(boolean knockbackable) {
        this.knockbackable = knockbackable;
    }

    /**
     * Returns the live list; editing it directly does not call changed().
     */
    public List<String> getTags() {
        if (tags == null)
            tags = new ArrayList<String>();
        return tags;
    }

    public void setTags(List<String> tags) {
        // Copies the argument, so later edits to the caller's list do not reach this mob.
        this.tags = new ArrayList<String>(tags);
        changed();
    }

    public void setTags(String... tags) {
        // Arrays.asList gives a fixed-size view, but the overload above copies it into a resizable
        // list.
        setTags(Arrays.asList(tags));
    }

    public PhysicsComponent getPhysics() {
        return physics;
    }

    public void setPhysics(PhysicsComponent physicsType) {
        // Objects.equals also handles a null on either side; a physics change keeps the cached
        // sprite.
        if (!Objects.equals(physics, physicsType)) {
            physics = physicsType;
            nonvisualChange();
        }
    }

    public int getJumpsAllowed() {
        return jumpsAllowed;
    }

    public void setJumpsAllowed(int jumpsAllowed) {
        // Also clears the cached sprite through changed(), although the value is not read by any
        // sprite code here.
        this.jumpsAllowed = jumpsAllowed;
        changed();
    }

    public Spriter getFloatingIcon() {
        return floatingIcon;
    }

    public void setFloatingIcon(Spriter floatingIcon) {
        this.floatingIcon = floatingIcon;
        changed();
    }

    public ScriptHook getOnFirstMove() {
        return onFirstMove;
    }

    public void setOnFirstMove(ScriptHook onFirstMove) {
        this.onFirstMove = onFirstMove;
        changed();
    }

    public ScriptHook getOnDeath() {
        return onDeath;
    }

    public void setOnDeath(ScriptHook onDeath) {
        this.onDeath = onDeath;
        changed();
    }

    public boolean isDontCountForLocks() {
        return dontCountForLocks;
    }

    public void setDontCountForLocks(boolean dontCountForLocks) {
        this.dontCountForLocks = dontCountForLocks;
        changed();
    }

    /**
     * Lazily creates the container so callers never get null.
     */
    public ActiveEffects getEffects() {
        if (effects == null)
            effects = new ActiveEffects(this);
        return effects;
    }

    /**
     * Default maximum health; subclasses may override, which also changes setInitialHealth() and
     * heal().
     */
    public double getMaxHearts() {
        return 2.0;
    }

    /**
     * Rebinds a copied hook to this mob; a null template hook stays null.
     */
    private ScriptHook copyScript(ScriptHook template) {
        if (template == null)
            return null;
        return new ScriptHook(this, template);
    }

    public void heal(double amt) {
        // Caps at the maximum, e.g. hearts 1.5 healed by 1 gives min(2.0, 2.5) = 2.0. A negative
        // amount lowers hearts with no floor at 0.
        setHearts(Math.min(getMaxHearts(), getHearts() + amt));
    }

    public int getDamageEffectPeriod() {
        return DEFAULT_DAMAGE_EFFECT_PERIOD;
    }

    /**
     * Falling and diving mobs get order -1 and every other state gets 0.
     */
    public int getRenderOrder() {
        if (getState() == STATE_FALLING
                || getState() == STATE_DIVING)
            return -1;
        else
            return 0;
    }

    public Vec2D getPosition() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    /**
     * Routes through move(), so it also sets moved and notifies listeners; setY() does the same.
     */
    public void setX(double x) {
        move(x, getY());
    }

    public double getY() {
        return position.y;
    }

    public void setY(double y) {
        move(getX(), y);
    }

    public Collidable2D getBounds() {
        return bounds;
    }

    public void setBounds(Collidable2D b) {
        bounds = b;
        changed();
    }

    public Collidable2D getDamageBounds() {
        // Uses the separate damage shape only when one has been set.
        return damageBounds == null ? getBounds() : damageBounds;
    }

    public void setDamageBounds(Collidable2D b) {
        damageBounds = b;
        changed();
    }

    public double getBaseSpeed() {
        return speed;
    }

    /**
     * Multiplies base speed by effect factors, e.g. 0.125 with a speed effect gives 0.1875, and
     * with both speed and slow gives 0.125 * 1.5 * 0.5 = 0.09375.
     */
    public double getSpeed() {
        double s = getBaseSpeed();
        if (getEffects().has(SpeedEffect.instance()))
            s *= 1.5;
        if (getEffects().has(SlowEffect.instance()))
            s *= 0.5;
        return s;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * Position does not affect the sprite itself, so the cache is kept; moved records that the mob
     * has moved.
     */
    public void setPosition(Vec2D p) {
        position = p;
        nonvisualChange();
        moved = true;
    }

    public boolean hasMoved() {
        return moved;
    }

    public void setBaseSpeed(double s) {
        // Skips notification when the speed is unchanged.
        if (speed != s) {
            speed = s;
            nonvisualChange();
        }
    }

    public void setAnimated(boolean animated) {
        if (this.animated != animated) {
            this.animated = animated;
            changed();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Setting the current state again does not restart its timer unless no time was ever recorded;
     * call resetStateDuration() to restart timing within the same state.
     */
    public void setState(int s) {
        if (s != state || stateTime == 0) {
            state = s;
            resetStateDuration();
        }
    }

    /**
     * Marks the current time as the state start and rebuilds the sprite, so getStateDuration()
     * counts from here.
     */
    public void resetStateDuration() {
        stateTime = getTime();
        changed();
    }

    /**
     * Restores the actions' link back to this mob.
     */
    @Override
    protected void updateChildParents() {
        actions.setParent(this);
    }

    /**
     * A change reported for any other object, such as a child, is turned into this mob's own
     * changed(), which also clears its cached sprite; a change reported for this mob itself goes
     * to GameObject's handling.
     */
    @Override
    protected void descendantChanged(GameObject o) {
        if (o != this)
            changed();
        else
            super.descendantChanged(o);
    }

    /**
     * Subclasses return their behaviour object; the factory and the passed logic object are
     * supplied by the caller.
     */
    public abstract IMobLogic getLogic(IMobLogicFactory factory,
            IMobLogic t);

    /**
     * Transient, so it is not serialized with the mob.
     */
    public transient IMobLogic logicCache;
    /**
     * Last sprite built by getSprite(); changed() and clearSpriteCache() set it to null.
     */
    public transient ISprite spriteCache;
    /**
     * Time after which getSprite() rebuilds even without a change; Long.MAX_VALUE means the sprite
     * never expires on its own.
     */
    private transient long spriteExpirationTime;

    /**
     * Rebuilds when there is no cached sprite or its time has passed. A sprite with no expiration
     * time is kept until changed(). If createSprite() returns null, the expiration is left as it
     * was and the next call tries again, because the cache is still null.
     */
    public ISprite getSprite(ISpriteFactory factory) {
        if (spriteCache == null || getTime() > spriteExpirationTime) {
            spriteCache = createSprite(factory);
            if (spriteCache != null) {
                if (spriteCache.getExpirationTime() == null)
                    spriteExpirationTime = Long.MAX_VALUE;
                else
                    spriteExpirationTime = spriteCache.getExpirationTime();
            }
        }
        return spriteCache;
    }

    public void clearSpriteCache() {
        spriteCache = null;
    }

    @Override
    public void changed() {
        clearSpriteCache();
        super.changed();
    }

    // Notifies of a change without invalidating the cached sprite
    public void nonvisualChange() {
        super.changed();
    }

    /**
     * Forward-playing row from the shared "mobcommon" sheet; the sinking and diving methods below
     * read the same sheet.
     */
    protected ISprite createFallingSprite(ISpriteFactory factory) {
        return factory.makeSprite("mobcommon", SPRITE_ROW_FALLING,
                SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
    }

    protected ISprite createSinkingSprite(ISpriteFactory factory) {
        return factory.makeSprite(
                "mobcommon",
                SPRITE_ROW_SINKING,
                SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS).add(
                        SpriteTweaks.animationSlowness(2)));
    }

    protected ISprite createDivingSprite(ISpriteFactory factory) {
        return factory.makeSprite("mobcommon", SPRITE_ROW_DIVING);
    }

    /**
     * Layers the death animation over the given sprite, which may be null; then only the death
     * animation is drawn.
     */
    protected ISprite addDyingParticleSprite(ISpriteFactory factory,
            ISprite sprite) {
        ISpriteListMaker lm = factory.makeSpriteList();
        if (sprite != null)
            lm.addSprite(sprite);
        ISprite s = factory.makeSprite("mobcommon", SPRITE_ROW_DEATH);
        s.setAnimationKind(ITweakable.AnimKind.FORWARDS);
        lm.addSprite(s);
        return lm.make();
    }

    /**
     * Same layering as the dying version, with the fire sprite on top.
     */
    protected ISprite addFireParticleSprite(ISpriteFactory factory,
            ISprite sprite) {
        ISpriteListMaker lm = factory.makeSpriteList();
        if (sprite != null)
            lm.addSprite(sprite);
        lm.addSprite(fireSprite(factory));
        return lm.make();
    }

    protected ISprite fireSprite(ISpriteFactory factory) {
        return factory.makeSprite(
                "mobcommon",
                SPRITE_ROW_FIRE,
                SpriteTweaks.colorize(1296, 1360).add(
                        SpriteTweaks.animationSlowness(1)));
    }

    /**
     * Requires a floating icon; createSprite() calls this only when one is set. The icon is added
     * after the sprite, over it in list order.
     */
    protected ISprite addFloatingIconSprite(ISpriteFactory factory,
            ISprite sprite) {
        ISpriteListMaker lm = factory.makeSpriteList();
        if (sprite != null)
            lm.addSprite(sprite);
        ISprite icon = getFloatingIcon().createSprite(factory);
        lm.addSprite(icon);
        return lm.make();
    }

    /**
     * Horizontal centre of the bounds' bounding box, with a vertical offset of -1. Default bounds
     * start at x = -0.3125 with width 0.625, giving x = -0.3125 + 0.3125 = 0.
     */
    public Vec2D getHoldingOffset() {
        Rect2D bbox = Rect2D.boundBox(getBounds());
        return new Vec2D(bbox.x + bbox.w / 2, -1);
    }

    /**
     * Recolours the mob with the effect's colour; createSprite() calls this only for effects that
     * have one.
     */
    protected ISpriteTweak tweakForPersistentEffect(ActiveEffect effect) {
        return SpriteTweaks.recolorize(effect.getColor());
    }
    
    /**
     * At the default of 0, low health never triggers the red flash, because isFlashingRed() also
     * needs hearts above 0.
     */
    protected double flashRedHeartCount() { return 0; }

    /**
     * True for a GOOD mob with a soul whose hearts are above 0 and at most flashRedHeartCount(),
     * or whenever forceFlashRed is set.
     */
    public boolean isFlashingRed() {
        return (hasSoul() &&
                getAlignment() == Alignment.GOOD &&
                getHearts() <= flashRedHeartCount() &&
                getHearts() > 0)
            || forceFlashRed;
    }

    /**
     * Notifies only on a real change, because the flag changes the sprite.
     */
    public void setForceFlashRed(boolean forceFlashRed) {
        if (this.forceFlashRed != forceFlashRed) {
            this.forceFlashRed = forceFlashRed;
            changed();
        }
    }

    @Override
    public ISprite createSprite(ISpriteFactory factory) {
        ISprite sprite;
        // The falling, sinking and diving states replace the subclass sprite with shared
        // animations.
        if (getState() == STATE_FALLING) {
            sprite = createFallingSprite(factory);
        } else if (getState() == STATE_SINKING) {
            sprite = createSinkingSprite(factory);
        } else if (getState() == STATE_DIVING) {
            sprite = createDivingSprite(factory);
        } else {
            sprite = createSpriteImpl(factory);
        }
        // With actions present, the base sprite gets order 0 and each action sprite gets its own
        // order for the current facing, so actions can land below or above the mob.
        if (getActions().size() > 0) {
            ISpriteListMaker lm = factory.makeSpriteList();
            List<Pair<Integer, ISprite>> sprites = new ArrayList<Pair<Integer, ISprite>>();
            if (sprite != null)
                sprites.add(new Pair<Integer, ISprite>(0, sprite));
            for (Action a : getActions()) {
                ISprite s = a.getSprite(factory);
                if (s != null)
                    sprites.add(new Pair<Integer, ISprite>(a
                            .getRenderOrder(getDirectionFacing()), s));
            }
            // Collections.sort is stable, so sprites with equal orders keep insertion order, and
            // the base sprite stays before order-0 actions.
            Collections.sort(sprites, new Comparator<Pair<Integer, ISprite>>() {
                @Override
                public int compare(Pair<Integer, ISprite> p1,
                        Pair<Integer, ISprite> p2) {
                    // Subtraction is fine for the small orders used here, e.g. -1 - 0 sorts the -1
                    // entry first.
                    return p1.first - p2.first;
                }
            });
            for (Pair<Integer, ISprite> p : sprites) {
                lm.addSprite(p.second);
            }
            sprite = lm.make();
        }
        if (sprite != null) {
            // Only persistent effects with a colour tint the sprite; each one adds its own tweak.
            for (ActiveEffect effect : getEffects().persistentEffects()) {
                if (effect.getColor() != null) {
                    sprite.addTweak(tweakForPersistentEffect(effect));
                }
            }
        }
        if (sprite != null && isFlashingRed()) {
            sprite.addTweak(SpriteTweaks.flashRed());
        }
        if (sprite != null && takingDamage()) {
            sprite.setFlashDamage(true);
        }
        // A held mob is drawn with createSpriteImpl(), so its own actions, effects and overlays
        // are left out. The held sprite is shifted by getHoldingOffset() and added before the
        // mob's sprite when facing north, after it otherwise.
        if (holding != null) {
            ISprite holdingSprite;
            if (holding instanceof Mob)
                holdingSprite = ((Mob)holding).createSpriteImpl(factory);
            else
                holdingSprite = holding.createSprite(factory);
            if (holdingSprite != null) {
                Vec2D offset = getHoldingOffset();
                holdingSprite.addTweak(SpriteTweaks.moveBy(
                        offset.x, offset.y));
                ISpriteListMaker lm = factory.makeSpriteList();
                if (getDirectionFacing() != Direction.N)
                    lm.addSprite(sprite);
                lm.addSprite(holdingSprite);
                if (getDirectionFacing() == Direction.N)
                    lm.addSprite(sprite);
                sprite = lm.make();
            }
        }
        // The death overlay needs an existing sprite; fire is added even when sprite is null.
        if (isDyingSprite() && sprite != null) {
            sprite = addDyingParticleSprite(factory, sprite);
        }
        if (isOnFire()) {
            sprite = addFireParticleSprite(factory, sprite);
        }
        if (sprite != null)
            sprite.setDirectionFacing(getDirectionFacing());
        if (sprite != null) {
            // Each active effect may return a replacement sprite, so effect order matters.
            for (ActiveEffect effect : getEffects()) {
                sprite = effect.modifySprite(this, sprite, factory);
            }
        }
        if (getFloatingIcon() != null) {
            sprite = addFloatingIconSprite(factory, sprite);
        }
        // Subclass hook applied last; by default it returns the sprite unchanged.
        return modifyFinalSprite(factory, sprite);
    }

    protected ISprite modifyFinalSprite(ISpriteFactory factory, ISprite sprite) {
        return sprite;
    }

    /**
     * Subclass base sprite for ordinary states; it may return null.
     */
    protected abstract ISprite createSpriteImpl(ISpriteFactory factory);

    public void move(double x, double y) {
        setPosition(new Vec2D(x, y));
    }

    /**
     * Offsets the current position, e.g. (3, 3) moved by (0.5, -1) gives (3.5, 2).
     */
    public void moveDelta(double dx, double dy) {
        setPosition(getPosition().add(dx, dy));
    }

    public Direction getDirectionFacing() {
        return directionFacing;
    }

    public void setDirectionFacing(Direction directionFacing) {
        if (this.directionFacing != directionFacing) {
            this.directionFacing = directionFacing;
            changed();
        }
    }

    public long getStateTime() {
        return stateTime;
    }

    public long getStateDuration() {
        // Elapsed time since stateTime, in getTime() units.
        return getTime() - stateTime;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        // No change notification, unlike most setters here.
        this.alignment = alignment;
    }

    public double getHearts() {
        return hearts;
    }

    public void setHearts(double hearts) {
        // Stores the value unclamped and rebuilds the sprite, since health can change the red
        // flash.
        this.hearts = hearts;
        changed();
    }

    /**
     * Zero or negative amounts are ignored. Health floors at 0, e.g. 1.0 hit by 1.5 gives 0, and
     * the damage time starts the flash window.
     */
    public void takeDamage(double amt) {
        if (amt > 0) {
            setHearts(Math.max(0, getHearts() - amt));
            lastDamageTime = getTime();
            changed();
        }
    }

    /**
     * Starts the damage flash without changing health.
     */
    public void setDamaged() {
        lastDamageTime = getTime();
        changed();
    }

    public Actions getActions() {
        return actions;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public boolean takingDamage() {
        // With the default period, true for 499 units after a hit and false from 500 on.
        return timeSinceLastDamage() < getDamageEffectPeriod();
    }

    public long timeSinceLastDamage() {
        // A never-damaged mob reports Integer.MAX_VALUE, which is far past any damage period, so
        // takingDamage() is false.
        if (lastDamageTime == 0)
            return Integer.MAX_VALUE;
        else
            return getTime() - lastDamageTime;
    }

    public boolean isGrounded() {
        // Needs both height and vertical speed at or below Z_MIN; a mob at z = 0 still moving
        // upward faster than Z_MIN is not grounded.
        return getZ() <= Z_MIN && getZVelocity() <= Z_MIN;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        if (this.z != z) {
            this.z = z;
            // Height only clears the cached sprite for subclasses that animate jumps; otherwise
            // the sprite is kept. setZVelocity() follows the same rule.
            if (!hasJumpAnimation())
                nonvisualChange();
            else
                changed();
            moved = true;
        }
    }

    public double getZVelocity() {
        return zVelocity;
    }

    public void setZVelocity(double zVelocity) {
        if (this.zVelocity != zVelocity) {
            this.zVelocity = zVelocity;
            if (!hasJumpAnimation())
                nonvisualChange();
            else
                changed();
            moved = true;
        }
    }

    /**
     * Subclasses return true when height or vertical speed changes their sprite.
     */
    protected boolean hasJumpAnimation() {
        return false;
    }

    public double getJumpVelocity() {
        return jumpVelocity;
    }

    public void setJumpVelocity(double jumpVelocity) {
        if (this.jumpVelocity != jumpVelocity) {
            this.jumpVelocity = jumpVelocity;
            changed();
        }
    }

    public boolean hasShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public boolean isRenderExclusively() {
        return renderExclusively;
    }

    public void setRenderExclusively(boolean exclusively) {
        renderExclusively = exclusively;
    }

    public boolean isGlitched() {
        return glitched;
    }

    public void setGlitched(boolean glitched) {
        this.glitched = glitched;
        changed();
    }

    public boolean isOnlyInGlitch() {
        return onlyInGlitch;
    }

    public void setOnlyInGlitch(boolean onlyInGlitch) {
        this.onlyInGlitch = onlyInGlitch;
        changed();
    }

    public boolean isWalkThroughGlitch() {
        return walkThroughGlitch;
    }

    public void setWalkThroughGlitch(boolean walkThroughGlitch) {
        this.walkThroughGlitch = walkThroughGlitch;
        nonvisualChange();
    }

    public int getRandomChoices() {
        return randomChoices;
    }

    public void setRandomChoices(int n) {
        // Notifies without redrawing; incRandomChoices() uses this to add one.
        randomChoices = n;
        nonvisualChange();
    }

    public void incRandomChoices() {
        setRandomChoices(getRandomChoices() + 1);
    }

    public ILiftable getHolding() {
        return holding;
    }

    public void setHolding(ILiftable holding) {
        // Rebuilds the sprite, because createSprite() draws the held object.
        this.holding = holding;
        changed();
    }

    public GameItem getCustomDrop() {
        return customDrop;
    }

    public void setCustomDrop(GameItem customDrop) {
        this.customDrop = customDrop;
        changed();
    }

    public boolean isOncePerQuest() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isGrappleable() {
        return true;
    }

    public boolean countsTowardsEvilCount() {
        // Mobs count unless dontCountForLocks is set.
        return !dontCountForLocks;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        // Narrows to a byte; values outside -128..127 wrap.
        this.charge = (byte) charge;
    }

    public boolean hasSoul() {
        return true;
    }

    public void setOnFire(boolean onFire) {
        // Records the ignition time; turning fire off writes 0, which isOnFire() reads as not
        // burning.
        if (onFire) {
            lastFireTime = getTime();
        } else {
            lastFireTime = 0;
        }
    }

    public boolean isOnFire() {
        // E.g. lit at time 5000, it burns through 5999 and stops at 6000.
        if (getLastFireTime() != 0) {
            return (getTime() - getLastFireTime()) < DURATION_FIRE;
        }
        return false;
    }

    /**
     * Only STATE_DYING adds the death overlay.
     */
    public boolean isDyingSprite() {
        return getState() == STATE_DYING;
    }

    protected long getLastFireTime() {
        return lastFireTime;
    }

    public ScriptHook getOnInteract() {
        return onInteract;
    }

    public void setOnInteract(ScriptHook onInteract) {
        this.onInteract = onInteract;
        changed();
    }

    public ScriptHook getOnSceneLoad() {
        return onSceneLoad;
    }

    public void setOnSceneLoad(ScriptHook onSceneLoad) {
        this.onSceneLoad = onSceneLoad;
        changed();
    }

    public boolean isBoss() {
        return false;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
        changed();
    }

    /**
     * Built-in states use 0 and negative numbers; STATE_NORMAL is the constructor default.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DYING = -1;
    public static final int STATE_SLIPPING = -2;
    public static final int STATE_FALLING = -3;
    public static final int STATE_SINKING = -4;
    public static final int STATE_SWIMMING = -5;
    public static final int STATE_DIVING = -6;
    public static final int STATE_STUNNED = -7;

    public static final int STATE_CHOOSE_NEW_DIR = -100;
    public static final int STATE_RANDOM_WALK = -101;
    public static final int STATE_INIT = -102;
    public static final int STATE_FROZEN = -103;

    /**
     * Row numbers in the shared "mobcommon" sheet used by the falling, sinking, diving, death and
     * fire sprite methods.
     */
    public static final int SPRITE_ROW_DEATH = 0;
    public static final int SPRITE_ROW_FALLING = 1;
    public static final int SPRITE_ROW_SINKING = 2;
    public static final int SPRITE_ROW_DIVING = 3;
    public static final int SPRITE_ROW_FIRE = 4;
}
