/*
 * Gives a snake body segment only the shared per-tick handling and switches off damage, knockback,
 * falling and stun, so hits and pits leave it unaffected.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

public class PacsnakeBodyPartMobLogic extends MobLogic {

    @Override
    public void tick(Mob m, Scene s, IWorld g) {
        tickCommon(m, s, g);
    }

    @Override
    public boolean canTakeDamage(Mob m, Scene s, IWorld g) {
        return false;
    }

    /**
     * All arguments are ignored, whatever the direction or strength.
     */
    @Override
    public void knockBack(Mob m, Scene s, IWorld g,
            Vec2D knockBackDirection, double arg, boolean ignore) {
        // Don't knock back
    }

    @Override
    protected boolean canFall(Mob m) { return false; }
    @Override
    protected boolean hasStunState(Mob m) { return false; }

}
