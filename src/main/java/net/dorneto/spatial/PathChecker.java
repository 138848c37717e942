package net.dorneto.spatial;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.spatial.util.SceneUtil;

/**
 * Walks the scene from the parent exit (the first exit if there is none) in cardinal steps. A
 * zone's edge cell that is not one of its doors stops the walk, and so does a blocking cell
 * unless its key is known to be owned. A door leads on into its zone when the walk heads for an
 * exit whose lock is no lower than the zone's, or the zone's key is known to be owned.
 * The start cell is always reached.
 */
public class PathChecker {

    protected IScene scene;
    protected KeyItem ownedKey;

    public PathChecker(IScene scene) {
        this.scene = scene;
        this.ownedKey = scene.getMaxKeyKnownToBeOwned();
    }

    /**
     * True if every exit and teleport is reached from the parent exit. Unreached unzoned floor
     * does not matter.
     */
    public boolean check() {
        for (IExit exit : scene.getExits()) {
            if (!flood(exit.getLock()).contains(exit.getPosition(scene)))
                return false;
        }
        // A teleport of the scene (a door, a ladder) is stepped into from the cell below it: when
        // that cell is open, it is reached behind no lock above the one the walk starts behind.
        IExit start = scene.getParentExit();
        Set<Vec2I> reached = new HashSet<Vec2I>(flood(start != null ? start.getLock() : null));
        for (int x = 0; x < scene.getSize().x; ++x) {
            for (int y = 0; y < scene.getSize().y; ++y) {
                Vec2I pos = new Vec2I(x, y), below = new Vec2I(x, y + 1);
                if (scene.isTeleport(pos) && !scene.get(pos).isExternal()
                        && SceneUtil.withinScene(scene, below) && !scene.get(below).blocks
                        && !reached.contains(below))
                    return false;
            }
        }
        return true;
    }

    /**
     * The reached cells that do not block, in the order they were reached, every door leading
     * on. Owned-key blocks are crossed but left out.
     */
    public List<Vec2I> getAccessibleFloorPositions() {
        List<Vec2I> result = new ArrayList<Vec2I>();
        for (Vec2I pos : flood(null)) {
            if (!scene.get(pos).blocks)
                result.add(pos);
        }
        return result;
    }

    protected Vec2I getStart() {
        IExit start = scene.getParentExit();
        if (start == null) {
            IExit[] exits = scene.getExits();
            if (exits.length == 0)
                return null;
            start = exits[0];
        }
        return start.getPosition(scene);
    }

    /** toward is the lock of the exit the walk heads for; null lets every door lead on. */
    protected boolean passable(Vec2I pos, LockKind toward) {
        if (!SceneUtil.withinScene(scene, pos))
            return false;
        BlockKind kind = scene.get(pos);
        if (kind.blocks && !keyOwned(kind.key))
            return false;
        Zone z = SceneUtil.zoneContaining(scene, pos, null);
        if (z == null || !z.edges.contains(pos))
            return true;
        return z.doors.contains(pos) && (toward == null || z.lock == null
                || keyOwned(z.lock.key) || toward.compareTo(z.lock).ge());
    }

    protected boolean keyOwned(KeyItem key) {
        if (key == null || ownedKey == null)
            return false;
        PartialOrder o = key.compareTo(ownedKey);
        return o == PartialOrder.LESS_THAN || o == PartialOrder.EQUAL;
    }

    /**
     * Breadth-first, so the order is fixed for a given scene.
     */
    protected List<Vec2I> flood(LockKind toward) {
        List<Vec2I> order = new ArrayList<Vec2I>();
        Vec2I start = getStart();
        if (start == null)
            return order;
        Set<Vec2I> taken = new Vec2ISet();
        Deque<Vec2I> q = new ArrayDeque<Vec2I>();
        taken.add(start);
        q.add(start);
        while (!q.isEmpty()) {
            Vec2I cur = q.poll();
            order.add(cur);
            for (Direction d : Direction.CARDINALS) {
                Vec2I next = cur.add(d);
                if (!taken.contains(next) && passable(next, toward)) {
                    taken.add(next);
                    q.add(next);
                }
            }
        }
        return order;
    }
}
