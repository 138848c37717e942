/*
 * Drives a wall-following mob whose only state, 0, is handled by handleStateNormal after
 * tickCommon on each tick. When it faces Direction.O it first turns toward a blocked neighbour,
 * lunges two units at it and turns anticlockwise, so the wall ends up on its clockwise side. Each
 * later tick it probes clockwise, then straight ahead, and otherwise turns anticlockwise. The
 * walkable override keeps it on the border ring only where that ring continues, and dying unlocks
 * an achievement.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.WallHuggerMob;

import platform.PlatformAPI;

public class WallHuggerLogic extends MobLogic {
    @Override
    protected boolean hasStunState(Mob me) {
        return false;
    }

    public void handleStateNormal(Mob mob, Scene scene, IWorld world) {
        // The first blocked neighbour, checked at x-1, x+1, y-1, then y+1, decides the facing W,
        // E, N or S. With none blocked, random(mob) scaled by 4 indexes one of the first four
        // Direction constants.
        if (mob.getDirectionFacing() == Direction.O) {
            int x = (int) mob.getX();
            int y = (int) mob.getY();
            if (!scene.getBlockBounded(x-1, y).isWalkable()) {
                mob.setDirectionFacing(Direction.W);
            } else if (!scene.getBlockBounded(x+1, y).isWalkable()) {
                mob.setDirectionFacing(Direction.E);
            } else if (!scene.getBlockBounded(x, y-1).isWalkable()) {
                mob.setDirectionFacing(Direction.N);
            } else if (!scene.getBlockBounded(x, y+1).isWalkable()) {
                mob.setDirectionFacing(Direction.S);
            } else {
                mob.setDirectionFacing(Direction.values()[(int) (random(mob) * 4)]);
            }
            // After this lunge toward the chosen side, the anticlockwise turn leaves that side as
            // nextClockwise of the new facing, which is the direction the loop below tries first.
            step(mob, scene, world, mob.getDirectionFacing().toVec2D().multiply(2.0));
            mob.setDirectionFacing(mob.getDirectionFacing().nextAnticlockwise());
        }
        Direction dir = mob.getDirectionFacing();
        // Succeeding clockwise means the wall fell away at an outer corner, so the mob turns with
        // it. Otherwise it moves straight. If both are blocked it has met an inner corner and
        // turns anticlockwise, trying the new facing on the next tick.
        if (step(mob, scene, world, dir.nextClockwise())) {
            mob.setDirectionFacing(dir.nextClockwise());
        } else if (!step(mob, scene, world, dir)) {
            mob.setDirectionFacing(dir.nextAnticlockwise());
        }
        // If the tile it now occupies fails the walkability test, not counting the mob itself, it
        // enters the dying state.
        if (!walkableIgnoringCurrentPos(world, scene, mob, mob.getX(), mob.getY())) {
            setStateDying(mob, scene, world);
        }
    }

    /**
     * The achievement is set on every entry into dying, before the base dying logic runs.
     */
    @Override
    protected void setStateDying(Mob mob, Scene scene, IWorld world) {
        PlatformAPI.setAchievement("kill_whirligig");
        super.setStateDying(mob, scene, world);
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        tickCommon(mob, scene, world);
        switch (mob.getState()) {
        case 0: handleStateNormal(mob, scene, world); break;
        }

        // The cast requires the mob to be a WallHuggerMob, or it throws ClassCastException.
        WallHuggerMob me = (WallHuggerMob) mob;

        // Becomes bloody once it touches a good mob that is taking damage
        if (!me.isBloody()) {
            // Own bounds are moved into scene coordinates once before the scan. A non-null collide
            // result means the two shapes overlap. Nothing here clears the flag, so once bloody
            // the scan is skipped on later ticks.
            Collidable2D bounds = CollidableUtil.translate(me.getBounds(), me.getPosition());
            for (Mob mob2: scene.getMobs()) {
                if (mob2.hasSoul() && mob2.takingDamage() && mob2.getAlignment() == Mob.Alignment.GOOD &&
                    Collision2D.collide(CollidableUtil.translate(mob2.getBounds(), mob2.getPosition()), bounds) != null)
                {
                    me.setBloody(true);
                    break;
                }
            }
        }
    }

    @Override
    protected GameItem chooseDrop(Mob me, Scene scene, IWorld world) {
        // Every death yields a newly generated HEART item.
        return ItemRegistry.generate("HEART");
    }

    @Override
    protected boolean canFall(net.dorneto.inceptus.model.mob.Mob me) {
        return false;
    }

    /**
     * True for the outer ring and anything beyond it; with width 10, any x of 0 or less, or 9 or
     * more.
     */
    private boolean isEdge(Scene scene, int x, int y) {
        return x <= 0 || y <= 0 || x >= scene.getWidth()-1 || y >= scene.getHeight()-1;
    }

    /**
     * A left or right column tile checks its vertical neighbours. A top or bottom row tile off
     * those columns checks its horizontal neighbours, and an interior tile returns false. For
     * example (0,5) passes only if (0,4) or (0,6) passes the base test, so border travel must stay
     * connected along the border.
     */
    private boolean adjacentWalkableEdge(IWorld world, Scene scene, Mob me, int x, int y) {
        if (x != 0 && x != scene.getWidth()-1) {
            if (y != 0 && y != scene.getHeight()-1) {
                return false;
            }
            return super.walkable(world, scene, me, x-1, y) || super.walkable(world, scene, me, x+1, y);
        }
        return super.walkable(world, scene, me, x, y-1) || super.walkable(world, scene, me, x, y+1);
    }

    /**
     * Coordinates are truncated to tile indices. Interior tiles need only the base test, while
     * edge tiles also need a walkable neighbour along the edge.
     */
    @Override
    protected boolean walkable(IWorld world, Scene scene, Mob me, double tx, double ty) {
        return super.walkable(world, scene, me, tx, ty) && 
                (!isEdge(scene, (int) tx, (int) ty) ||
                adjacentWalkableEdge(world, scene, me, (int) tx, (int) ty));
    }

    @Override
    protected boolean allowPathCorrect() {
        return false;
    }

    /**
     * Matched against action.id() by exact string, so only these three action ids make it weak.
     */
    private static final Set<String> WEAK_SET = new HashSet<String>(Arrays.asList(
            new String[] { "powered_arrow_touch", "silver_arrow_touch", "powered_silver_arrow_touch" }));

    @Override
    protected boolean weakTo(Mob mob, Action action) {
        return WEAK_SET.contains(action.id());
    }
}
