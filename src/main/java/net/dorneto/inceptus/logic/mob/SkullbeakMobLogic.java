/*
 * Flies a mob horizontally along its facing, with its y following a sine wave around a target
 * point. Once it passes 2 units beyond either scene edge, it turns around and waits a random time
 * in state 1. It then aims at the nearest enemy's position and sweeps again. The overrides remove
 * knockback, stun, falling and the edge fix, treat every position as walkable, and hold its z at
 * the preferred height.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.SkullbeakMob;

public class SkullbeakMobLogic extends MobLogic {
    private static final double FREQUENCY = 0.9;
    private static final double AMPLTIUDE = 1.0;
    private static final long MAX_WAIT = 1000;

    @Override
    protected boolean isFlammable() {
        return true;
    }

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    /**
     * Held on the logic object and set when the mob turns around. State 1 reads it to decide when
     * to fly again.
     */
    private long waitDuration;

    @Override
    public void knockBack(Mob m, Scene scene, IWorld world, Vec2D direction, double damage, boolean actualHit) {
        return;
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        SkullbeakMob m = (SkullbeakMob)mob;
        tickCommon(m, scene, world);

        // States -7 and -102 both return to 0, but -102 also anchors the target at the current
        // position.
        if (m.getState() == -7)
            m.setState(0);

        if (m.getState() == -102) {
            m.setTarget(m.getPosition());
            m.setState(0);
        }
        else if (m.getState() == 0) {
            if (m.getTarget() != null) {
                int x = m.getDirectionFacing().x;

                double newpos = m.getX() + x * m.getSpeed();
                // With target x at 0 and target y at 5, the mob is at y=5 when x=0. It reaches y=6
                // near x=1.745, since sin(0.9x) peaks at x=π/1.8.
                double newY = m.getTarget().y + Math.sin((newpos - m.getTarget().x) * FREQUENCY) * AMPLTIUDE;
                m.setPosition(new Vec2D(newpos, newY));

                // Turn around once it has flown past either edge of the scene
                if ((x <= 0 && newpos < -2) ||
                        (x >= 0 && newpos >= scene.getWidth()+2)) {
                    // The wait is uniformly random, up to 1000 ms.
                    waitDuration = (long)(MAX_WAIT * random(m));
                    m.setDirectionFacing(
                        m.getDirectionFacing().opposite());
                    m.setState(1);
                }
            }
            else {
                // Without a target, the mob goes straight to waiting, which then tries to pick
                // one.
                m.setState(1);
            }
        }
        else if (m.getState() == 1) {
            if (m.getStateDuration() > waitDuration) {

                Enemy nearest =
                        getNearestEnemy(scene, m);
                // With no enemy found, the old target is kept and the sweep repeats along it.
                if (nearest != null)
                    m.setTarget(nearest.mob.getPosition());
                m.setState(0);
            }
        }
    }

    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene,
                                  IWorld world) {
        return ItemRegistry.generate("COIN");
    }

    @Override
    protected boolean walkable(IWorld world, Scene scene,
                               Mob mob, double x, double y) {
        return true;
    }

    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

    @Override
    protected double minZ(Mob mob) {
        return ((SkullbeakMob)mob).getPreferredZ();
    }

    @Override
    protected boolean avoidsDamageByJumping(Mob mob) {
        return false;
    }

    @Override
    protected void fixOffEdge(Mob mob, Scene scene, IWorld world) {
        // no-op
    }
}
