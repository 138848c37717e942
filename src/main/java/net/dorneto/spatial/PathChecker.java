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
 * unless its key is known to be owned. The start cell is always reached.
 */
public class PathChecker {

    protected IScene scene;
    protected KeyItem ownedKey;

    public PathChecker(IScene scene) {
        this.scene = scene;
        this.ownedKey = scene.getMaxKeyKnownToBeOwned();
    }

    /**
     * True if every exit is reached from the parent exit. Unreached unzoned floor does not matter.
     */
    public boolean check() {
        Set<Vec2I> reached = new HashSet<Vec2I>(flood());
        for (IExit exit : scene.getExits()) {
            if (!reached.contains(exit.getPosition(scene)))
                return false;
        }
        return true;
    }

    /**
     * The reached cells that do not block, in the order they were reached. Owned-key blocks are
     * crossed but left out.
     */
    public List<Vec2I> getAccessibleFloorPositions() {
        List<Vec2I> result = new ArrayList<Vec2I>();
        for (Vec2I pos : flood()) {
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

    protected boolean passable(Vec2I pos) {
        if (!SceneUtil.withinScene(scene, pos))
            return false;
        BlockKind kind = scene.get(pos);
        if (kind.blocks && !keyOwned(kind.key))
            return false;
        Zone z = SceneUtil.zoneContaining(scene, pos, null);
        return z == null || !z.edges.contains(pos) || z.doors.contains(pos);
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
    protected List<Vec2I> flood() {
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
                if (!taken.contains(next) && passable(next)) {
                    taken.add(next);
                    q.add(next);
                }
            }
        }
        return order;
    }
}
