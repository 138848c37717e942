/*
 * Runs a lasso that grows out from its owner, grabs pickups or stuns opposing enemies, reels them
 * back, or on a grappleable block pulls the owner forward. Each tick removes the lasso unless its
 * owner is in state 7, dispatches on the lasso state (0 extending, 1 shrinking, 2 grappling), then
 * rebuilds the bounds at the tip. Collision checks record the grappled mob id that shrinking drags
 * along, and finish hands control back to the owner. The frameCount and altTick fields live on the
 * logic object across ticks.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.DolphinMob;
import net.dorneto.inceptus.model.mob.LassoMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class LassoMobLogic extends DirectionalMobLogic {
    // Extension is skipped for the first two frames
    
    private int frameCount = 0;
    
    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

    @Override
    protected boolean affectedByGravity(Mob mob) {
        return false;
    }
    
    @Override
    protected boolean isFlammable() {
        return false;
    }

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    @Override
    protected boolean weakTo(Mob mob, Action target) {
        return false;
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        return false;
    }

    @Override
    public void knockBack(Mob mob, Scene scene, IWorld world, Vec2D direction,
            double distance, boolean goodDecision) {
        // Disable knockback
    }

    @Override
    public void tick(Mob mob_, Scene scene, IWorld world) {
        LassoMob mob = (LassoMob) mob_;
        tickCommon(mob, scene, world);
        
        Mob owner = scene.getMob(mob.getOwnerMobId());
        // The lasso exists only while its owner is in state 7; otherwise it removes itself and
        // skips the rest of the tick.
        if (owner == null || owner.getState() != 7) {
            scene.removeMob(mob_.id);
            return;
        }
        
        if (mob.getState() == 0) {
            extending(mob, scene, world);
        } else if (mob.getState() == 1) {
            shrinking(mob, scene, world);
        } else if (mob.getState() == 2) {
            grappling(mob, scene, world);
        }
        
        // Runs after the state handler so the bounds follow the length and facing just changed.
        resetAction(mob, scene, world);
    }

    /**
     * Removes the lasso and returns its owner to state 0 with no actions. A grappled pickup is
     * moved onto the owner, while a grappled enemy stays where shrinking left it.
     */
    public void finish(LassoMob mob, Scene scene, IWorld world) {
        scene.removeMob(mob.id);
        Mob owner = scene.getMob(mob.getOwnerMobId());
        if (owner == null) return;
        owner.setState(0);
        owner.getActions().clear();
        if (mob.getGrappledMobId() != null) {
            Mob grappled = scene.getMob(mob.getGrappledMobId());
            if (grappled instanceof PickupMob) {
                grappled.setPosition(owner.getPosition());
            }
        }
    }

    @Override
    protected boolean walkable(IWorld world, Scene scene, Mob mob, double x,
            double y) {
        return walkableIgnoringCurrentPos(world, scene, mob, x, y);
    }

    @Override
    protected boolean allowPathCorrect() {
        return false;
    }

    public enum Collision { WALL, ENEMY, ITEM, GRAPPLE };

    /**
     * Tests the lasso's weak spot at its position against pickups first, then against souled mobs
     * of an opposing alignment, counting a hit only within one unit of height. Because pickups are
     * checked first, a pickup wins over an enemy.
     */
    public Collision checkCollisionEarly(LassoMob mob, Scene scene, IWorld world) {
        Collidable2D hook = CollidableUtil.translate(getWeakSpot(mob), mob.getPosition());
        for (Mob grapple: scene.getMobs()) {
            if (!(grapple instanceof PickupMob)) continue;
            Collidable2D weak = CollidableUtil.translate(getWeakSpot(grapple), grapple.getPosition());
            if (Collision2D.collide(weak, hook) != null) {
                if (Math.abs(grapple.getZ() - mob.getZ()) < 1) {
                    mob.setGrappledMobId(grapple.id);
                    return Collision.ITEM;
                }
            }
        }

        for (Mob enemy: scene.getMobs()) {
            if (enemy.hasSoul() && mob.getAlignment().opposes(enemy.getAlignment())) {
                Collidable2D weak = CollidableUtil.translate(getWeakSpot(enemy), enemy.getPosition());
                if (Collision2D.collide(weak, hook) != null) {
                    if (Math.abs(enemy.getZ() - mob.getZ()) < 1) {
                        // Any hit stuns the enemy, but it is recorded for dragging only when
                        // grappleable.
                        stunEnemy(enemy);
                        if (enemy.isGrappleable()) {
                            mob.setGrappledMobId(enemy.id);
                        }
                        return Collision.ENEMY;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * After the mob checks, the tip is tested. Outside the scene counts as a wall, and a
     * grappleable block gives GRAPPLE when the config enables it. Otherwise the result is a wall
     * if the tip or a point half a tile or a full tile behind it is unwalkable.
     */
    public Collision checkCollisionLate(LassoMob mob, Scene scene, IWorld world) {
        Collision r = checkCollisionEarly(mob, scene, world);
        if (r != null) return r;
        
        // Check for collisions with walls
        Vec2D target = mob.getPosition().add(offset(mob));
        if (target.x < 0 || target.y < 0 ||
                target.x >= scene.getWidth() || target.y >= scene.getHeight()) {
            return Collision.WALL; // Things outside the scene are indistinguishable from walls
        }

        if (mob.config().getBoolean("grapple")) {
            if (scene.getBlockBounded((int)target.x, (int)target.y).getProperties().isGrappleable()) {
                return Collision.GRAPPLE;
            }
        }
        
        // For a facing vector d, the extra points tested are tip - d/2 and tip - d.
        Vec2D halfpos = target.subtract(mob.getDirectionFacing().toVec2D().multiply(1/2.));
        Vec2D prepos = target.subtract(mob.getDirectionFacing().toVec2D());
        
        if (!walkable(world, scene, mob, prepos.x, prepos.y) ||
            !walkable(world, scene, mob, halfpos.x, halfpos.y) ||
            !walkable(world, scene, mob, target.x, target.y)) {
            return Collision.WALL;
        }
        
        return null;
    }
    
    private boolean altTick = false;

    /**
     * Config speeds below 1 alternate 0 and 1 on each call, so the lasso advances every other
     * call.
     */
    private int getSpeed(LassoMob mob, String key) {
        int speed = mob.config().getInt(key, 1);
        if (speed < 1) {
            speed = altTick ? 1 : 0;
            altTick = !altTick;
        }
        return speed;
    }
    
    private int getSpeed(LassoMob mob) {
        return getSpeed(mob, "speed");
    }

    /**
     * Stops on any early hit; otherwise it grows one unit per speed step and tests after each,
     * halting at the first collision or the configured length limit. Example: speed 2 from length
     * 3 tries 4, then 5.
     */
    public void extending(LassoMob mob, Scene scene, IWorld world) {
        frameCount += 1;
        if(frameCount <= 2) return;
        Collision collision = checkCollisionEarly(mob, scene, world);
        if (collision != null) {
            if (collision == Collision.GRAPPLE) {
                mob.setState(2);
                return;
            }
            mob.setState(1);
            return;
        }
        // getSpeed is read once per tick, so with a fractional speed the toggle advances once per
        // tick.
        int speed = getSpeed(mob);
        for (int i = 0; i < speed; i++) {
            mob.setLength(mob.getLength() + 1.0);
            collision = checkCollisionLate(mob, scene, world);
            if (collision != null) {
                if (collision == Collision.GRAPPLE)
                    mob.setState(2);
                else
                    mob.setState(1);
                break;
            }
            Integer length = mob.config().optInt("length");
            if (length != null && mob.getLength() >= length) {
                mob.setState(1);
                break;
            }
        }
    }
    
    /**
     * Sets state -7 unless the enemy is a dolphin or already in state -1.
     */
    private void stunEnemy(Mob enemy) {
        if (enemy instanceof DolphinMob) {
            // Dolphins are immune to the lasso's stun
            return;
        }
        if (enemy.getState() != -1) {
            enemy.setState(-7);
        }
    }

    /**
     * Each shrinking or grappling tick keeps 90% of the length, and the lasso finishes at about
     * 1/2.
     */
    private static final double LASSO_RETURN_TWEEN = 0.9;
    private static final double LASSO_RETURN_MIN = 1/2.;

    /**
     * The length shrinks geometrically, for example 4 to 3.6 with morph 0.4, so 20 ticks bring 4
     * below 0.5. A grappled mob that vanished is forgotten. One that remains is re-stunned each
     * tick and its bounds centre is put on the weak spot moved forward by morph.
     */
    public void shrinking(LassoMob mob, Scene scene, IWorld world) {
        Mob grappled = null;
        if (mob.getGrappledMobId() != null) {
            grappled = scene.getMob(mob.getGrappledMobId());
            if (grappled == null) {
                mob.setGrappledMobId(null);
            }
            if (grappled != null) {
                stunEnemy(grappled);
            }
        }
        final double morph = (1 - LASSO_RETURN_TWEEN)*mob.getLength();
        mob.setLength(mob.getLength()* LASSO_RETURN_TWEEN);
        if (grappled != null) {
            if (mob.getLength() > 0 || grappled instanceof PickupMob) {
                Collidable2D collide = CollidableUtil.translate(getWeakSpot(mob),
                        mob.getPosition().add(mob.getDirectionFacing().toVec2D().multiply(morph)));
                Vec2D desiredCenter = collide.center();
                grappled.setPosition(desiredCenter.subtract(grappled.getBounds().center()));
            }
        }
        if (mob.getLength() < LASSO_RETURN_MIN) {
            finish(mob, scene, world);
        }
    }

    /**
     * Moves the lasso base forward by morph and shortens it by the same amount, so the tip stays
     * fixed, then steps the owner by that vector. It ends at length 1/2 or less, or when the owner
     * is gone.
     */
    public void grappling(LassoMob mob, Scene scene, IWorld world) {
        final double morph = (1 - LASSO_RETURN_TWEEN)*mob.getLength();
        mob.setPosition(mob.getPosition().add(mob.getDirectionFacing().toVec2D().multiply(morph)));
        mob.setLength(mob.getLength()-morph);
        if (mob.getLength() <= LASSO_RETURN_MIN) {
            finish(mob, scene, world);
            return;
        }
        
        // Pull the owner toward us
        Mob owner = scene.getMob(mob.getOwnerMobId());
        if (owner == null) {
            finish(mob, scene, world);
            return;
        }
        MobLogic logic = (MobLogic) owner.logicCache;
        Vec2D desire = owner.getPosition().add(mob.getDirectionFacing().toVec2D().multiply(morph));
        
        logic.stepBy(owner, scene, world, mob.getDirectionFacing().toVec2D().multiply(morph));
        
        // The 1/16 tolerance decides blockage, and the lasso is then re-based one tile ahead of
        // the owner and reels in.
        Vec2D reality = owner.getPosition();
        if (reality.distanceTo(desire) > 1/16.) {
            // Couldn't step far enough: we've latched onto a wall
            mob.setPosition(owner.getPosition().add(mob.getDirectionFacing().toVec2D()));
            mob.setState(1);
        }
    }
    
    /**
     * The tip sits length - 1 units along the facing, so at length 1 it coincides with the
     * position.
     */
    public Vec2D offset(LassoMob mob) {
        return mob.getDirectionFacing().toVec2D().multiply(mob.getLength() - 1);
    }
    
    /**
     * The config shape is one array or an object keyed by lowercase direction name, defaulting to
     * an empty array, and it becomes the bounds shifted to the tip.
     */
    public void resetAction(LassoMob mob, Scene scene, IWorld world) {
        JSON shape = mob.config().get("shape", JSON.array());
        if (shape.isObject()) {
            shape = shape.get(mob.getDirectionFacing().name().toLowerCase(), JSON.array());
        }
        mob.setBounds(CollidableUtil.translate(
                JSONUtil.collidableFromJSON(shape),
                offset(mob)));
        
        mob.resetAction();
    }
}
