/*
 * Declares one creation method for each kind of mob, from the player, projectiles and effects to
 * bosses, pets, critters and turrets. Every method takes an IMobLogic and returns an IMobLogic,
 * and what is done with the argument is left entirely to the implementing class. Callers pick the
 * method that matches the mob kind they are building.
 */
package net.dorneto.inceptus.logic.mob;

/**
 * Adding a new kind of mob means adding a method here, which every implementing class must then
 * provide.
 */
public interface IMobLogicFactory {
    IMobLogic makeNull(IMobLogic logic);

    IMobLogic makePlayer(IMobLogic logic);

    IMobLogic makeSlime(IMobLogic logic);

    IMobLogic makeParticleEffect(IMobLogic logic);

    IMobLogic makeSkeleton(IMobLogic logic);

    IMobLogic makeArrow(IMobLogic logic);

    IMobLogic makeCrabKnight(IMobLogic logic);

    IMobLogic makePickup(IMobLogic logic);

    IMobLogic makeKnightBoss(IMobLogic logic);

    IMobLogic makeBat(IMobLogic logic);

    IMobLogic makeWallHugger(IMobLogic logic);

    IMobLogic makeSlimeBoss(IMobLogic logic);

    IMobLogic makeTeslaCoil(IMobLogic logic);

    IMobLogic makeThrownLiftable(IMobLogic logic);

    IMobLogic makePotionPuddle(IMobLogic logic);

    IMobLogic makeBomb(IMobLogic logic);

    IMobLogic makeExplosion(IMobLogic logic);

    IMobLogic makePacsnake(IMobLogic logic);

    IMobLogic makePacsnakeBodyPart(IMobLogic logic);

    IMobLogic makeBatBoss(IMobLogic logic);

    IMobLogic makeKittyBoss(IMobLogic logic);

    IMobLogic makeFireBall(IMobLogic logic);

    IMobLogic makeWitchBoss(IMobLogic logic);

    IMobLogic makeBroomstick(IMobLogic logic);

    IMobLogic makeWitchEye(IMobLogic logic);

    IMobLogic makeBullet(IMobLogic logic);

    IMobLogic makeGammonpork(IMobLogic logic);

    IMobLogic makeChickenBoss(IMobLogic logic);

    IMobLogic makeChickenMinion(IMobLogic logic);

    IMobLogic makeGreenWizard(IMobLogic logic);

    IMobLogic makePetBat(IMobLogic logic);

    IMobLogic makePetPumpkin(IMobLogic logic);

    IMobLogic makePetChicken(IMobLogic logic);

    IMobLogic makePetLibrarian(IMobLogic logic);

    IMobLogic makeLightning(IMobLogic logic);

    IMobLogic makeNPC(IMobLogic logic);

    IMobLogic makePetPhoenix(IMobLogic logic);

    IMobLogic makeLasso(IMobLogic logic);

    IMobLogic makeSpider(IMobLogic logic);

    IMobLogic makeSnail(IMobLogic logic);

    IMobLogic makeDolphin(IMobLogic logic);

    IMobLogic makeStarfish(IMobLogic logic);

    IMobLogic makeCritter(IMobLogic logic);

    IMobLogic makeTurret(IMobLogic logic);

    IMobLogic makeSkullbeak(IMobLogic logic);
}
