/*
 * Extends a lightning strike half a unit along the mob's facing direction each tick, then rebuilds
 * its hit rectangle and queues a "shock" action; once the tip would leave the scene, the mob is
 * killed if set to autokill.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.LightningMob;
import net.dorneto.inceptus.model.mob.Mob;

public class LightningMobLogic extends MobLogic {

    @Override
    protected boolean hasStunState(Mob m) { return false; }

    public void updateBounds(LightningMob m) {
        Vec2D origin = new Vec2D(0, 0);
        Vec2D endpoint = m.getTarget().subtract(m.getPosition());
        Vec2D min = new Vec2D(Math.min(endpoint.x, origin.x), Math.min(endpoint.y, origin.y));
        Vec2D max = new Vec2D(Math.max(endpoint.x, origin.x), Math.max(endpoint.y, origin.y));
        // The box spans from the mob's position to the target, padded by half a unit per side;
        // position (2,3), target (5,1) gives offset (3,-2) and rect (-0.5,-2.5,4,3).
        m.setBounds(new Rect2D(min.x - 0.5, min.y - 0.5,
                max.x - min.x + 1, max.y - min.y + 1));
        m.getActions().add(new Action("shock", m.getBounds()));
    }

    @Override
    public void tick(Mob m, Scene s, IWorld g) {
        LightningMob mob = (LightningMob) m;
        Vec2D target = mob.getTarget().add(mob.getDirectionFacing().toVec2D().multiply(0.5));
        Rect2D sceneBounds = new Rect2D(0, 0, s.getWidth(), s.getHeight());
        // Outside the scene without autokill, the target stays put and no action is added that
        // tick.
        if(!sceneBounds.contains(target)) {
            if(mob.isAutokill()) {
                g.killMob(mob);
            }
        } else {
            mob.setTarget(target);
            // Re-action
            updateBounds(mob);
        }
    }

}
