/*
 * A stationary coil that cannot take damage, fall or be stunned. Each electrical force check
 * gathers every mob whose electric action overlaps the coil's weak point and picks one of them at
 * random as its lightning target. If there are none, the target is cleared.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.TeslaCoilMob;

public class TeslaCoilMobLogic extends MobLogic {

    @Override
    public void tick(Mob mob, Scene scene, IWorld game) {
        tickCommon(mob, scene, game);
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld game) {
        return false;
    }

    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    @Override
    protected boolean checkElectricalForce(Mob mob, Scene scene, IWorld game) {
        TeslaCoilMob coil = (TeslaCoilMob) mob;
        List<Vec2D> targets = new ArrayList<Vec2D>();

        for (Mob other : scene.getMobs()) {
            for (Action action : other.getActions()) {
                // Action shapes are local to their mob, so each one is moved to that mob's
                // position before the weak point test. A mob with two matching actions is added
                // twice, which doubles its chance of being picked.
                if (ELECTRIC_ACTIONS.contains(action.id()) &&
                    hitsWeakPoint(coil,
                        CollidableUtil.translate
                            (action.getShape(other), other.getPosition())))
                {
                    targets.add(other.getPosition());
                }
            }
        }

        if (targets.size() == 0) {
            if (coil.getLightningTarget() != null) {
                coil.setLightningTarget(null);
            }
        } else {
            // The random value is scaled by the list size and truncated to an index. With three
            // targets, 0.7 gives index 2.
            Vec2D target = targets.get((int)
                    (random(coil)*targets.size()));
            // The target is set only when it changes, so a repeated pick leaves the coil as it is.
            if (coil.getLightningTarget() == null ||
                !coil.getLightningTarget().equals(target))
            {
                coil.setLightningTarget(target);
            }
        }

        // The coil only keeps its target up to date here and always reports false.
        return false;
    }
}
