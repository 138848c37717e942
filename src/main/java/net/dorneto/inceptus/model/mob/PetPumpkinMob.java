/*
 * Defines the pumpkin pet, which has zero base speed and zero charge and is driven by the
 * factory's pumpkin logic. Sprites come from the "pumpkin" sheet, with a colorize tweak given at
 * creation. The row and slowness are then chosen from the state, swimming and hearts, and a held
 * dash plays forwards.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PetPumpkinMob extends PetMob {

  private static final long serialVersionUID = 1L;

  public PetPumpkinMob(String spriteName, Pet pet) {
    super(spriteName, pet);

    setBaseSpeed(0.0);
    setCharge(0);
  }

  /**
   * Copy-clone a mob.
   * Set parent of copy to pet.
   */
  public PetPumpkinMob(String name, PetMob that) {
    super(name, that);
  }

  @Override
  public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic wrappedLogic) {
    return factory.makePetPumpkin(wrappedLogic);
  }

  public int getSpriteRow() {
    // Unlike the chicken, waiting to be tamed gives row 0 whether or not the player is near. This
    // test comes before the hearts test, so it also applies at zero hearts.
    if (getState() == STATE_WAIT_FOR_TAME || getState() == -102)
      return 0;

    if (getHearts() == 0.0) return 2;

    // Swimming comes before the dash states, so a swimming pumpkin shows row 3 even while dashing.
    if (isSwimming()) return 3;

    if (getState() == STATE_CONTROLLED_DASH_HELD) return 4;
    else if (getState() == STATE_CONTROLLED_DASH_READY) return 5;
    else if (getState() == STATE_CONTROLLED_DASH) return 6;

    return 1;
  }

  public int getAnimSlowness() {
    // A held dash uses 4. A ready dash, hunt, attack and the running dash use 2, and every other
    // state uses 3.
    if (getState() == STATE_CONTROLLED_DASH_HELD) return 4;
    if (getState() == STATE_CONTROLLED_DASH_READY) return 2;
    if (getState() == STATE_HUNT || getState() == STATE_ATTACK ||
        getState() == STATE_CONTROLLED_DASH) {
      return 2;
    }

    return 3;
  }

  @Override
  protected ISprite createSpriteImpl(ISpriteFactory factory) {
    // The colorize tweak goes into makeSprite itself, with its arguments used as given; the
    // slowness and animation-kind tweaks are added afterwards.
    ISprite sprite = factory.makeSprite("pumpkin", getSpriteRow(),
        SpriteTweaks.colorize(0, 784, 1328, 48));
    sprite.addTweak(SpriteTweaks.animationSlowness(getAnimSlowness()));
    if (getState() == STATE_CONTROLLED_DASH_HELD)
      sprite.addTweak(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
    return sprite;
  }
}
