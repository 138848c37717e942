/*
 * Runs a boss as a state machine: 0 sitting, 1 running, 2 cuddle running, 3 rushing. tick calls
 * tickCommon and then the handler for the current state. The boss sits until an enemy is away from
 * the scene edges, then runs east in laps that restart from the left, dropping a fireball each
 * time the state duration passes FIREBALL_DURATION. Every third lap is a cuddle run that drops
 * hearts instead, and after it the boss rushes back and forth at the enemy's height before running
 * again. Incoming damage is doubled and fireballs are never counted as enemies.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.FireBallMob;
import net.dorneto.inceptus.model.mob.FloatyHeartMob;
import net.dorneto.inceptus.model.mob.KittyBossMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;

public class KittyBossMobLogic extends MobLogic {
    public static final int DEATH_DURATION = 1000;
    public static final int SIT_DURATION = 500;
    public static final int RUSH_DURATION = 1300;

    public static final int CUDDLE_HEART_DURATION = 333;
    public static final int FIREBALL_DURATION = 1000;
    public static final double SPEED_RUNNING = 0.2;
    public static final double SPEED_RUSHING = 1.0;
    /**
     * Evaluates to 5, the y at which each new running lap starts.
     */
    public static final double POSY_RUNNING = 7-2;


    @Override
    protected boolean isFlammable() {
        return true;
    }

    public void handleStateSitting(KittyBossMob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > SIT_DURATION) {
            Enemy nearestEnemy = getNearestEnemy(scene, mob);
            if (nearestEnemy != null) {
                Vec2D pos = nearestEnemy.mob.getPosition();
                // Starts running only when the nearest enemy is strictly more than 2 from every
                // scene edge, or the boss has already moved.
                if ((pos.x > 2 && pos.y > 2 &&
                        pos.x < scene.getWidth()-2 &&
                        pos.y < scene.getHeight()-2) ||
                        mob.hasMoved()) {
                    setStateRunning(mob, scene, world);
                }
            }
        }
    }

    public void setStateCuddleRunning(KittyBossMob mob, Scene scene, IWorld world) {
        // setStateRunning sets the speed and state 1, so the state must be overwritten with 2
        // afterwards.
        setStateRunning(mob, scene, world);
        mob.setState(2);
    }

    public void setStateRunning(KittyBossMob mob, Scene scene, IWorld world) {
        mob.setState(1);
        mob.setBaseSpeed(SPEED_RUNNING);
    }

    public void handleStateRunning(KittyBossMob mob, Scene scene, IWorld world) {
        step(mob, scene, world, Direction.E);

        // After passing width + 1 the boss wraps to x = -1 at POSY_RUNNING and every fireball in
        // the scene turns neutral.
        if (mob.getPosition().x > scene.getWidth() + 1) {
            mob.setPosition(new Vec2D(-1, POSY_RUNNING));
            setFireballsNeutral(scene);

            if (mob.getState() == 2) {
                setStateRushing(mob, scene, world);
            } else {
                // Only ordinary laps count: runs 1 and 2 stay running and run 3 is a cuddle run; a
                // cuddle lap leads into a rush without counting, so the next cuddle run comes at
                // 6.
                mob.setRuns(mob.getRuns()+1);
                if (mob.getRuns() % 3 == 0)
                    setStateCuddleRunning(mob, scene, world);
                else
                    setStateRunning(mob, scene, world);
            }
        } else {
            if (mob.getState() == 2) {
                // A heart appears each time the state duration passes 333 and the duration is
                // reset; its id joins the boss id with a random value.
                if (mob.getStateDuration() > CUDDLE_HEART_DURATION) {
                    FloatyHeartMob heart = new FloatyHeartMob(
                            mob.id+"-heart-"+Double.toString(random(mob)));
                    heart.setPosition(mob.getPosition().add(0.5,0));
                    scene.addMob(heart);
                    mob.resetStateDuration();
                    world.playSound(SoundConfigRegistry.usageKey("/mobs/kittyBossProduceHeart"), scene.id);
                }
            } else if (mob.getState() == 1) {
                if (mob.getStateDuration() > FIREBALL_DURATION) {
                    FireBallMob fireball = new FireBallMob(
                            mob.id+"-fireball-"+Double.toString(random(mob)));
                    // A slowed boss copies its slow effect onto each new fireball.
                    if (mob.getEffects().has(SlowEffect.instance())) {
                        fireball.getEffects().add(
                                new ActiveEffect(
                                        mob.getEffects().get(SlowEffect.instance())));
                    }
                    fireball.setPosition(mob.getPosition().add(0.5, 0));
                    scene.addMob(fireball);
                    mob.resetStateDuration();
                    world.playSound(SoundConfigRegistry.usageKey("/mobs/kittyBossProduceFireball"), scene.id);
                }
            }
        }
    }

    public void setStateRushing(KittyBossMob mob, Scene scene, IWorld world) {
        mob.setState(3);
        mob.setDirectionFacing(Direction.W);
        mob.setBaseSpeed(SPEED_RUSHING);
        // The rush starts just past the right edge, at half the scene height, or at the nearest
        // enemy's y when there is one.
        Vec2D pos = new Vec2D(scene.getWidth()+1, scene.getHeight() / 2);
        Enemy enemy = getNearestEnemy(scene, mob);
        if (enemy != null) {
            pos = new Vec2D(pos.x, enemy.mob.getPosition().y);
        }
        mob.setPosition(pos);

        world.playSound(SoundConfigRegistry.usageKey("/mobs/kittyBossRush"), scene.id);
    }

    public void handleStateRushing(KittyBossMob mob, Scene scene, IWorld world) {
        step(mob, scene, world, mob.getDirectionFacing());
        if (mob.getPosition().x < -1 ||
            mob.getPosition().x > scene.getWidth() + 1) {

            // Each time the boss leaves the scene during a rush it turns around, until the rush
            // has lasted more than RUSH_DURATION; then a running lap starts again from the left.
            if (mob.getStateDuration() > RUSH_DURATION) {
                mob.setPosition(new Vec2D(-1, POSY_RUNNING));
                setFireballsNeutral(scene);
                setStateRunning(mob, scene, world);
            } else {
                mob.setDirectionFacing(mob.getDirectionFacing().opposite());
                world.playSound(SoundConfigRegistry.usageKey(
                        "/mobs/kittyBossRushChangeDirection"), scene.id);
            }
        }
    }

    /**
     * Sets every fireball in the scene to neutral alignment.
     */
    protected void setFireballsNeutral(Scene scene) {
        for (Mob mob : scene.getMobs()) {
            if (!(mob instanceof FireBallMob))
                continue;
            mob.setAlignment(Mob.Alignment.NEUTRAL);
        }
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        KittyBossMob kittyMob = (KittyBossMob) mob;

        tickCommon(kittyMob, scene, world);

        // Any state other than 0 to 3 gets only tickCommon.
        switch (kittyMob.getState()) {
        case 0:
            handleStateSitting(kittyMob, scene, world);
            break;

        case 1:
        case 2:
            handleStateRunning(kittyMob, scene, world);
            break;

        case 3:
            handleStateRushing(kittyMob, scene, world);
            break;
        }
    }

    @Override
    protected boolean walkable(IWorld world, Scene scene, Mob mob, double x, double y) {
        return true;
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

    @Override
    protected boolean affectedByGravity(Mob mob) {
        return true;
    }

    @Override
    protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world, double nx, double ny) {
        return false;
    }

    @Override
    public void takeDamage(Mob mob, double hearts, String damageType,
            Vec2D knockdir, Scene scene, IWorld world, Mob from) {
        // Every hit counts double, so 1 heart of damage removes 2.
        super.takeDamage(mob, 2*hearts, damageType, knockdir, scene, world, from);
    }

    @Override
    protected boolean weakTo(Mob mob, Action action) {
        // The boss is weak only to the action whose id is "fire_ball".
        return action.id().equals("fire_ball");
    }

    @Override
    protected boolean includeAsNearestEnemy(Mob mob, Mob inQuestion) {
        // Fireballs are left out, so a fireball never becomes the nearest enemy used for sitting,
        // rush height or aiming.
        return super.includeAsNearestEnemy(mob, inQuestion) &&
                !(inQuestion instanceof FireBallMob);
    }
}
