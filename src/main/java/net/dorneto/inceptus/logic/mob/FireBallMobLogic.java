/*
 * Drives a projectile that flies in a straight line. On its first tick it fixes a direction toward
 * the nearest enemy, skipping other fireballs, or along +y if there is none. It then moves that
 * way each tick and dies once it leaves the scene or reaches a tile the base walkability rule
 * rejects. Gravity, falling, sinking, stun and damage are all switched off, so only knockBack
 * changes its flight: it reflects the fireball and switches its side, and from then on weakTo
 * returns false.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.FireBallMob;
import net.dorneto.inceptus.model.mob.Mob;

public class FireBallMobLogic extends MobLogic {

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    @Override
    public void tick(Mob mob_, Scene scene, IWorld world) {
        FireBallMob mob = (FireBallMob)mob_;

        tickCommon(mob, scene, world);
        // The direction is set once and reused on later ticks, so the fireball does not home in.
        if (mob.getVectorDirection() == null) {
            Enemy e = getNearestEnemy(scene, mob);
            if (e != null) {
                mob.setVectorDirection(
                        e.mob.getPosition().subtract(mob.getPosition()).unit());
            } else {
                mob.setVectorDirection(new Vec2D(0, 1));
            }
        }
        step(mob, scene, world, mob.getVectorDirection());

        // Casts truncate toward zero, so x of -1.9 gives -1 and survives; with a width of 20 the
        // mob dies once x reaches 22.
        int tx = (int)mob.getX(), ty = (int)mob.getY();
        // super.walkable is called directly because this class's walkable returns true, so the
        // fireball moves over anything yet dies on tiles the base rule rejects.
        if (tx < -1 || ty < -1 || tx > scene.getWidth()+1 || ty > scene.getHeight()+1 ||
                !super.walkable(world, scene, mob, mob.getX(), mob.getY()))
            world.killMob(mob);
    }

    @Override
    protected boolean canFall(Mob mob) { return false; }
    @Override
    protected boolean canSink(Mob mob) { return false; }
    @Override
    protected boolean affectedByGravity(Mob mob) { return false; }

    private static final Set<String> WEAK_SET = new HashSet<>(Arrays.asList(
            "sword_swing", "tungsten_swing", "katana_swing", "bow_punch",
            "explosion", "missile_explosion", "swing_fire"
    ));

    @Override
    protected boolean weakTo(Mob mob_, Action action) {
        FireBallMob mob = (FireBallMob)mob_;
        if (mob.isHitByPlayer())
            return false;
        // && binds tighter than ||, so a shield action with an argument above 1 counts on its own,
        // without the base weakness check.
        return (super.weakTo(mob, action) && WEAK_SET.contains(action.id())) ||
                action.id().equals("shield") && action.getArgument() > 1;
    }

    /**
     * Damage is ignored; hits matter only through weakTo and knockBack.
     */
    @Override
    public void takeDamage(Mob mob, double damage, String damageType, Vec2D direction, Scene scene, IWorld world, Mob damageSource) {
        //do nothing
    }

    @Override
    public void knockBack(Mob mob_, Scene scene, IWorld world, Vec2D from, double distance, boolean dontStun) {
        FireBallMob mob = (FireBallMob)mob_;
        // The alignment flips even when no direction has been set yet.
        mob.setAlignment(mob.getAlignment().opposite());
        mob.resetActions();

        Vec2D v = mob.getVectorDirection();
        if (v != null) {
            // reflect the direction about the nearest cardinal axis of the hit
            Vec2D u = from.nearestCardinalDirection().toVec2D();
            // Uses v - 2(v·u)u; for v (1, 0) and u (-1, 0), v·u is -1, giving (-1, 0).
            mob.setVectorDirection(v.subtract(u.multiply(2*v.dot(u))));
            mob.setHitByPlayer(true);
        }
    }

    @Override
    protected boolean walkable(IWorld world, Scene scene, Mob mob, double x, double y) {
        return true;
    }

    @Override
    protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world, double x, double y) {
        return false;
    }

    @Override
    protected boolean includeAsNearestEnemy(Mob from, Mob mob) {
        return super.includeAsNearestEnemy(from, mob) && !(mob instanceof FireBallMob);
    }
}
