/*
 * Flies a carried object, either a mob, a block, a bomb object or a potion, until it lands, is
 * stopped, or strikes a mob. It then resolves the landing through drop. Each tick steps along a
 * vector heading or a facing direction, and combineStepAnd is set just before each step to choose
 * how step results combine. drop removes the thrown wrapper and, depending on what was carried,
 * puts the mob back, places or breaks the block, arms a bomb, or spreads the potion onto mobs or
 * into a puddle. Damage and knock back are ignored while the object is in flight.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.BombSnailMob;
import net.dorneto.inceptus.model.mob.LiftableBlock;
import net.dorneto.inceptus.model.mob.LiftableObject;
import net.dorneto.inceptus.model.mob.LiftablePotion;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.model.mob.SnailMob;
import net.dorneto.inceptus.model.mob.ThrownLiftableMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Util;

import platform.PlatformAPI;

public class ThrownLiftableMobLogic extends MobLogic {

    /**
     * Reaching the ground counts as neither a hit nor a fall, so the carried object is put down
     * gently.
     */
    protected void handleHitGround(Mob mob, Scene scene, IWorld game) {
        drop(mob, scene, game, false, false);
    }

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    /**
     * hit means the object struck a mob, and fellOff means a step failed. Each branch removes the
     * wrapper, but the BOMB branch is the only LiftableObject case handled.
     */
    protected void drop(Mob mob, Scene scene, IWorld game,
            boolean hit, boolean fellOff) {

        ThrownLiftableMob thrown = (ThrownLiftableMob) mob;

        if (thrown.getLiftable() instanceof Mob) {
            // The wrapper leaves the scene before the carried mob is restored, so the two are
            // never present at once.
            scene.removeMob(mob);

            Mob dropped = (Mob) thrown.getLiftable();
            thrown.setLiftable(null);

            // A breakable mob thrown into a target shatters and is not added back to the scene.
            if (dropped.isDestroyableThrown() && hit) {
                crash(mob, scene, game);
                dropped.setDestroyedThrown(true);
            } else {
                // The mob gets a new id because it re-enters the scene as a new entry at the
                // wrapper's position and facing, on the ground.
                dropped.id = scene.makeMobId();
                dropped.setPosition(mob.getPosition());
                dropped.setDirectionFacing(mob.getDirectionFacing());
                dropped.setZ(0);
                dropped.setLifted(false);
                scene.addMob(dropped);

                if (hit && dropped instanceof BombMob) {
                    // A bomb that hits a mob is set to state 3, the same value used for bomb
                    // objects below.
                    dropped.setState(3);
                }

                // A snail dies if it struck a mob or its step failed. A bomb snail also explodes,
                // which relies on its logicCache being a SnailMobLogic.
                if ((hit || fellOff) && dropped instanceof SnailMob) {
                    dropped.setDamaged();
                    SnailMobLogic sml = (SnailMobLogic) dropped.logicCache;
                    sml.setStateDying(dropped, scene, game);
                    if (dropped instanceof BombSnailMob) {
                        sml.explode(dropped, scene);
                    }
                }

                // Any on-load script runs again, because the mob has just been added back.
                if (dropped.getOnSceneLoad() != null) {
                    dropped.getOnSceneLoad().startScript(game, scene, null);
                }
            }
        } else if (thrown.getLiftable() instanceof LiftableBlock) {
            if (thrown.isPlaceBlock()) {
                LiftableBlock dropped = (LiftableBlock) thrown.getLiftable();
                Block floorBlock =
                        scene.getBlockBounded(mob.getPosition().floor());
                if (floorBlock.isFloor()) {
                    floorBlock.reset(dropped.getTileIndex());
                }
            } else {
                crash(mob, scene, game);
            }

            scene.removeMob(mob.id);
        } else if (thrown.getLiftable() instanceof LiftableObject) {
            switch ((LiftableObject) thrown.getLiftable()) {
            case BOMB:
                // Remove the liftable object and replace it with a BombMob
                scene.removeMob(mob.id);
                // A bomb object becomes a new BombMob built from the wrapper, and it is armed
                // right away if it hit a mob.
                BombMob bomb = new BombMob(thrown);
                scene.addMob(bomb);
                if (hit) {
                    bomb.setState(3);
                }
                break;
            }
        } else if (thrown.getLiftable() instanceof LiftablePotion) {
            // A potion always breaks. It is applied to every living mob its bounds overlap, and if
            // there are none it leaves a puddle.
            crash(thrown, scene, game);

            Collidable2D area = CollidableUtil.translate(
                    thrown.getBounds(), thrown.getPosition());
            TunicPotion potion = ((LiftablePotion)thrown.getLiftable()).getPotion();

            if (!applyPotionToNearbyMob(potion, area, scene, game)) {
                dropPotionPuddle(potion, thrown, scene, game);
            }

            scene.removeMob(mob.id);
        }
    }

    /**
     * Every mob that qualifies gets its own effect, not only the first. The method returns true if
     * at least one mob was affected.
     */
    protected boolean applyPotionToNearbyMob(TunicPotion potion,
            Collidable2D area, Scene scene, IWorld game) {

        boolean applied = false;

        for (Mob mob : scene.getMobs()) {
            // Mobs without a soul and neutral mobs never receive potion effects.
            if (!mob.hasSoul() || mob.getAlignment() == Mob.Alignment.NEUTRAL) {
                continue;
            }

            Collidable2D weakspot = CollidableUtil.translate(
                    getWeakSpot(mob), mob.getPosition());
            if (Collision2D.collide(weakspot, area) != null) {
                ActiveEffect eff = new ActiveEffect(
                    potion.getEffect(), true,
                    potion.getDescription().color.pindx);
                mob.getEffects().add(eff);
                eff.apply(game, scene, mob);
                if (mob instanceof PlayerMob) {
                    onPotionAppliedToPlayer(potion, (PlayerMob)mob, scene, game);
                }
                applied = true;
            }
        }

        return applied;
    }

    protected void onPotionAppliedToPlayer(TunicPotion potion,
            PlayerMob mob, Scene scene, IWorld game) {

        LocalPlayer player = game.getPlayer();
        PlayerData pd = game.getPlayerData();
        // The achievement is set every time a potion reaches the player, not only the first time.
        PlatformAPI.setAchievement("potion_"+potion.getEffect().id());

        // The name is shown only the first time a potion description is seen. It is recorded
        // before the text box is pushed, so it will not show again.
        if (!pd.getKnownDescriptions().contains(potion.getDescription())) {
            GameEngine engine = player.getEngine();
            pd.addKnownDescription(potion.getDescription());

            TextBoxLayer tbl = new TextBoxLayer(engine,
                    "It was " + Util.indefiniteSingularArticle(potion.getName())
                    + " " + potion.getName() + " Potion!");
            if (potion.getEffect().description() != null) {
                tbl.followedBy(new TextBoxLayer(engine,
                        potion.getEffect().description()));
            }

            engine.pushLayer(tbl);
        }
    }

    protected void dropPotionPuddle(TunicPotion potion,
            ThrownLiftableMob mob, Scene scene, IWorld game) {

        // Spawn a potion puddle
        PotionPuddleMob puddle = new PotionPuddleMob(scene.makeMobId(),
                potion, false, true);
        puddle.setPosition(mob.getPosition());
        scene.addMob(puddle);
    }

    @Override
    protected boolean allowPathCorrect() {
        return true;
    }

    /**
     * The particle id comes from the thrown mob's id, and its Z is copied so the burst appears at
     * the height where the object broke.
     */
    protected void crash(Mob mob, Scene scene, IWorld game) {
        Mob particles = new ParticleEffectMob(
            scene.makeMobId(mob.id+"-break"),
            0);
        particles.setPosition(mob.getPosition());
        particles.setZ(mob.getZ());
        scene.addMob(particles);

        // Make a sound
        game.playSound(SoundConfigRegistry.usageKey(
                "/mobs/genericThrownObjectCrash"), scene.id);
    }

    @Override
    protected void setStateSlipping(Mob mob, Scene scene, IWorld game) {
        ThrownLiftableMob thrown = (ThrownLiftableMob) mob;
        // A carried mob is put down instead of slipping.
        if (thrown.getLiftable() instanceof Mob) {
            drop(thrown, scene, game, false, false);
        } else {
            super.setStateSlipping(thrown, scene, game);
        }
    }

    @Override
    protected boolean avoidsDamageByJumping(Mob mob) {
        return false;
    }

    /**
     * Shared between tick and combineStepResult. tick sets it right before each step call.
     */
    protected boolean combineStepAnd = false;
    @Override
    protected boolean combineStepResult(boolean a, boolean b) {
        if (combineStepAnd) {
            // This applies to vector headings, where every partial step must succeed.
            return a & b; // Both must complete normally; otherwise,
                          // drop
        } else {
            // This applies to cardinal facing, where one successful part is enough.
            return a | b; // Only one needs to be completed.
        }
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld game) {
        ThrownLiftableMob thrown = (ThrownLiftableMob) mob;
        tickCommon(thrown, scene, game);

        // In states -2, -3 and -4 the object neither moves nor checks for hits.
        if (thrown.getState() == -2 ||
            thrown.getState() == -3 ||
            thrown.getState() == -4)
        {
            return;
        }

        if (thrown.isGrounded()) {
            handleHitGround(thrown, scene, game);
            return;
        }

        // Run a pulse of physics
        boolean completed = true;
        // With no vector and facing O, nothing moves and completed stays true, but mob hits are
        // still checked.
        if (thrown.getVectorDirection() != null) {
            combineStepAnd = true;
            completed = step(thrown, scene, game, thrown.getVectorDirection());
        } else if (thrown.getDirectionFacing() != Direction.O) {
            combineStepAnd = false;
            completed = step(thrown, scene, game, thrown.getDirectionFacing());
        }
        // Drop if we hit a mob or were stopped by an obstacle
        boolean stop = hitMob(thrown, scene, game);

        if (!completed || stop) {
            // A hit on a mob is passed as hit, and a failed step as fellOff. Example: a snail
            // whose step fails dies even though it struck nothing.
            drop(thrown, scene, game, stop, !completed);
        }

    }

    protected boolean hitMob(ThrownLiftableMob mob, Scene scene, IWorld game) {
        // Blocks pass through mobs and only stop on terrain.
        if (mob.getLiftable() instanceof LiftableBlock) {
            // Thrown blocks never hit mobs
            return false;
        }

        Collidable2D mobShape = CollidableUtil.translate(
                mob.getBounds(), mob.getPosition());
        for (Mob target : scene.getMobs()) {
            if (!target.hasSoul()) {
                // A mob without a soul is a target only if its damage bounds are a different
                // object from its bounds. This compares references.
                if (target.getDamageBounds() == target.getBounds()) {
                    continue;
                }
            }
            if (target.getAlignment() == Mob.Alignment.NEUTRAL) {
                continue;
            }
            // Potions can strike any non-neutral mob, while other objects strike only mobs whose
            // alignment opposes the thrower's.
            if (mob.getLiftable() instanceof LiftablePotion ||
                mob.getAlignment().opposes(target.getAlignment()))
            {
                Collidable2D weakspot = CollidableUtil.translate(
                        getWeakSpot(target), target.getPosition());
                if (Collision2D.collide(weakspot, mobShape) != null) {
                    if (target instanceof PlayerMob &&
                        mob.getLiftable() instanceof LiftablePotion)
                    {
                        // Dropping the potion on the player doesn't count
                        continue;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void takeDamage(Mob mob, double damage, String damageName,
            Vec2D damageDirection, Scene scene, IWorld game, Mob attacker)
    {
        // Ignore
    }

    @Override
    public void knockBack(Mob mob, Scene scene, IWorld game,
            Vec2D direction, double distance, boolean stop)
    {
        // Ignore
    }
}
