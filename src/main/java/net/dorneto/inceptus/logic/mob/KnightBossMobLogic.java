/*
 * Drives a boss through a per-tick state machine: tick runs shared upkeep, then a handler chosen
 * by stage (from remaining hearts) and by the mob's numeric state. Each setState method switches
 * state, sets base speed and calls resetWeapons so the sword and shield actions match the new
 * state and facing. In stage 1 the boss lines up with the nearest enemy, charges, and is stunned
 * when a charge step fails. In stage 2 it bounces while summoning crab knights, then reuses the
 * stage 1 handlers.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Actions;
import net.dorneto.inceptus.model.mob.CrabKnightMob;
import net.dorneto.inceptus.model.mob.KnightBossMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.model.screeneffect.EffectWithDuration;
import net.dorneto.inceptus.model.screeneffect.ShakeScreenEffect;

public class KnightBossMobLogic extends DirectionalMobLogic {
    public static final double NORMAL_SPEED = 0.125;
    public static final double STUN_SPEED = -0.1875;
    public static final double CHARGING_SPEED = 0.25;
    public static final int DEATH_DURATION = 1000;
    public static final int STUN_DURATION = 1500;
    public static final int SUMMONING_DURATION = 2000;
    @Override
    protected boolean isFlammable() {
        return true;
    }

    /**
     * Hearts above 1 give stage 1 and anything else gives stage 2, so 1.5 hearts is stage 1 while
     * 1 or 0.5 hearts is stage 2.
     */
    public int getStage(Mob mob) {
        if (mob.getHearts() > 1) return 1;
        return 2;
    }

    private void turn(Mob mob, Scene scene, IWorld world, Direction dir) {
        mob.setDirectionFacing(dir);
        resetWeapons(mob, scene, world);
    }

    /**
     * Called after every state change and turn so the weapons match the current state, stage and
     * facing.
     */
    private void resetWeapons(Mob mob, Scene scene, IWorld world) {
        mob.getActions().remove("giant_sword_thrust");
        mob.getActions().add(new Action("giant_sword_thrust", mob.getDirectionFacing()));

        Action shield = mob.getActions().get("giant_shield");
        if (shield != null) {
            shield.setDirection(mob.getDirectionFacing());
        }

        Actions actions = mob.getActions();
        Action shield0 = actions.get("giant_shield");
        actions.remove("giant_sword_thrust");
        actions.remove("giant_shield");
        // Stunned (state 4): no sword and no shield.
        if (mob.getState() == 4) return;
        // The sword thrust exists only while charging (state 2).
        if (getStage(mob) < 3 && mob.getState() == 2) {
            actions.add(new Action("giant_sword_thrust", mob.getDirectionFacing()));
        }
        // Only stage 1 re-adds the shield. In later stages the break effect plays just on the call
        // that still found one, because the shield is not re-added.
        if (getStage(mob) < 2) {
            actions.add(new Action("giant_shield", mob.getDirectionFacing()));
        } else if (shield0 != null) {
            shieldBreakEffect(mob, scene, world);
        }
    }

    /**
     * Spawns a particle mob, with an id built from the boss id, at the boss's position and plays
     * the break sound to the scene.
     */
    protected void shieldBreakEffect(Mob mob, Scene scene, IWorld world) {
        ParticleEffectMob smoke = new ParticleEffectMob(scene.makeMobId("shield-break-" + mob.id),
            0);
        smoke.setPosition(mob.getPosition());
        scene.addMob(smoke);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/knightBossShieldBreak"), scene.id);
    }

    @Override
    public void setStateNormal(Mob mob, Scene scene, IWorld world) {
        super.setStateNormal(mob, scene, world);
        mob.setBaseSpeed(NORMAL_SPEED * ((KnightBossMob) mob).getSpeedMultiplier());
        mob.setAnimated(true);
        resetWeapons(mob, scene, world);
    }

    /**
     * With multiplier 1 the result closes the smaller gap so the boss comes into line. With -1 the
     * comparison flips and the result points along the larger gap, toward the enemy. Example:
     * delta (5, 2) gives S with 1 and E with -1, and equal gaps give E or W either way.
     */
    private Direction directionToLineUp(Vec2D ourPosi, Vec2D theirPosi, int multiplier) {
        Vec2D delta = theirPosi.subtract(ourPosi);
        if (multiplier*Math.abs(delta.x) > multiplier*Math.abs(delta.y)) {
            if (delta.y > 0) return Direction.S;
            else return Direction.N;
        } else {
            if (delta.x > 0) return Direction.E;
            else return Direction.W;
        }
    }

    /**
     * Turns to close the smaller gap to the nearest enemy, then lines up, or summons in stage 2,
     * since tickStage2 routes state 0 here. With no enemy nothing changes.
     */
    public void handleStage1StateNormal(Mob mob, Scene scene, IWorld world) {
        Enemy e = getNearestEnemy(scene, mob);
        if (e == null) return;
        Direction desiredDir = directionToLineUp(mob.getPosition(), e.mob.getPosition(), 1);
        turn(mob, scene, world, desiredDir);
        if (getStage(mob) == 2) setStateSummoning(mob, scene, world);
        else setStateLineUp(mob, scene, world);
    }

    public void setStateLineUp(Mob mob, Scene scene, IWorld world) {
        mob.setState(1);
        mob.setBaseSpeed(NORMAL_SPEED * ((KnightBossMob) mob).getSpeedMultiplier());
        resetWeapons(mob, scene, world);
    }

    protected boolean isLinedUp(Vec2D ourPosi, Vec2D theirPosi) {
        return Math.abs(ourPosi.x - theirPosi.x) < 1 || Math.abs(ourPosi.y - theirPosi.y) < 1;
    }

    public void handleStage1StateLineUp(Mob mob, Scene scene, IWorld world) {
        Enemy e = getNearestEnemy(scene, mob);
        // Walks in the facing direction until the nearest enemy is within one unit on either axis,
        // then charges straight at it.
        if (e != null && isLinedUp(mob.getPosition(), e.mob.getPosition())) {
            // Face the enemy and charge
            Direction desiredDir = directionToLineUp(mob.getPosition(), e.mob.getPosition(), -1);
            turn(mob, scene, world, desiredDir);
            setStateCharging(mob, scene, world);
        } else if (!step(mob, scene, world, mob.getDirectionFacing())) {
            setStateNormal(mob, scene, world);
        }
    }

    /**
     * State 4 pairs a negative base speed with a jump and a screen shake effect of duration 64,
     * and resetWeapons then removes both weapons.
     */
    public void setStateStunned(Mob mob, Scene scene, IWorld world) {
        mob.setState(4);
        mob.setAnimated(true);
        mob.setBaseSpeed(STUN_SPEED * ((KnightBossMob) mob).getSpeedMultiplier());
        setJumping(world, mob, 1);
        scene.setScreenEffect(new EffectWithDuration(64L, scene,
                new ShakeScreenEffect(scene, 8, 10.0)));
        resetWeapons(mob, scene, world);
    }

    /**
     * Stores the unit vector to the nearest enemy, or null when there is none; stage2Charge
     * follows it and returns early on null.
     */
    public void setStateCharging(Mob mob, Scene scene, IWorld world) {
        mob.setState(2);
        mob.setBaseSpeed(CHARGING_SPEED * ((KnightBossMob) mob).getSpeedMultiplier());
        resetWeapons(mob, scene, world);

        // Keep track of the direction in which we started charging
        Enemy e = getNearestEnemy(scene, mob);
        if (e != null) {
            Vec2D deltaPosi = e.mob.getPosition().subtract(mob.getPosition());
            ((KnightBossMob) mob).setChargeDirection(deltaPosi.unit());
        } else {
            ((KnightBossMob) mob).setChargeDirection(null);
        }
    }

    public void handleStage1StateCharging(Mob mob, Scene scene, IWorld world) {
        // A failed step counts as hitting a wall and stuns the boss.
        if (!step(mob, scene, world, mob.getDirectionFacing())) {
            world.playSound(SoundConfigRegistry.usageKey("/mobs/knightBossHitWall"), scene.id);
            setStateStunned(mob, scene, world);
        }
    }

    public void handleStage1StateStunned(Mob mob, Scene scene, IWorld world) {
        // Recovers after STUN_DURATION, and until then it steps only while canJump is false.
        if (mob.getStateDuration() > STUN_DURATION) {
            setStateNormal(mob, scene, world);
        } else if (!canJump(world, mob)) {
            step(mob, scene, world, mob.getDirectionFacing());
        }
    }

    /**
     * A no-op, so the inherited stun leaves the boss's own states alone.
     */
    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
        // Stunning is handled by the boss's own states
    }

    public void tickStage1(Mob mob, Scene scene, IWorld world) {
        // States 3 and 5 have no case here and do nothing this tick.
        switch (mob.getState()) {
            case 0:
                handleStage1StateNormal(mob, scene, world);
                break;
            case 1:
                handleStage1StateLineUp(mob, scene, world);
                break;
            case 2:
                handleStage1StateCharging(mob, scene, world);
                break;
            case 4:
                handleStage1StateStunned(mob, scene, world);
                break;
            default:
        }
    }

    /**
     * Moves along the stored charge vector, forward with multiplier 1 and backward with -1, after
     * turning to its nearest cardinal direction.
     */
    private void stage2Charge(Mob mob, Scene scene, IWorld world, int multiplier) {
        Vec2D chargeDirection = ((KnightBossMob) mob).getChargeDirection();
        if (chargeDirection == null) return;
        turn(mob, scene, world, chargeDirection.nearestCardinalDirection());
        Vec2D direction = chargeDirection.multiply(multiplier);
        // X and Y are stepped separately, so (0.6, 0.8) becomes (0.6, 0) then (0, 0.8). If the X
        // step fails, the Y step is not tried.
        Vec2D dirX = new Vec2D(1, 0), dirY = new Vec2D(0, 1);
        if (!step(mob, scene, world, dirX.multiply(direction.dot(dirX)))
                || !step(mob, scene, world, dirY.multiply(direction.dot(dirY)))) {
            // Only a blocked forward charge re-aims, and a blocked retreat just stops.
            if (multiplier > 0) {
                // Blocked while charging: aim at the enemy again
                setStateCharging(mob, scene, world);
            }
        }
    }

    /**
     * Retreats along the charge vector until the state has lasted STUN_DURATION and the boss is
     * not taking damage, then faces the enemy and charges.
     */
    public void handleStage2StateNormal(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() >= STUN_DURATION && !mob.takingDamage()) {
            Enemy e = getNearestEnemy(scene, mob);
            if (e == null) return;

            Direction desiredDir = directionToLineUp(mob.getPosition(), e.mob.getPosition(), -1);
            turn(mob, scene, world, desiredDir);
            setStateCharging(mob, scene, world);
        } else {
            stage2Charge(mob, scene, world, -1);
        }
    }

    public void handleStage2StateCharging(Mob mob, Scene scene, IWorld world) {
        stage2Charge(mob, scene, world, 1);
    }

    /**
     * Raises jump velocity to 0.3, and handleStateSummoning restores 0.1 when summoning ends.
     */
    public void setStateSummoning(Mob mob, Scene scene, IWorld world) {
        mob.setState(5);
        mob.setJumpVelocity(0.3);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/knightBossSummoningBounce"), scene.id);
        setJumping(world, mob, 1);
        Enemy e = getNearestEnemy(scene, mob);
        if (e == null) return;
        mob.setDirectionFacing(e.mob.getPosition().subtract(mob.getPosition()).nearestCardinalDirection());
    }

    /**
     * On each tick where canJump holds, shakes the screen and spawns a half-heart crab knight at z
     * equal to the scene height. Past SUMMONING_DURATION the last spawn ends in lining up;
     * otherwise the boss jumps again.
     */
    public void handleStateSummoning(Mob mob, Scene scene, IWorld world) {
        if (canJump(world, mob)) {
            scene.setScreenEffect(new EffectWithDuration(64L, scene,
                    new ShakeScreenEffect(scene, 8, 10.0, Direction.S)));
            world.playSound(SoundConfigRegistry.usageKey("/mobs/knightBossSummoningBounce"), scene.id);
            world.playSound(SoundConfigRegistry.usageKey("/mobs/knightBossSummoningBoom"), scene.id);
            CrabKnightMob knight = new CrabKnightMob(scene.makeMobId());
            knight.setZ(scene.getHeight());
            // Picks a tile inside a one-tile border, centred by +0.5: width 20 with a random value
            // in [0, 1) gives (int)(r * 18) in 0..17, so x is 1.5 to 18.5.
            int posiX = (int)(random(mob) * (scene.getWidth() - 2)) + 1;
            int posiY = (int)(random(mob) * (scene.getHeight() - 2)) + 1;
            knight.setPosition(new Vec2D(posiX + 0.5, posiY + 0.5));
            knight.setHearts(0.5);
            // The boss's slow effect carries over to each knight.
            if (mob.getEffects().has(SlowEffect.instance())) {
                knight.getEffects().add(new ActiveEffect(
                    mob.getEffects().get(SlowEffect.instance())));
            }
            scene.addMob(knight);
            if (mob.getStateDuration() > SUMMONING_DURATION) {
                mob.setJumpVelocity(0.1);
                setStateLineUp(mob, scene, world);
            } else {
                setJumping(world, mob, 1);
            }
        }
    }

    public void tickStage2(Mob mob, Scene scene, IWorld world) {
        if (mob.getState() == 5) {
            handleStateSummoning(mob, scene, world);
        } else {
            tickStage1(mob, scene, world);
        }
    }

    public void setStateSpinSword(Mob mob, Scene scene, IWorld world) {
        mob.setState(3);
        resetWeapons(mob, scene, world);
        mob.setAnimated(true);
    }

    public void handleStage3StateNormal(Mob mob, Scene scene, IWorld world) {
        setStateSpinSword(mob, scene, world);
    }

    /**
     * Frame mod 3 picks the kind: 0 inverted thrust, 1 thrust, 2 diagonal.
     */
    private String frameSwordKind(int frame) {
        switch (frame % 3) {
            case 0: return "giant_sword_thrust_inverted";
            case 1: return "giant_sword_thrust";
            case 2: default: return "giant_sword_diagonal";
        }
    }

    public void handleStage3StateSpinSword(Mob mob, Scene scene, IWorld world) {
        Actions actions = mob.getActions();
        final int frames = 12, frameDur = 1000;
        // Twelve frames per 1000 units of state duration, cycling; duration 800 gives 800 * 12 /
        // 1000 = 9, so frame 9 and direction index 3.
        int frame = (int)((mob.getStateDuration() * frames / frameDur) % frames);
        Direction dir = Direction.values()[frame / 3];
        // For W the two low bits flip, so frames 9, 10, 11 become 10, 9, 8, which swaps the first
        // two sword kinds.
        frame = frame ^ (dir == Direction.W ? 3 : 0);
        String kind = frameSwordKind(frame);
        // Ids are collected first so no action is removed while iterating; only the current kind
        // and touch survive.
        List<String> remove = new ArrayList<String>(actions.size());
        for (Action a: actions) {
            if (!a.id().equals(kind) && !a.id().equals("touch")) remove.add(a.id());
        }
        for (String id: remove) {
            actions.remove(id);
        }
        // Re-added, with the facing updated, only when missing or pointing elsewhere.
        if (actions.get(kind) == null || actions.get(kind).getDirection() != dir) {
            actions.add(new Action(kind, dir));
            mob.setDirectionFacing(dir);
        }
    }

    public void tickStage3(Mob mob, Scene scene, IWorld world) {
        switch (mob.getState()) {
            case 0:
                handleStage3StateNormal(mob, scene, world);
                break;
            case 3:
                handleStage3StateSpinSword(mob, scene, world);
                break;
            case 4:
                setStateNormal(mob, scene, world);
                break;
            default:
        }
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        tickCommon(mob, scene, world);
        switch (getStage(mob)) {
            case 1: tickStage1(mob, scene, world); break;
            case 2: tickStage2(mob, scene, world); break;
            case 3: tickStage3(mob, scene, world); break;
            default:
        }
    }

    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
        return bossDrop(mob, scene, world);
    }

    @Override
    public int getDeathDuration(Mob mob) {
        return DEATH_DURATION;
    }

    /**
     * Only enemies with x in [1, 19) and y in [1, 10) are targeted.
     */
    @Override
    protected boolean includeAsNearestEnemy(Mob mob, Mob enemy) {
        return enemy.getX() >= 1 && enemy.getY() >= 1 &&
            enemy.getX() < 19.0 && enemy.getY() < 10.0;
    }

    /**
     * Hits count only if the inherited check allows them and the boss is stunned (state 4).
     */
    @Override
    protected boolean weakTo(Mob mob, Action action) {
        if (!super.weakTo(mob, action)) return false;
        return mob.getState() == 4;
    }
}
