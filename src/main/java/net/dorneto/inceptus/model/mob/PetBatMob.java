/*
 * Defines the bat pet, which moves at a base speed of 3/32 and carries charge 1, and takes its
 * behaviour from the logic factory's bat logic. Each sprite comes from the "pet-bat" sheet.
 * getSpriteRow picks the row and getAnimSlowness picks the animation slowness, both from the
 * current state and hearts. A held dash also gets a forwards animation kind.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PetBatMob extends PetMob {

  private static final long serialVersionUID = 1L;

  public PetBatMob(String spriteName, Pet pet) {
    super(spriteName, pet);

    // 3.0/32.0 is 0.09375; the chicken, librarian and pumpkin pets set 0.0 here.
    setBaseSpeed(3.0/32.0);
    setCharge(1);
  }

  /**
   * Copy-clone a mob.
   * Set parent of copy to pet.
   */
  public PetBatMob(String name, PetMob that) {
    super(name, that);
  }

  @Override
  public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic wrappedLogic) {
    return factory.makePetBat(wrappedLogic);
  }

  public int getSpriteRow() {
    // Checked first, so a bat with zero hearts shows row 2 whatever its state, even mid-dash or
    // attacking.
    if (getHearts() == 0.0) return 2;

    // Waiting to be tamed gives row 1 only while the player is away; with the player near, that
    // state falls through to row 0.
    if (getState() == STATE_FOLLOW_WAIT || (getState() == STATE_WAIT_FOR_TAME && !isPlayerNear())) {
      return 1;
    }

    else if (getState() == STATE_CONTROLLED_DASH_HELD) return 3;
    else if (getState() == STATE_CONTROLLED_DASH_READY) return 4;
    else if (getState() == STATE_CONTROLLED_DASH || getState() == STATE_ATTACK) {
      return 5;
    }

    return 0;
  }

  public int getAnimSlowness() {
    // A held dash uses 3 and a ready dash 1; every other state uses 2.
    if (getState() == STATE_CONTROLLED_DASH_HELD) return 3;
    if (getState() == STATE_CONTROLLED_DASH_READY) return 1;

    return 2;
  }

  @Override
  protected ISprite createSpriteImpl(ISpriteFactory factory) {
    ISprite sprite = factory.makeSprite("pet-bat", getSpriteRow());
    sprite.addTweak(SpriteTweaks.animationSlowness(getAnimSlowness()));
    if (getState() == STATE_CONTROLLED_DASH_HELD)
      sprite.addTweak(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
    return sprite;
  }
}
