/*
 * Gives a mob only the shared per-tick handling, with no behaviour of its own.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

public class NullMobLogic extends MobLogic {

    @Override
    public void tick(Mob m, Scene s, IWorld g) {
        tickCommon(m, s, g);
    }

}
