/*
 * Base class for pet mobs whose hearts, maximum hearts and effects live in a shared Pet object
 * rather than in the mob. The mob itself keeps only the target and direction vectors and flags for
 * player nearness, visibility, on-screen history and swimming. Setters report each change through
 * changed(). createSprite returns null while the pet is hidden. Otherwise createVisibleSprite
 * takes Mob's sprite and adds a flash-invert for the ready or running dash and a blink for
 * STATE_DEAD.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.model.mob.effect.ActiveEffects;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public abstract class PetMob extends Mob {

  private static final long serialVersionUID = 1L;

  /**
   * State codes 1 to 16 are shared by every pet subclass, which compares getState() against them
   * to pick sprite rows. Subclasses also test -102 and -1, which are not named here.
   */
  public static final int STATE_DEAD = 1;
  public static final int STATE_WAIT_FOR_TAME = 2;
  public static final int STATE_FOLLOW = 3;
  public static final int STATE_FOLLOW_WAIT = 4;
  public static final int STATE_HUNT = 5;
  public static final int STATE_ATTACK = 6;
  public static final int STATE_ESCAPE = 7;
  public static final int STATE_ESCAPE_BOSS = 8;
  public static final int STATE_GO_INACTIVE = 9;
  public static final int STATE_GO_TO = 10;
  public static final int STATE_CONTROLLED = 11;
  public static final int STATE_CONTROLLED_DASH_HELD = 12;
  public static final int STATE_CONTROLLED_DASH_READY = 13;
  public static final int STATE_CONTROLLED_DASH = 14;
  public static final int STATE_CONTROLLED_SPECIAL = 15;
  public static final int STATE_SCRIPT_CONTROLLED = 16;

  /**
   * getHearts, setHearts and getEffects call into this object directly, so it must be non-null
   * before those run.
   */
  private Pet pet;

  private Vec2D targetPos;
  private Vec2D vectorDirection;

  private boolean playerNear;
  private boolean visible;
  private boolean beenOnScreen;
  private boolean swimming;

  public PetMob(String spriteName, Pet pet) {
    super(spriteName);
    this.pet = pet;
    visible = true;
    beenOnScreen = false;
    swimming = false;
    setJumpVelocity(0.2);
    setAlignment(Alignment.GOOD);
    // Every new pet starts in state -102; the chicken and pumpkin draw row 0 for it.
    setState(-102);
  }

  /**
   * Copy-clone a mob.
   * Set parent of copy to pet.
   */
  public PetMob(String name, PetMob that) {
    super(name, that);
    this.pet = that.pet;
    // The Pet is shared, not copied, and its parent is repointed to the clone, so after cloning
    // the pet refers to the copy, not to the original mob.
    this.pet.setParent(this);
    this.targetPos = that.targetPos;
    this.playerNear = that.playerNear;
    this.visible = that.visible;
    this.beenOnScreen = that.beenOnScreen;
    this.swimming = that.swimming;
  }

  @Override
  public boolean isLiftable() {
    // A mob without a pet, or with an unrecruited pet, is never liftable, whatever Mob allows.
    return super.isLiftable() && pet != null && pet.isRecruited();
  }

  public boolean isSwimming() {
    return swimming;
  }

  public void setSwimming(boolean swimming) {
    this.swimming = swimming;
    changed();
  }

  public boolean hasBeenOnScreen() {
    return beenOnScreen;
  }

  public void setBeenOnScreen(boolean beenOnScreen) {
    // changed() fires only on a real change, whereas setSwimming, setPlayerNear and the vector
    // setters notify on every call.
    if (this.beenOnScreen != beenOnScreen) {
      this.beenOnScreen = beenOnScreen;
      changed();
    }
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    if (this.visible != visible) {
      this.visible = visible;
      changed();
    }
  }

  @Override
  public ActiveEffects getEffects() {
    return pet.getEffects();
  }

  @Override
  public double getMaxHearts() {
    // With no pet the mob falls back to Mob's own maximum.
    if (getPet() == null) return super.getMaxHearts();
    else return getPet().getMaxHearts();
  }

  public Vec2D getVectorDirection() {
    return vectorDirection;
  }

  public void setVectorDirection(Vec2D newEndPos) {
    this.vectorDirection = newEndPos;
    changed();
  }

  public Vec2D getTargetPos() {
    return targetPos;
  }

  public void setTargetPos(Vec2D targetPos) {
    this.targetPos = targetPos;
    changed();
  }

  @Override
  public int getRenderOrder() {
    int base = super.getRenderOrder();
    // Zero or negative hearts sort the pet one step lower than Mob would give, e.g. a base of 5
    // becomes 4.
    if (getHearts() <= 0.0) --base;
    return base;
  }

  public Pet getPet() {
    return pet;
  }

  public void setPet(Pet pet) {
    this.pet = pet;
    changed();
  }

  @Override
  public double getHearts() {
    return pet.getHearts();
  }

  @Override
  public void setHearts(double hearts) {
    pet.setHearts(hearts);
  }

  public boolean isPlayerNear() {
    return playerNear;
  }

  public void setPlayerNear(boolean playerNear) {
    this.playerNear = playerNear;
    changed();
  }

  public ISprite createVisibleSprite(ISpriteFactory factory) {
    ISprite sprite = super.createSprite(factory);
    // The dash and death tweaks go on the sprite from Mob.createSprite, and a null sprite is
    // returned untouched.
    if (sprite != null &&
        (getState() == STATE_CONTROLLED_DASH_READY ||
         getState() == STATE_CONTROLLED_DASH))
      SpriteTweaks.flashInvert().apply(sprite);
    if (sprite != null && getState() == STATE_DEAD)
      SpriteTweaks.blink().apply(sprite);
    return sprite;
  }

  @Override
  public ISprite createSprite(ISpriteFactory factory) {
    // A hidden pet yields no sprite here; createVisibleSprite is public and ignores visibility.
    if (!isVisible()) return null;
    return createVisibleSprite(factory);
  }
}
