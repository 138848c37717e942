/*
 * Represents an item lying in the world, or falling from the sky, as a neutral mob without a soul.
 * The constructor takes the charge, the sky-drop height and centred bounds from the item.
 * createSpriteImpl draws either the item or an optional display item, with an optional sparkle
 * layer behind it, and draws nothing while high in the sky without a shadow. The pickup logic
 * comes from the factory's makePickup, and the clone constructor carries over every flag and hook.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PickupMob extends Mob {

  private static final long serialVersionUID = 1L;

  /**
   * Items dropped from the sky start at this z; createSpriteImpl draws nothing at or above it
   * unless a shadow is on.
   */
  public static final double SKY_Z = 11.0;

  protected GameItem item;
  protected GameItem spriteItem;
  protected boolean ignoreEvilMobs;
  protected boolean notPickupable = false;
  protected boolean sparkle;
  protected ScriptHook onAfterPickedUp;
  protected Vec2D velocity;
  protected boolean resistWealth = false;

  public PickupMob(String name, GameItem item) {
    super(name);
    this.item = item;
    // Sky-dropped items start reacting to evil mobs; items placed any other way start ignoring
    // them.
    if (item.isDropsFromSky())
      ignoreEvilMobs = false;
    else
      ignoreEvilMobs = true;

    setState(-102);

    setCharge(item.getCharge());

    setAlignment(Alignment.NEUTRAL);
    // Shadow starts off, so a sky-dropped pickup at SKY_Z stays undrawn until z falls below SKY_Z
    // or the shadow is enabled.
    setShadow(false);
    setFallFromSky(item.isDropsFromSky());
    Vec2D spriteSize = item.getSpriteSize();
    // Bounds are centred on the mob: a 1 by 2 sprite gives Rect2D(-0.5, -1, 1, 2).
    setBounds(new Rect2D(-spriteSize.x/2, -spriteSize.y/2,
        spriteSize.x, spriteSize.y));
  }

  /**
   * Copy-clone an object.
   */
  public PickupMob(String name, PickupMob that) {
    super(name, that);
    this.item = that.item;
    this.spriteItem = that.spriteItem;
    this.ignoreEvilMobs = that.ignoreEvilMobs;
    this.onAfterPickedUp = that.onAfterPickedUp;
    this.velocity = that.velocity;
    this.notPickupable = that.notPickupable;
    this.resistWealth = that.resistWealth;
    this.sparkle = that.sparkle;
  }

  public GameItem getSpriteItem() {
    return spriteItem;
  }

  public void setSpriteItem(GameItem spriteItem) {
    // setSpriteItem, setResistWealth and setCanBePickedUp do not call changed(), unlike the other
    // setters here.
    this.spriteItem = spriteItem;
  }

  public boolean isResistWealth() {
    return resistWealth;
  }

  public void setResistWealth(boolean resistWealth) {
    this.resistWealth = resistWealth;
  }

  public boolean canBePickedUp() {
    return !notPickupable;
  }

  public void setCanBePickedUp(boolean canBePickedUp) {
    // Stored inverted, so the default false field means the pickup can be picked up.
    notPickupable = !canBePickedUp;
  }

  public boolean isSparkle() {
    return sparkle;
  }

  public void setSparkle(boolean sparkle) {
    this.sparkle = sparkle;
    changed();
  }

  public Vec2D getVelocity() {
    return velocity;
  }

  public void setVelocity(Vec2D velocity) {
    this.velocity = velocity;
    changed();
  }

  public void setFallFromSky(boolean fallFromSky) {
    // Only two heights result: SKY_Z when true, 0 when false.
    setZ(fallFromSky ? SKY_Z : 0);
  }

  public ScriptHook getOnPickUp() {
    return onAfterPickedUp;
  }

  public void setOnAfterPickedUp(ScriptHook onPickUp) {
    this.onAfterPickedUp = onPickUp;
    changed();
  }

  @Override
  public ISprite createSpriteImpl(ISpriteFactory factory) {
    if (!(getZ() < SKY_Z || hasShadow()))
      return null;

    ISprite sprite;
    // spriteItem changes only the look; getItem still returns item.
    if (spriteItem != null)
      sprite = spriteItem.createSprite(factory);
    else
      sprite = item.createSprite(factory);

    if (isSparkle()) {
      // The sparkle is row 0 of "powerspark" at slowness 2 and is added before the item sprite in
      // one list.
      ISpriteListMaker maker = factory.makeSpriteList();
      maker.addSprite(factory.makeSprite("powerspark", 0,
          SpriteTweaks.animationSlowness(2)));
      maker.addSprite(sprite);
      sprite = maker.make();
    }

    return sprite;
  }

  @Override
  public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic wrappedLogic) {
    return factory.makePickup(wrappedLogic);
  }

  public GameItem getItem() {
    return item;
  }

  public void setItem(GameItem item) {
    this.item = item;
    changed();
  }

  @Override
  protected ISprite addDyingParticleSprite(ISpriteFactory factory, ISprite retval) {
    // A pickup builds no dying particles: the sprite passed in gets a blink tweak and is returned.
    retval.addTweak(SpriteTweaks.blink());
    return retval;
  }

  public void setIgnoreEvilMobs(boolean ignoreEvilMobs) {
    if (this.ignoreEvilMobs != ignoreEvilMobs) {
      this.ignoreEvilMobs = ignoreEvilMobs;
      // A real change is reported through nonvisualChange rather than changed(); a repeated value
      // reports nothing.
      nonvisualChange();
    }
  }

  public boolean isIgnoreEvilMobs() {
    return ignoreEvilMobs;
  }

  @Override
  public boolean hasSoul() {
    return false;
  }
}
