/*
 * Drives the eye mob spawned by the witch boss. In state 0 it flies along a direction fixed on its
 * first tick toward the nearest enemy, and the stepX and stepY overrides reflect that direction
 * off walls. In state 1 it heads back to the first WitchBossMob in the scene and removes itself
 * within 1 unit, which lets the boss leave its eye state. Damage taken while a boss with logic
 * exists is passed to the boss doubled and sends the eye back.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.WitchBossMob;
import net.dorneto.inceptus.model.mob.WitchEyeMob;

public class WitchEyeMobLogic extends MobLogic {

    @Override
    protected boolean hasStunState(Mob me) {
        return false;
    }

    /**
     * The direction is computed only while null, so the eye aims at where the enemy was, not where
     * it moves. With no enemy it returns at once.
     */
    public void handleStateAttack(WitchEyeMob me, Scene scene, IWorld world) {
        if (me.getDirection() == null) {
            Enemy nearestEnemy = getNearestEnemy(scene, me);
            if (nearestEnemy == null) {
                setStateReturn(me, scene, world);
                return;
            }
            me.setDirection(nearestEnemy.mob.getPosition().subtract(me.getPosition()).unit());
        }

        // The step result is ignored because blocked axes are handled by the stepX and stepY
        // overrides.
        step(me, scene, world, me.getDirection());
    }

    @Override
    protected boolean isFlammable() {
        return true;
    }

    public void setStateReturn(WitchEyeMob me, Scene scene, IWorld world) {
        me.setState(1);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/witchEyeReturn"), scene.id);
    }

    /**
     * Without a boss the eye dies normally. Within 1 unit, e.g. a delta of (0.6, 0.6) with
     * magnitude about 0.85, it is removed directly through removeMob instead of die, so it drops
     * nothing.
     */
    public void handleStateReturn(WitchEyeMob me, Scene scene, IWorld world) {
        WitchBossMob boss = getBoss(scene);
        if (boss == null) {
            die(me, scene, world);
            return;
        }

        Vec2D delta = boss.getPosition().subtract(me.getPosition());
        if (delta.magnitude() < 1.0) {
            scene.removeMob(me.id);
            return;
        }

        step(me, scene, world, delta.unit());
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        WitchEyeMob me = (WitchEyeMob) mob;

        tickCommon(me, scene, world);
        switch (me.getState()) {
        case 0:
            handleStateAttack(me, scene, world);
            break;
        case 1:
            handleStateReturn(me, scene, world);
            break;
        }
    }

    @Override
    protected GameItem chooseDrop(Mob me, Scene scene, IWorld world) {
        // Gives a COIN when random(me) is below 0.7 and nothing otherwise.
        if (random(me) < 0.7) {
            return ItemRegistry.generate("COIN");
        } else {
            return null;
        }
    }

    /**
     * Returns the first WitchBossMob in scene order, or null if there is none.
     */
    protected WitchBossMob getBoss(Scene scene) {
        for (Mob mob: scene.getMobs()) {
            if (mob instanceof WitchBossMob) {
                return (WitchBossMob) mob;
            }
        }
        return null;
    }

    /**
     * With a boss whose logicCache is set, the eye loses no health itself. The hit is ignored
     * while the boss is already taking damage; otherwise the boss takes double, e.g. 3 becomes 6,
     * and the eye switches to return. logicCache must be a WitchBossMobLogic.
     */
    @Override
    public void takeDamage(Mob mob, double damage, String type, Vec2D dir, Scene scene, IWorld world, Mob attacker) {
        WitchBossMob boss = getBoss(scene);
        if (boss == null || boss.logicCache == null) {
            super.takeDamage(mob, damage, type, dir, scene, world, attacker);
        } else {
            if (boss.takingDamage()) {
                return;
            }
            WitchBossMobLogic bossLogic = (WitchBossMobLogic) boss.logicCache;
            bossLogic.takeDamage(boss, 2.0*damage, type, dir, scene, world, attacker);
            setStateReturn((WitchEyeMob) mob, scene, world);
        }
    }

    @Override
    protected boolean allowPathCorrect() {
        return false;
    }

    /**
     * A failed X move negates only the x component, e.g. (0.6, -0.8) becomes (-0.6, -0.8). The
     * wall sound plays on every failed X step in either state.
     */
    @Override
    protected boolean stepX(Mob mob, Scene scene, IWorld world, double stepX) {
        boolean result = super.stepX(mob, scene, world, stepX);
        WitchEyeMob me = (WitchEyeMob) mob;
        if (!result) {
            if (me.getDirection() != null) {
                me.setDirection(new Vec2D(-me.getDirection().x, me.getDirection().y));
            }
            world.playSound(SoundConfigRegistry.usageKey("/mobs/witchEyeHitWall"), scene.id);
        }
        return result;
    }

    /**
     * Same reflection on the y axis: (0.6, -0.8) becomes (0.6, 0.8) when the Y move is blocked.
     */
    @Override
    protected boolean stepY(Mob mob, Scene scene, IWorld world, double stepY) {
        boolean result = super.stepY(mob, scene, world, stepY);
        WitchEyeMob me = (WitchEyeMob) mob;
        if (!result) {
            if (me.getDirection() != null) {
                me.setDirection(new Vec2D(me.getDirection().x, -me.getDirection().y));
            }
            world.playSound(SoundConfigRegistry.usageKey("/mobs/witchEyeHitWall"), scene.id);
        }
        return result;
    }

    /**
     * Left empty, so stuns do nothing to the eye.
     */
    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
    }
}
