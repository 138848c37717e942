/*
 * Hands out the per-kind mob logic objects, each stamped with a persistence kind. Every make
 * method follows the same path: if the logic passed in is already of the wanted class, it is kept;
 * otherwise a new one is created. Either way the result goes through update, which sets its
 * persist kind from getPersistKind before it is returned. Callers are expected to replace their
 * stored logic with the return value, since it may be a different object from the one passed in.
 * Subclasses can override getPersistKind to give every logic they produce a different kind, while
 * the make methods stay unchanged.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.persist.Persist;

public class MobLogicFactory implements IMobLogicFactory {

    // Default instance:
    private static MobLogicFactory defaultInstance = null;
    /**
     * Creates the shared factory on the first call and returns that same object on every later
     * call; code that wants another persist kind needs its own subclass instance instead.
     */
    public static MobLogicFactory getDefaultInstance() {
        if (defaultInstance == null)
            defaultInstance = new MobLogicFactory();
        return defaultInstance;
    }

    /**
     * Read on every make call, so an override takes effect for reused and newly built logic alike.
     */
    protected Persist.Kind getPersistKind() { return Persist.Kind.SCENE; }

    /**
     * Applied to reused logic as well, so handing in a logic stamped with another kind overwrites
     * its kind with this factory's.
     */
    private IMobLogic update(IMobLogic l) {
        l.setPersistKind(getPersistKind());
        return l;
    }

    @Override
    public IMobLogic makePlayer(IMobLogic logic) {
        // The check is instanceof, so a subclass of the wanted logic is kept as is, and a null
        // argument always fails the test and yields a new instance.
        if (logic instanceof PlayerMobLogic) {
            return update(logic);
        }
        // A new logic starts with no state carried over from the one passed in.
        return update(new PlayerMobLogic());
    }

    @Override
    public IMobLogic makeSlime(IMobLogic logic) {
        if (logic instanceof SlimeMobLogic) {
            return update(logic);
        }
        return update(new SlimeMobLogic());
    }

    @Override
    public IMobLogic makeParticleEffect(IMobLogic logic) {
        if (logic instanceof ParticleEffectMobLogic) {
            return update(logic);
        }
        return update(new ParticleEffectMobLogic());
    }

    @Override
    public IMobLogic makeSkeleton(IMobLogic logic) {
        if (logic instanceof SkeletonMobLogic) {
            return update(logic);
        }
        return update(new SkeletonMobLogic());
    }

    @Override
    public IMobLogic makeArrow(IMobLogic logic) {
        // Reusing the passed-in logic keeps whatever per-object state it holds, so switching a mob
        // between kinds and back creates fresh objects, while re-requesting the same kind does
        // not.
        if (logic instanceof ArrowMobLogic) {
            return update(logic);
        }
        return update(new ArrowMobLogic());
    }

    @Override
    public IMobLogic makeCrabKnight(IMobLogic logic) {
        if (logic instanceof CrabKnightMobLogic) {
            return update(logic);
        }
        return update(new CrabKnightMobLogic());
    }

    @Override
    public IMobLogic makePickup(IMobLogic logic) {
        if (logic instanceof PickupMobLogic) {
            return update(logic);
        }
        return update(new PickupMobLogic());
    }

    @Override
    public IMobLogic makeKnightBoss(IMobLogic logic) {
        if (logic instanceof KnightBossMobLogic) {
            return update(logic);
        }
        return update(new KnightBossMobLogic());
    }

    @Override
    public IMobLogic makeBat(IMobLogic logic) {
        if (logic instanceof BatMobLogic) {
            return update(logic);
        }
        return update(new BatMobLogic());
    }

    @Override
    public IMobLogic makeWallHugger(IMobLogic logic) {
        if (logic instanceof WallHuggerLogic) {
            return update(logic);
        }
        return update(new WallHuggerLogic());
    }

    @Override
    public IMobLogic makeSlimeBoss(IMobLogic logic) {
        if (logic instanceof SlimeBossMobLogic) {
            return update(logic);
        }
        return update(new SlimeBossMobLogic());
    }

    @Override
    public IMobLogic makeTeslaCoil(IMobLogic logic) {
        if (logic instanceof TeslaCoilMobLogic) {
            return update(logic);
        }
        // The local variable changes nothing: the new coil logic is stamped and returned like the
        // others.
        TeslaCoilMobLogic logic2 = new TeslaCoilMobLogic();
        return update(logic2);
    }

    @Override
    public IMobLogic makeThrownLiftable(IMobLogic logic) {
        if (logic instanceof ThrownLiftableMobLogic) {
            return update(logic);
        }
        return update(new ThrownLiftableMobLogic());
    }

    @Override
    public IMobLogic makePotionPuddle(IMobLogic logic) {
        if (logic instanceof PotionPuddleMobLogic) {
            return update(logic);
        }
        return update(new PotionPuddleMobLogic());
    }

    @Override
    public IMobLogic makeBomb(IMobLogic logic) {
        if (logic instanceof BombMobLogic) {
            return update(logic);
        }
        return update(new BombMobLogic());
    }

    @Override
    public IMobLogic makeExplosion(IMobLogic logic) {
        if (logic instanceof ExplosionMobLogic) {
            return update(logic);
        }
        return update(new ExplosionMobLogic());
    }

    @Override
    public IMobLogic makePacsnake(IMobLogic logic) {
        if (logic instanceof PacsnakeMobLogic) {
            return update(logic);
        }
        return update(new PacsnakeMobLogic());
    }

    @Override
    public IMobLogic makePacsnakeBodyPart(IMobLogic logic) {
        // Segment logic that is kept or created here ignores damage and knockback and never falls.
        if (logic instanceof PacsnakeBodyPartMobLogic) {
            return update(logic);
        }
        return update(new PacsnakeBodyPartMobLogic());
    }

    @Override
    public IMobLogic makeBatBoss(IMobLogic logic) {
        if (logic instanceof BatBossMobLogic) {
            return update(logic);
        }
        return update(new BatBossMobLogic());
    }

    @Override
    public IMobLogic makeNull(IMobLogic logic) {
        // The null kind still gets a real object that runs the shared tick handling, so callers
        // never receive null from this method.
        if (logic instanceof NullMobLogic) {
            return update(logic);
        }
        return update(new NullMobLogic());
    }

    @Override
    public IMobLogic makeKittyBoss(IMobLogic logic) {
        if (logic instanceof KittyBossMobLogic) {
            return update(logic);
        }
        return update(new KittyBossMobLogic());
    }

    @Override
    public IMobLogic makeFireBall(IMobLogic logic) {
        if (logic instanceof FireBallMobLogic) {
            return update(logic);
        }
        return update(new FireBallMobLogic());
    }

    @Override
    public IMobLogic makeWitchBoss(IMobLogic logic) {
        if (logic instanceof WitchBossMobLogic) {
            return update(logic);
        }
        return update(new WitchBossMobLogic());
    }

    @Override
    public IMobLogic makeBroomstick(IMobLogic logic) {
        if (logic instanceof BroomstickMobLogic) {
            return update(logic);
        }
        return update(new BroomstickMobLogic());
    }

    @Override
    public IMobLogic makeWitchEye(IMobLogic logic) {
        if (logic instanceof WitchEyeMobLogic) {
            return update(logic);
        }
        return update(new WitchEyeMobLogic());
    }

    @Override
    public IMobLogic makeBullet(IMobLogic logic) {
        if (logic instanceof BulletMobLogic) {
            return update(logic);
        }
        return update(new BulletMobLogic());
    }

    @Override
    public IMobLogic makeGammonpork(IMobLogic logic) {
        if (logic instanceof GammonporkMobLogic) {
            return update(logic);
        }
        return update(new GammonporkMobLogic());
    }

    @Override
    public IMobLogic makeChickenBoss(IMobLogic logic) {
        if (logic instanceof ChickenBossMobLogic) {
            return update(logic);
        }
        return update(new ChickenBossMobLogic());
    }

    @Override
    public IMobLogic makeChickenMinion(IMobLogic logic) {
        if (logic instanceof ChickenMinionMobLogic) {
            return update(logic);
        }
        return update(new ChickenMinionMobLogic());
    }

    @Override
    public IMobLogic makeGreenWizard(IMobLogic logic) {
        if (logic instanceof GreenWizardMobLogic) {
            return update(logic);
        }
        return update(new GreenWizardMobLogic());
    }

    @Override
    public IMobLogic makePetBat(IMobLogic logic) {
        if (logic instanceof PetBatMobLogic) {
            return update(logic);
        }
        return update(new PetBatMobLogic());
    }

    @Override
    public IMobLogic makePetPumpkin(IMobLogic logic) {
        if (logic instanceof PetPumpkinMobLogic) {
            return update(logic);
        }
        return update(new PetPumpkinMobLogic());
    }

    @Override
    public IMobLogic makePetChicken(IMobLogic logic) {
        if (logic instanceof PetChickenMobLogic) {
            return update(logic);
        }
        return update(new PetChickenMobLogic());
    }

    @Override
    public IMobLogic makePetLibrarian(IMobLogic logic) {
        if (logic instanceof PetLibrarianMobLogic) {
            return update(logic);
        }
        return update(new PetLibrarianMobLogic());
    }

    @Override
    public IMobLogic makeLightning(IMobLogic logic) {
        // Lightning logic has no fields of its own, so keeping or replacing it behaves the same.
        if (logic instanceof LightningMobLogic) {
            return update(logic);
        }
        return update(new LightningMobLogic());
    }

    @Override
    public IMobLogic makeNPC(IMobLogic logic) {
        // Keeping an existing NPC logic keeps its pathing callback and its last recorded position;
        // a new one starts with neither set.
        if (logic instanceof NPCMobLogic) {
            return update(logic);
        }
        return update(new NPCMobLogic());
    }

    @Override
    public IMobLogic makePetPhoenix(IMobLogic logic) {
        if (logic instanceof PetPhoenixMobLogic) {
            return update(logic);
        }
        return update(new PetPhoenixMobLogic());
    }

    @Override
    public IMobLogic makeLasso(IMobLogic logic) {
        if (logic instanceof LassoMobLogic) {
            return update(logic);
        }
        return update(new LassoMobLogic());
    }

    @Override
    public IMobLogic makeSpider(IMobLogic logic) {
        if (logic instanceof SpiderMobLogic) {
            return update(logic);
        }
        return update(new SpiderMobLogic());
    }

    @Override
    public IMobLogic makeSnail(IMobLogic logic) {
        if (logic instanceof SnailMobLogic) {
            return update(logic);
        }
        return update(new SnailMobLogic());
    }

    @Override
    public IMobLogic makeDolphin(IMobLogic logic) {
        if (logic instanceof DolphinMobLogic) {
            return update(logic);
        }
        return update(new DolphinMobLogic());
    }

    @Override
    public IMobLogic makeStarfish(IMobLogic logic) {
        if (logic instanceof StarfishMobLogic) {
            return update(logic);
        }
        return update(new StarfishMobLogic());
    }

    @Override
    public IMobLogic makeCritter(IMobLogic logic) {
        if (logic instanceof CritterMobLogic) {
            return update(logic);
        }
        return update(new CritterMobLogic());
    }

    @Override
    public IMobLogic makeTurret(IMobLogic logic) {
        if (logic instanceof TurretMobLogic) {
            return update(logic);
        }
        return update(new TurretMobLogic());
    }

    @Override
    public IMobLogic makeSkullbeak(IMobLogic logic) {
        if (logic instanceof SkullbeakMobLogic) {
            return update(logic);
        }
        // Each kind needs its own method here with its own instanceof test; a kind without one
        // cannot be produced by this factory.
        return update(new SkullbeakMobLogic());
    }

}
