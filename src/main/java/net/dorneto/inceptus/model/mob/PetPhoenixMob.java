/*
 * Defines the phoenix, a chicken pet that uses the "phoenix" sheet and the factory's phoenix
 * logic. It inherits the chicken's speed, charge, row and slowness rules. Its sprite is a list:
 * first a fire sprite raised by 0.25, then the chicken-style body drawn from the phoenix sheet.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PetPhoenixMob extends PetChickenMob {

  private static final long serialVersionUID = 1L;

  public PetPhoenixMob(String spriteName, Pet pet) {
    super(spriteName, pet);
  }

  /**
   * Copy-clone a mob.
   * Set parent of copy to pet.
   */
  public PetPhoenixMob(String name, PetMob that) {
    super(name, that);
  }

  @Override
  public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic wrappedLogic) {
    return factory.makePetPhoenix(wrappedLogic);
  }

  @Override
  protected String getSheetName() {
    return "phoenix";
  }

  @Override
  protected ISprite createSpriteImpl(ISpriteFactory factory) {
    ISpriteListMaker maker = factory.makeSpriteList();
    ISprite fire = fireSprite(factory);
    // The 0.25 offset moves only the fire; the body from PetChickenMob.createSpriteImpl keeps its
    // own position.
    fire.addTweak(SpriteTweaks.moveBy(0, -0.25));
    maker.addSprite(fire);
    // The parent's createSpriteImpl calls getSheetName, which is overridden here, so the body
    // comes from "phoenix", not "pet-chicken".
    maker.addSprite(super.createSpriteImpl(factory));
    return maker.make();
  }
}
