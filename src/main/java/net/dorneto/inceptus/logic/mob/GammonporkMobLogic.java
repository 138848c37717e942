/*
 * Runs a boss through a state machine kept in the mob's state number. State 0 waits until the
 * nearest enemy is well inside the scene. State 1 walks in the facing direction and turns
 * clockwise at walls. State 2 spins, bouncing off walls with the velocity knockBack stored, until
 * a bounce after SPIN_DURATION returns it to walking. Stun starts the spin, and in both moving
 * states it periodically drops bombs around itself. Explosion actions never count as a weakness.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.GammonporkBossMob;
import net.dorneto.inceptus.model.mob.LiftableObject;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ThrownLiftableMob;

public class GammonporkMobLogic extends DirectionalMobLogic {

    public static final int DEATH_DURATION = 1000, SPIN_DURATION = 5000,
            POOP_PERIOD = 500;
    public static final double SPEED_NORMAL = 0.2, SPEED_SPIN = 0.4;

    @Override
    protected boolean isFlammable() { return true; }

    public void handleStateWait(GammonporkBossMob mob, Scene scene, IWorld world) {
        Enemy e = getNearestEnemy(scene, mob);
        if (e != null) {
            Vec2D p = e.mob.getPosition();
            // The target must lie strictly between 1 and width minus 2 on x, and between 1 and
            // height minus 2 on y.
            if (p.x > 1 && p.y > 1 && p.x < scene.getWidth()-2 && p.y < scene.getHeight()-2) {
                mob.setAnimated(true);
                setStateNormal(mob, scene, world);
            }
        }
    }

    public void maybePoop(GammonporkBossMob mob, Scene scene, IWorld world, boolean randomFacing) {
        // A drop happens when the state duration falls in the first 30 of each POOP_PERIOD, e.g.
        // at 1010, since 1010 % 500 is 10; each tick inside that window drops one.
        if (mob.getStateDuration() % POOP_PERIOD < 30) {
            // The counter gives each bomb from this mob a distinct id.
            String id = mob.id+"-poop-"+mob.getPoops();
            mob.setPoops(mob.getPoops()+1);
            ThrownLiftableMob poop = new ThrownLiftableMob(id, LiftableObject.BOMB,
                                                           Direction.O);
            poop.setAlignment(Mob.Alignment.EVIL);
            poop.setZ(0.5);
            double x = mob.getX(), y = mob.getY();
            // Offsets place the bomb relative to the facing: quarter-tile steps on y, plus a whole
            // tile on x for E and W.
            switch (mob.getDirectionFacing()) {
            case S: y -= 3.0 * 0.25; break;
            case N: y += 2.0 * 0.25; break;
            case E: x -= 1.0; y += 2.0 * 0.25; break;
            case W: x += 1.0; y += 2.0 * 0.25; break;
            case O: y -= 1.0 * 0.25; break;
            }
            poop.setPosition(new Vec2D(x, y));
            // While spinning the bomb gets a random cardinal facing; while walking it gets O.
            if (randomFacing)
                poop.setDirectionFacing(Direction.CARDINALS[
                        (int)(random(mob)*Direction.CARDINALS.length)]);
            else
                poop.setDirectionFacing(Direction.O);
            scene.addMob(poop);
            world.playSound(SoundConfigRegistry.usageKey(
                    "/mobs/gammonporkProduceBomb"), scene.id);
        }
    }

    public void setStateNormal(GammonporkBossMob mob, Scene scene, IWorld world) {
        mob.setState(1);
        mob.setBaseSpeed(SPEED_NORMAL);
    }
    public void handleStateNormal(GammonporkBossMob mob, Scene scene, IWorld world) {
        maybePoop(mob, scene, world, false);
        // A blocked step counts as a wall: the boss turns clockwise and re-enters walking.
        if (!step(mob, scene, world, mob.getDirectionFacing())) {
            world.playSound(SoundConfigRegistry.usageKey(
                    "/mobs/gammonporkHitWall"), scene.id);
            mob.setDirectionFacing(mob.getDirectionFacing().nextClockwise());
            setStateNormal(mob, scene, world);
        }
    }

    public void setStateSpin(GammonporkBossMob mob, Scene scene, IWorld world) {
        mob.setState(2);
        mob.setBaseSpeed(SPEED_SPIN);
        mob.setDirectionFacing(Direction.S);
    }
    public void handleStateSpin(GammonporkBossMob mob, Scene scene, IWorld world) {
        maybePoop(mob, scene, world, true);
        boolean hit = false;

        // x and y are stepped separately so each blocked component is reflected on its own.
        Vec2D v = mob.getVelocity();

        if (!step(mob, scene, world, new Vec2D(v.x, 0))) {
            v = new Vec2D(-v.x, v.y);
            hit = true;
        }

        if (!step(mob, scene, world, new Vec2D(0, v.y))) {
            v = new Vec2D(v.x, -v.y);
        }

        if (v != mob.getVelocity()) {
            world.playSound(SoundConfigRegistry.usageKey(
                    "/mobs/gammonporkSpinningHitWall"), scene.id);
            mob.setVelocity(v);

            // hit records an x bounce, and it wins over a y bounce when picking the new facing: an
            // x velocity reflected to -0.3 gives facing E.
            if (mob.getStateDuration() > SPIN_DURATION) {
                if (hit) {
                    if (v.x < 0)
                        mob.setDirectionFacing(Direction.E);
                    else
                        mob.setDirectionFacing(Direction.W);
                } else {
                    if (v.y < 0)
                        mob.setDirectionFacing(Direction.S);
                    else
                        mob.setDirectionFacing(Direction.N);
                }
                setStateNormal(mob, scene, world);
            }
        }
    }

    @Override
    public void tick(Mob mob_, Scene scene, IWorld world) {
        GammonporkBossMob mob = (GammonporkBossMob)mob_;

        tickCommon(mob, scene, world);
        switch (mob.getState()) {
        case 0:
            handleStateWait(mob, scene, world); break;
        case 1:
            handleStateNormal(mob, scene, world); break;
        case 2:
            handleStateSpin(mob, scene, world); break;
        default:
            break;
        }
    }

    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
        // A stun while already spinning does not restart the spin.
        if (mob.getState() != 2)
            setStateSpin((GammonporkBossMob) mob, scene, world);
    }

    @Override
    public void knockBack(Mob mob_, Scene scene, IWorld world, Vec2D d, double distance, boolean dontStun) {
        // Knock-backs flagged dontStun leave velocity and jumping untouched.
        if (dontStun)
            return;
        GammonporkBossMob mob = (GammonporkBossMob)mob_;
        // This vector is the velocity handleStateSpin moves by.
        mob.setVelocity(d);
        if (mob.isGrounded())
            setJumping(world, mob, 1);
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
    protected boolean includeAsNearestEnemy(Mob mob, Mob target) {
        // Only targets with x in [1, 19) and y in [1, 10) count, whatever the scene size.
        return target.getX() >= 1 && target.getY() >= 1 &&
                target.getX() < 19 && target.getY() < 10;
    }

    @Override
    protected boolean weakTo(Mob mob, Action action) {
        return super.weakTo(mob, action) && !action.id().equals("explosion");
    }
}
