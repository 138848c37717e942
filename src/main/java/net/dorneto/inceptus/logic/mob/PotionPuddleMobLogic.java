/*
 * Drives a potion puddle through two states. In state 0, the puddle tests its translated bounds
 * against the weak spot of each mob in the scene every tick. Any hit applies the potion effect to
 * each matching mob and removes the puddle. Small puddles move to state 1 after LINGER_DURATION,
 * and damage from a GOOD attacker also moves state 0 to 1. State 1 removes the puddle once
 * EVAPORATE_DURATION has passed.
 */
package net.dorneto.inceptus.logic.mob;

import assets.Strings;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Util;

import platform.PlatformAPI;

public class PotionPuddleMobLogic extends MobLogic {
    public static final long LINGER_DURATION = 9*1000; // ms
    public static final long EVAPORATE_DURATION = 1*1000; // ms

    protected boolean applyPotionToNearbyMob(TunicPotion potion,
                                             Collidable2D bounds,
                                             Scene scene,
                                             IWorld world,
                                             PotionPuddleMob puddle) {
        boolean hit = false;
        for (Mob m : scene.getMobs()) {
            // A mob qualifies if it has a soul, is not neutral, and opposes the puddle; a neutral
            // puddle accepts any non-neutral mob. The mob must also be no higher than 0.5 in z and
            // have its weak spot overlap the bounds. The loop does not stop at the first hit, so
            // every qualifying mob gets its own effect.
            if (m.hasSoul()
                    && m.getAlignment() != Mob.Alignment.NEUTRAL
                    && (puddle.getAlignment().opposes(m.getAlignment())
                    || puddle.getAlignment() == Mob.Alignment.NEUTRAL)
                    && !(m.getZ() > 0.5)
                    && Collision2D.collide(
                    CollidableUtil.translate(getWeakSpot(m),
                            m.getPosition()), bounds) != null) {
                ActiveEffect ae = new ActiveEffect(
                        potion.getEffect(),
                        true, potion.getDescription().color.pindx);
                // The effect is added to the mob's list before apply runs.
                m.getEffects().add(ae);

                ae.apply(world, scene, m);

                if (m instanceof PlayerMob)
                    onPotionAppliedToPlayer(potion, (PlayerMob)m, scene, world, puddle);

                hit = true;
            }
        }
        return hit;
    }

    protected void onPotionAppliedToPlayer(TunicPotion potion, PlayerMob player,
                                           Scene scene, IWorld world, PotionPuddleMob puddle) {
        // Only puddles flagged to describe their effect do anything here. The achievement is set
        // on every player hit, but the text boxes appear only the first time the description is
        // seen.
        if (!puddle.isDescribeEffect())
            return;

        LocalPlayer lp = world.getPlayer();
        PlayerData data = world.getPlayerData();

        PlatformAPI.setAchievement("potion_" + potion.getEffect().id());
        if (!data.getKnownDescriptions().contains(potion.getDescription())) {
            GameEngine e = lp.getEngine();
            // Recording the description before the layer is pushed makes later hits skip the text.
            data.addKnownDescription(potion.getDescription());

            String msg = puddle.isSmall() ?
                    "descriptions/potions:snailEffectDescription" :
                    "descriptions/potions:effectDescription";

            TextBoxLayer tb = new TextBoxLayer(e,
                    Strings.get(msg,
                            Util.indefiniteSingularArticle(potion.getName()),
                            potion.getName()));
            // The effect's own description, when present, follows the first box as a second one.
            if (potion.getEffect().description() != null)
                tb.followedBy(new TextBoxLayer(e, potion.getEffect().description()));
            e.pushLayer(tb);
        }
    }


    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        tickCommon(mob, scene, world);

        if (mob.getState() == -102)
            mob.setState(0);

        // States -2, -3 and -4 skip all puddle behaviour for this tick.
        if (mob.getState() == -2 ||
                mob.getState() == -3 ||
                mob.getState() == -4)
            return;

        PotionPuddleMob puddle = (PotionPuddleMob)mob;
        if (puddle.getState() == 0) {
            Collidable2D bounds = CollidableUtil
                    .translate(puddle.getBounds(), puddle.getPosition());

            if (applyPotionToNearbyMob(puddle.getPotion(),
                    bounds, scene, world, puddle)) {
                // A hit removes the puddle at once, so it applies its potion on a single tick at
                // most.
                scene.removeMob(puddle.id);
            }

            // Only small puddles expire by lingering. Large ones stay in state 0 until they hit
            // something or are damaged.
            if (puddle.isSmall() &&
                    mob.getStateDuration() > LINGER_DURATION) {
                puddle.setState(1);
            }
        } else if (puddle.getState() == 1) {
            if (puddle.getStateDuration() > EVAPORATE_DURATION) {
                scene.removeMob(mob.id);
            }
        }
    }

    @Override
    protected boolean checkDamageTeam(Mob mob, Mob.Alignment attackerAlignment) {
        // Only GOOD attackers pass the team check.
        return attackerAlignment == Mob.Alignment.GOOD;
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        return super.canTakeDamage(mob, scene, world) &&
                mob.getState() == 0;
    }

    @Override
    public void takeDamage(Mob mob, double amount, String cause, Vec2D sourcePos, Scene scene, IWorld world, Mob attacker) {
        // Damage never lowers health here; it only starts evaporation, and only from state 0.
        if (mob.getState() == 0) {
            mob.setState(1);
        }
    }

    @Override
    public void knockBack(Mob m, Scene scene, IWorld world, Vec2D position, double damage, boolean actualHit) {
        return;
    }
}
