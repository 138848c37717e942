/*
 * Runs the witch boss as an integer state machine: 0 sleeps until an enemy is well inside the
 * scene, 1 waits WAKING_DURATION, and 2 fights for FIGHT_INITIAL_DURATION. It then alternates
 * between state 3, which spawns a broomstick mob, and state 4, which spawns an eye mob. Each of
 * these switches once its child, found by an id derived from the boss id, is gone from the scene.
 * All fighting states share a random wander that jumps whenever grounded and rerolls direction
 * when blocked. Children inherit the boss's slow effect.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.BroomstickMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.WitchBossMob;
import net.dorneto.inceptus.model.mob.WitchEyeMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;

public class WitchBossMobLogic extends MobLogic {

    /**
     * Each of these is compared with getStateDuration() using a strict greater-than, so the switch
     * happens on the first tick after the value is exceeded.
     */
    public static final int DEATH_DURATION = 1000;
    public static final int WAKING_DURATION = 500;
    public static final int FIGHT_INITIAL_DURATION = 1000;

    /**
     * Left empty, so stuns have no effect on the boss.
     */
    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
    }

    /**
     * Wakes only when the nearest enemy is strictly more than 2 units inside every border. With
     * width 20, x must lie between 2 and 18.
     */
    public void handleStateSleep(WitchBossMob mob, Scene scene, IWorld world) {
        Enemy nearestEnemy = getNearestEnemy(scene, mob);

        if (nearestEnemy == null) {
            return;
        }

        Vec2D enemyPos = nearestEnemy.mob.getPosition();

        if (enemyPos.x > 2 && enemyPos.y > 2 && enemyPos.x < scene.getWidth()-2 && enemyPos.y < scene.getHeight()-2) {
            setStateWaking(mob, scene, world);
        }
    }

    public void setStateWaking(WitchBossMob mob, Scene scene, IWorld world) {
        mob.setState(1);
    }

    public void handleStateWaking(WitchBossMob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > WAKING_DURATION) {
            setStateFightingInitial(mob, scene, world);
        }
    }

    public void setStateFightingInitial(WitchBossMob mob, Scene scene, IWorld world) {
        mob.setState(2);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/witchBossStartFighting"), scene.id);
    }

    /**
     * The broomstick id is the boss id plus "-broomstick". A new one is spawned, with its sound,
     * only if no mob with that id exists, so re-entering state 3 never duplicates it. It appears
     * 0.125 above the boss on the y axis.
     */
    public void setStateFightingBroomstick(WitchBossMob mob, Scene scene, IWorld world) {
        mob.setState(3);

        if (scene.getMob(mob.id + "-broomstick") == null) {
            Mob broomstick = new BroomstickMob(mob.id + "-broomstick");
            childMobEffects(broomstick, mob);
            broomstick.setPosition(mob.getPosition().add(0.0, -0.125));
            scene.addMob(broomstick);
            world.playSound(
                    SoundConfigRegistry.usageKey("/mobs/witchBossProduceBroomstick"),
                    scene.id);
        }
    }

    /**
     * Mirrors the broomstick case with id suffix "-eye", placed 0.125 the other way on the y axis.
     */
    public void setStateFightingEye(WitchBossMob mob, Scene scene, IWorld world) {
        mob.setState(4);

        if (scene.getMob(mob.id + "-eye") == null) {
            Mob eye = new WitchEyeMob(mob.id + "-eye");
            childMobEffects(eye, mob);
            eye.setPosition(mob.getPosition().add(0.0, 0.125));
            scene.addMob(eye);
            world.playSound(
                    SoundConfigRegistry.usageKey("/mobs/witchBossProduceEye"),
                    scene.id);
        }
    }

    /**
     * A new ActiveEffect is built from the parent's slow effect, so a slowed boss spawns slowed
     * children. Other effects are not passed on.
     */
    protected void childMobEffects(Mob child, WitchBossMob parent) {
        if (parent.getEffects().has(SlowEffect.instance())) {
            child.getEffects().add(new ActiveEffect(parent.getEffects().get(SlowEffect.instance())));
        }
    }

    /**
     * pos starts at the current position, so the loop runs at least once. It samples interior tile
     * centres, e.g. x = (int)(1 + r*(width-2)) + 0.5, until one lies at least 5 units away, so the
     * scene needs such a tile. The stored direction is a unit vector toward it.
     */
    protected void chooseNewTravelDirection(WitchBossMob mob, Scene scene, IWorld world) {
        Vec2D pos = mob.getPosition();
        while (pos.distanceTo(mob.getPosition()) < 5) {
            int x = (int) (1 + random(mob)*(scene.getWidth()-2));
            int y = (int) (1 + random(mob)*(scene.getHeight()-2));
            pos = new Vec2D(x + 0.5, y + 0.5);
        }
        mob.setTravelDirection(pos.subtract(mob.getPosition()).unit());
    }

    /**
     * With no enemy in the scene the boss stands still. Otherwise a direction is chosen lazily and
     * kept until a step fails.
     */
    public void handleStateFightingCommon(WitchBossMob mob, Scene scene, IWorld world) {
        if (getNearestEnemy(scene, mob) != null) {
            if (mob.getTravelDirection() == null) {
                chooseNewTravelDirection(mob, scene, world);
            }
            
            Vec2D dir = mob.getTravelDirection();

            if (mob.isGrounded()) {
                setJumping(world, mob, 1);
            }
            if (!step(mob, scene, world, dir)) {
                chooseNewTravelDirection(mob, scene, world);
            }
        }
    }

    /**
     * Uses a non-short-circuit AND, so a step counts as successful only if both partial results
     * are true. Any blockage makes handleStateFightingCommon choose a new direction.
     */
    @Override
    protected boolean combineStepResult(boolean a, boolean b) {
        return a & b;
    }

    public void handleStateFightingInitial(WitchBossMob mob, Scene scene, IWorld world) {
        handleStateFightingCommon(mob, scene, world);

        if (mob.getStateDuration() > FIGHT_INITIAL_DURATION) {
            setStateFightingBroomstick(mob, scene, world);
        }
    }

    /**
     * States 3 and 4 hand off to each other whenever their child mob disappears, for example when
     * the eye mob removes itself on return.
     */
    public void handleStateFightingBroomstick(WitchBossMob mob, Scene scene, IWorld world) {
        handleStateFightingCommon(mob, scene, world);

        if (scene.getMob(mob.id + "-broomstick") == null) {
            setStateFightingEye(mob, scene, world);
        }
    }

    public void handleStateFightingEye(WitchBossMob mob, Scene scene, IWorld world) {
        handleStateFightingCommon(mob, scene, world);

        if (scene.getMob(mob.id + "-eye") == null) {
            setStateFightingBroomstick(mob, scene, world);
        }
    }

    /**
     * The cast requires a WitchBossMob. States outside 0 to 4 only get tickCommon.
     */
    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        WitchBossMob me = (WitchBossMob) mob;

        tickCommon(me, scene, world);
        switch (me.getState()) {
        case 0:
            handleStateSleep(me, scene, world);
            break;
        case 1:
            handleStateWaking(me, scene, world);
            break;
        case 2:
            handleStateFightingInitial(me, scene, world);
            break;
        case 3:
            handleStateFightingBroomstick(me, scene, world);
            break;
        case 4:
            handleStateFightingEye(me, scene, world);
            break;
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
    protected boolean weakTo(Mob mob, Action action) {
        return false;
    }

    @Override
    public int getDeathDuration(Mob mob) {
        return DEATH_DURATION;
    }
}
