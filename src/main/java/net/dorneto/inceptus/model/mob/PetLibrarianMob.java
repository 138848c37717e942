/*
 * Defines the librarian pet, which has zero base speed and zero charge and is driven by the
 * factory's librarian logic. It adds its own firing state. Sprites come from the "npcs/librarian"
 * sheet. The row, the animation kind and the slowness all depend on the state. State -1 and firing
 * get forwards animation, and idle-like states get none.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PetLibrarianMob extends PetMob {

  private static final long serialVersionUID = 1L;

  /**
   * 50 is outside the 1 to 16 range of PetMob's state constants, so it cannot collide with them.
   */
  public static final int STATE_FIRING = 50;

  public PetLibrarianMob(String spriteName, Pet pet) {
    super(spriteName, pet);

    setBaseSpeed(0.0);
    setCharge(0);
  }

  /**
   * Copy-clone a mob.
   * Set parent of copy to pet.
   */
  public PetLibrarianMob(String name, PetMob that) {
    super(name, that);
  }

  @Override
  public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic wrappedLogic) {
    return factory.makePetLibrarian(wrappedLogic);
  }

  public int getSpriteRow() {
    // State -1 outranks everything, even zero hearts, and uses row 1; createSpriteImpl also plays
    // it forwards.
    if (getState() == -1) return 1;

    if (getHearts() == 0.0) return 2;

    // Firing and the controlled special share row 3, checked before swimming, so a swimming
    // librarian that fires shows the firing row.
    if (getState() == STATE_FIRING || getState() == STATE_CONTROLLED_SPECIAL)
      return 3;

    if (isSwimming()) return 4;

    if (getState() == STATE_CONTROLLED_DASH_HELD) return 5;
    if (getState() == STATE_CONTROLLED_DASH_READY) return 6;
    if (getState() == STATE_CONTROLLED_DASH) return 7;

    return 0;
  }

  /**
   * Firing, special, the held and ready dash, and every other state use 3; only hunt and attack
   * (2) and the running dash (1) use smaller values.
   */
  public int getAnimSlowness() {
    if (getState() == STATE_FIRING || getState() == STATE_CONTROLLED_SPECIAL)
      return 3;
    if (getState() == STATE_HUNT || getState() == STATE_ATTACK)
      return 2;
    if (getState() == STATE_CONTROLLED_DASH_HELD ||
        getState() == STATE_CONTROLLED_DASH_READY)
      return 3;
    if (getState() == STATE_CONTROLLED_DASH)
      return 1;

    return 3;
  }

  @Override
  protected ISprite createSpriteImpl(ISpriteFactory factory) {
    ISprite sprite = factory.makeSprite("npcs/librarian", getSpriteRow());

    // State -1, firing, special and a held dash play forwards; state 0 and follow-wait get no
    // animation; any other state keeps the factory's default kind. The slowness tweak is added
    // after this in every case.
    if (getState() == -1 || getState() == STATE_FIRING ||
        getState() == STATE_CONTROLLED_SPECIAL ||
        getState() == STATE_CONTROLLED_DASH_HELD) {
      sprite.addTweak(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
    }
    else if (getState() == 0 || getState() == STATE_FOLLOW_WAIT)
      sprite.addTweak(SpriteTweaks.animationKind(ITweakable.AnimKind.NONE));

    sprite.addTweak(SpriteTweaks.animationSlowness(getAnimSlowness()));
    return sprite;
  }
}
