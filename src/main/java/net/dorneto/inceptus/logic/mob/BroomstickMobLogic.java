/*
 * Moves a broomstick mob between two states. In state 0 it sweeps slowly between random points of
 * the scene, and after DURATION_SWEEP it switches to state 1 and chases the nearest enemy at a
 * higher speed, bouncing whenever it is grounded. An attack falls back to sweeping when no enemy
 * is found, the enemy is very close or the enemy is taking damage. A stun also resets it to
 * sweeping. The mob can burn, and it drops a coin 70% of the time.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BroomstickMob;
import net.dorneto.inceptus.model.mob.Mob;

public class BroomstickMobLogic extends MobLogic {

    /**
     * Both durations are compared with the time spent in the current state.
     */
    public static final long DURATION_SWEEP = 3000;
    /**
     * For this long after an attack starts, the broomstick only bounces in place before moving
     * toward the enemy.
     */
    public static final long DURATION_ANGER_WAVE = 1000;

    @Override
    protected boolean isFlammable() {
        return true;
    }

    public void setStateSweeping(BroomstickMob mob, Scene scene, IWorld world) {
        mob.setState(0);
        // Sweeping is four times slower than attacking.
        mob.setBaseSpeed(0.1);
    }

    public void handleStateSweeping(BroomstickMob mob, Scene scene, IWorld world) {
        // A target within one unit counts as reached and is dropped, so a new one is picked below.
        if (mob.getTargetPos() != null && mob.getPosition().distanceTo(mob.getTargetPos()) < 1)
            mob.setTargetPos(null);

        if (mob.getTargetPos() == null) {
            // Targets keep a margin from the scene's edges; for example, in a 12-wide scene a
            // random value of 0.5 gives x = 1 + 0.5 * 10 = 6.
            mob.setTargetPos(new Vec2D(
                    1+random(mob)*(scene.getWidth()-2),
                    1+random(mob)*(scene.getHeight()-2)));
        }

        // The step follows the unit vector toward the target, so the pace is set by the base speed
        // and not by the distance.
        step(mob, scene, world, mob.getTargetPos().subtract(mob.getPosition()).unit());
        if (mob.getStateDuration() > DURATION_SWEEP)
            setStateAttacking(mob, scene, world);
        // Integer division makes this true whenever the duration modulo 1000 is below 60, for
        // example 2030 gives 30/60 = 0 and the sound plays, while 2075 gives 75/60 = 1 and it does
        // not, so the sound repeats on each tick of that window.
        if ((mob.getStateDuration()%1000)/60 == 0)
            world.playSound(SoundConfigRegistry.usageKey("/mobs/broomstickSweep"),scene.id);
    }

    public void setStateAttacking(BroomstickMob mob, Scene scene, IWorld world) {
        mob.setState(1);
        mob.setBaseSpeed(0.4);
    }

    public void handleStateAttacking(BroomstickMob mob, Scene scene, IWorld world) {
        Enemy enemy = getNearestEnemy(scene, mob);
        // Being closer than half a unit, or the target already being hurt, ends the attack just as
        // losing the target does.
        if (enemy == null || enemy.dist < 0.5 || enemy.mob.takingDamage()) {
            setStateSweeping(mob, scene, world);
        }
        else {
            if (mob.getStateDuration() > DURATION_ANGER_WAVE) {
                Vec2D dirEnemy = enemy.mob.getPosition().subtract(mob.getPosition());
                step(mob, scene, world, dirEnemy.unit());
            }
            // The jump and its sound repeat on each landing, so the attack is a run of bounces.
            if (mob.isGrounded()) {
                setJumping(world, mob, 1);
                world.playSound(SoundConfigRegistry.usageKey("/mobs/broomstickAttackBounce"),scene.id);
            }
        }
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        BroomstickMob broom = (BroomstickMob) mob;
        tickCommon(broom, scene, world);
        switch(broom.getState()) {
            case 0: handleStateSweeping(broom, scene, world); break;
            case 1: handleStateAttacking(broom, scene, world); break;
        }
    }

    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
        // 70% of deaths drop a coin; the rest drop nothing.
        if (random(mob) < 0.7)
            return ItemRegistry.generate("COIN");
        else
            return null;
    }

    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
        // A stun puts the broomstick back into sweeping, which also restores the slow speed.
        setStateSweeping((BroomstickMob) mob, scene, world);
    }

}
