/*
 * Runs each bomb mob through an integer state machine: 0 normal, 1 armed, 2 glowing and 3 explode.
 * tick calls tickCommon and then dispatches on the state. Kamikaze bombs walk in their facing
 * direction and explode when the owner presses a fresh action button, when a step fails, or when
 * they touch an opposing mob. Mines arm once no same-alignment non-bomb mob is near, then glow
 * when any non-bomb mob comes near. Other kinds glow after the kind's fuse1 and then explode after
 * its fuse2. Explosions replace the bomb in the scene, and any damage sets one off at once.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.mob.effect.GrowthEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.BombMob.Kind;
import net.dorneto.inceptus.model.mob.ExplosionMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.util.Key;

public class BombMobLogic extends MobLogic {

    /**
     * Bombs report no stun state, leaving tick's switch over states 0 to 3 as their only states.
     */
    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    /**
     * Kamikaze bombs act every tick from here, mines wait to arm, and every other kind counts down
     * its first fuse.
     */
    public void handleStateNormal(Mob mob, Scene scene, IWorld world) {
        BombMob bomb = (BombMob) mob;
        if (bomb.getKind() == Kind.KAMIKAZE)
            tickKamikaze(bomb, scene, world);
        else if (bomb.getKind() == Kind.MINE) {
            // A mine stays unarmed while any same-alignment non-bomb mob is within one unit,
            // distance exactly 1 included, and it arms on the first tick where none is.
            boolean someoneTooClose = false;
            for (Mob other : scene.getMobs()) {
                // Skipping bombs also skips this mine itself, which is always at distance 0 from
                // its own position.
                if (other instanceof BombMob)
                    continue;
                if (other.getAlignment() != bomb.getAlignment())
                    continue;
                if (other.getPosition().distanceTo(bomb.getPosition()) <= 1) {
                    someoneTooClose = true;
                    break;
                }
            }
            if (!someoneTooClose)
                setStateArmed(mob, scene, world);
        }
        else {
            // The state duration is compared strictly, so with a fuse1 of 500 the bomb starts
            // glowing on the first tick where the duration reaches 501.
            if (bomb.getStateDuration() > bomb.getKind().fuse1)
                setStateGlowing(mob, scene, world);
        }
    }

    public void tickKamikaze(BombMob mob, Scene scene, IWorld world) {
        // Only an owned kamikaze can be steered or detonated by hand; without an owner it keeps
        // its facing and relies on contact to explode.
        if (mob.getOwner() != null) {
            // adjust direction
            IGameControls.IPlayerControls controls =
                    world.getPlayer().getControls().getPlayerControls().get(mob.getOwner());
            // When several direction keys are held, the first match in the order up, right, down,
            // left wins; with none held the facing is kept.
            if (controls.isControlDown(Key.UP))
                mob.setDirectionFacing(Direction.N);
            else if (controls.isControlDown(Key.RIGHT))
                mob.setDirectionFacing(Direction.E);
            else if (controls.isControlDown(Key.DOWN))
                mob.setDirectionFacing(Direction.S);
            else if (controls.isControlDown(Key.LEFT))
                mob.setDirectionFacing(Direction.W);

            // detonate?
            Key[] buttons = {
                    Key.ACTION_SWORD, Key.ACTION_SHIELD, Key.ACTION_X, Key.ACTION_Y, Key.ACTION_B,
            };
            for (Key button : buttons) {
                // A button counts only when it is down and changing, so a press that was already
                // held before this tick does not detonate the bomb.
                if (controls.isControlDown(button) && controls.isControlChanging(button)) {
                    explode(mob, scene, world);
                    // The bomb has just been removed from the scene, so it must not go on to step
                    // or check contacts.
                    return;
                }
            }
        }

        // walk forward or explode on contact
        if (!step(mob, scene, world, mob.getDirectionFacing())) {
            // A failed step, such as running into something, detonates the bomb instead of leaving
            // it stuck in place.
            explode(mob, scene, world);
            return;
        }

        // The bomb's own bounds are used for contact, doubled under the growth effect and then
        // moved to its position in the scene.
        Collidable2D bounds = mob.getBounds();
        if (mob.getEffects().has(GrowthEffect.instance())) {
            bounds = CollidableUtil.scale(bounds, 2);
        }
        bounds = CollidableUtil.translate(bounds, mob.getPosition());

        for (Mob mob2 : scene.getMobs()) {
            // Only mobs whose alignment opposes the bomb's can set it off; friendly and neutral
            // mobs are walked past.
            if (!mob2.getAlignment().opposes(mob.getAlignment()))
                continue;
            // Potion puddles are never a trigger, even when they are aligned against the bomb.
            if (mob2 instanceof PotionPuddleMob)
                continue;
            // The other mob's damage bounds, not its plain bounds, are tested, scaled and placed
            // the same way as the bomb's.
            Collidable2D bounds2 = mob2.getDamageBounds();
            if (mob2.getEffects().has(GrowthEffect.instance()))
                bounds2 = CollidableUtil.scale(bounds2, 2);
            bounds2 = CollidableUtil.translate(bounds2, mob2.getPosition());
            if (Collision2D.collide(bounds, bounds2) != null) {
                explode(mob, scene, world);
                // One contact is enough; the loop stops because the bomb is already gone from the
                // scene.
                break;
            }
        }
    }

    @Override
    public void knockBack(Mob mob, Scene scene, IWorld world,
                          Vec2D direction, double distance, boolean momentum)
    {
        // A kamikaze explodes when knocked back instead of being pushed; other kinds use the
        // normal knockback.
        BombMob bomb = (BombMob) mob;
        if (bomb.getKind() == Kind.KAMIKAZE)
            explode(mob, scene, world);
        else
            super.knockBack(mob, scene, world, direction, distance, momentum);
    }

    public void handleStateArmed(Mob mob, Scene scene, IWorld world) {
        BombMob bomb = (BombMob) mob;
        // Once armed, a mine reacts to any non-bomb mob within one unit whatever its alignment,
        // unlike the arming check, which only looks at its own side.
        if (bomb.getKind() == Kind.MINE) {
            for (Mob other : scene.getMobs()) {
                if (other instanceof BombMob)
                    continue;
                if (other.getPosition().distanceTo(bomb.getPosition()) <= 1) {
                    setStateGlowing(bomb, scene, world);
                    return;
                }
            }
        }
        else {
            // Non-mine kinds that are in state 1 keep running the normal-state logic, so their
            // fuse still counts down.
            handleStateNormal(mob, scene, world);
        }
    }

    @Override
    protected boolean canFall(Mob mob) {
        // Kamikaze bombs never fall; other kinds fall only where the base rule allows it.
        return ((BombMob) mob).getKind() != Kind.KAMIKAZE && super.canFall(mob);
    }

    @Override
    protected boolean affectedByGravity(Mob mob) {
        // Kamikaze bombs ignore gravity, which lets them walk straight along their facing.
        return ((BombMob) mob).getKind() != Kind.KAMIKAZE && super.affectedByGravity(mob);
    }

    public void setStateArmed(Mob mob, Scene scene, IWorld world) {
        // State 1 is the armed case in tick's switch.
        mob.setState(1);
    }

    public void setStateGlowing(Mob mob, Scene scene, IWorld world) {
        // State 2 is the glowing case in tick's switch, and the state duration restarts the count
        // for fuse2.
        mob.setState(2);
    }

    public void handleStateGlowing(Mob mob, Scene scene, IWorld world) {
        // The second fuse is compared strictly, like fuse1, against the time spent glowing.
        if (mob.getStateDuration() > ((BombMob) mob).getKind().fuse2)
            explode(mob, scene, world);
    }

    public void explode(Mob mob, Scene scene, IWorld world) {
        // The bomb is removed before any explosion is added, so the explosions are spawned in its
        // place.
        scene.removeMob(mob.id);

        BombMob bomb = (BombMob) mob;
        // A cross bomb spawns the whole set of explosions built from it, while every other kind
        // spawns a single explosion.
        if (bomb.getKind() == Kind.CROSS) {
            for (ExplosionMob explosion : ExplosionMob.createCrossExplosions(bomb))
                scene.addMob(explosion);
        }
        else {
            ExplosionMob explosion = new ExplosionMob(bomb);
            scene.addMob(explosion);
        }
    }

    @Override
    public void takeDamage(Mob mob, double damage, String damageType,
                           Vec2D effectOrigin, Scene scene, IWorld world,
                           Mob attacker) {
        // Any damage, whatever its amount, type or source, detonates the bomb.
        explode(mob, scene, world);
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        tickCommon(mob, scene, world);
        // State -102 is folded into state 0 before the switch, because the switch has no case for
        // it.
        if (mob.getState() == -102)
            mob.setState(0);
        switch (mob.getState()) {
            case 0: handleStateNormal(mob, scene, world); break;
            case 1: handleStateArmed(mob, scene, world); break;
            case 2: handleStateGlowing(mob, scene, world); break;
            // State 3 explodes on the first tick it is seen; states outside 0 to 3 do nothing
            // here.
            case 3: explode(mob, scene, world); break;
        }
    }

}
