/*
 * Defines the chicken pet, which has base speed 0.0 and charge 1 and is driven by the factory's
 * chicken logic. createSpriteImpl reads its sheet from getSheetName, so a subclass can change the
 * sheet and keep these row and slowness rules. The row comes from getSpriteRow and the slowness
 * from getAnimSlowness. A held dash also plays forwards.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PetChickenMob extends PetMob {

  private static final long serialVersionUID = 1L;

  public PetChickenMob(String spriteName, Pet pet) {
    super(spriteName, pet);

    setBaseSpeed(0.0);
    setCharge(1);
  }

  /**
   * Copy-clone a mob.
   * Set parent of copy to pet.
   */
  public PetChickenMob(String name, PetMob that) {
    super(name, that);
  }

  @Override
  public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic wrappedLogic) {
    return factory.makePetChicken(wrappedLogic);
  }

  public int getSpriteRow() {
    // Tested before hearts, so in state -102, or while waiting to be tamed with the player away,
    // row 0 shows even at zero hearts.
    if ((getState() == STATE_WAIT_FOR_TAME && !isPlayerNear()) || getState() == -102) {
      return 0;
    }

    if (getHearts() == 0.0) return 2;

    // Swimming outranks the dash states: a swimming chicken in a controlled dash still shows row
    // 3.
    if (isSwimming()) return 3;

    if (getState() == STATE_CONTROLLED_DASH_HELD) return 4;
    else if (getState() == STATE_CONTROLLED_DASH_READY) return 5;
    else if (getState() == STATE_CONTROLLED_DASH) return 6;

    // Every other state falls back to row 1, including waiting to be tamed with the player near.
    return 1;
  }

  /**
   * PetPhoenixMob overrides this with "phoenix", which lets it reuse this class's rows on its own
   * sheet.
   */
  protected String getSheetName() {
    return "pet-chicken";
  }

  public int getAnimSlowness() {
    if (getState() == STATE_CONTROLLED_DASH_HELD) return 3;
    if (getState() == STATE_CONTROLLED_DASH_READY) return 1;

    return 2;
  }

  @Override
  protected ISprite createSpriteImpl(ISpriteFactory factory) {
    ISprite sprite = factory.makeSprite(getSheetName(), getSpriteRow());
    sprite.addTweak(SpriteTweaks.animationSlowness(getAnimSlowness()));
    if (getState() == STATE_CONTROLLED_DASH_HELD)
      sprite.addTweak(SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
    return sprite;
  }
}
