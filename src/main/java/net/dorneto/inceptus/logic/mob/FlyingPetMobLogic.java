/*
 * Keeps a pet hovering at the height targetZ gives. While the pet is alive and below that height,
 * each FSM tick lifts it there and clears its vertical speed; gravity acts only when it is above
 * that height or dead. Terrain never blocks it, it cannot fall or sink, and it leaves through the
 * nearest scene edge.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetMob;

public abstract class FlyingPetMobLogic<PetMobT extends PetMob>
        extends PetMobLogic<PetMobT> {

    @Override
    protected boolean walkable(double x, double y) {
        return true;
    }
    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }
    @Override
    protected boolean avoidsDamageByJumping(Mob mob) {
        return false;
    }
    @Override
    protected boolean canSink(Mob mob) {
        return false;
    }
    @Override
    protected boolean affectedByGravity(Mob mob) {
        return getPet().isDead() || mob.getZ() > targetZ();
    }

    @Override
    public Vec2D getNearestExit(Vec2D from) {
        // s lies in [-2, 2) and shifts every exit the same amount along its edge.
        double s = random(getMob()) * 4 - 2;
        List<Vec2D> exits = new ArrayList<>();
        exits.add(new Vec2D(from.x + s, -1));
        exits.add(new Vec2D(from.x + s, getScene().getHeight()+1));
        exits.add(new Vec2D(-1, from.y + s));
        exits.add(new Vec2D(getScene().getWidth()+1, from.y + s));

        // A candidate 100 or more away is never chosen.
        double minDist = 100;
        Vec2D min = null;
        for (Vec2D exit : exits) {
            double dist = exit.subtract(from).magnitude();
            if (dist < minDist) {
                minDist = dist;
                min = exit;
            }
        }
        assert(min != null);
        return min;
    }

    public abstract double targetZ();

    @Override
    public boolean canJump(IWorld world, Mob mob) {
        // Jumping is allowed only at or below the hover height.
        return mob.getZ() <= targetZ();
    }

    @Override
    protected void fsmTickCommon() {
        super.fsmTickCommon();
        if (!getPet().isDead() && getMob().getZ() < targetZ()) {
            getMob().setZ(targetZ());
            getMob().setZVelocity(0);
        }
    }
}
