/*
 * Moves a bullet one step along its facing on each tick and removes it from the scene once a step
 * fails. It never stuns, falls or feels gravity.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

public class BulletMobLogic extends DirectionalMobLogic {

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        tickCommon(mob, scene, world);
        // A failed step ends the bullet's life right away.
        if (!step(mob, scene, world, mob.getDirectionFacing()))
            scene.removeMob(mob.id);
    }

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    @Override
    protected boolean affectedByGravity(Mob mob) {
        return false;
    }

    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

}
