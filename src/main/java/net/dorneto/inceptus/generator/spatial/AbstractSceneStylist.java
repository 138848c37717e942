/*
 * Rejects partial spatial designs in which an exit on the scene edge sits near a block listed as
 * dangerous to destroy but has too little open room around it. partialDesignIsOK reads the
 * dangerous-id set from the mapping config. For each edge exit it then runs dangerNearby over a
 * window around the exit and, on a hit, floodFillCheckSpace to count the cells reachable from it.
 */
package net.dorneto.inceptus.generator.spatial;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.spatial.IExit;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.SceneStylist;

public abstract class AbstractSceneStylist extends SceneStylist {

    /**
     * Half-width of the danger window, which is 5x5 at 2.
     */
    private static final int BOMB_DIST = 2;
    /**
     * Number of reachable cells an exit near danger needs, counting the exit cell itself.
     */
    private static final int MIN_FLOOR_NEAR_BOMB = 3;

    protected AbstractSceneStylist(Random rand) {
        super(rand);
    }

    /**
     * Scans the (2*BOMB_DIST+1)-square centred on pos, including pos itself. Cells whose kind is
     * null are skipped, and the first dangerous id found returns true.
     */
    private boolean dangerNearby(AbstractSpatialScene scene, Vec2I pos, Set<String> dangerous) {
        for (int dx = -BOMB_DIST; dx <= BOMB_DIST; ++dx) {
            for (int dy = -BOMB_DIST; dy <= BOMB_DIST; ++dy) {
                SpatialBlockMapping.SpatialBlockKind kind = (SpatialBlockMapping.SpatialBlockKind)
                        scene.get(pos.add(dx, dy));
                if (kind != null && dangerous.contains(kind.id())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Breadth-first search from center over cardinal neighbours that counts dequeued cells and
     * succeeds as soon as the count reaches radius, so radius here is a cell count. The center
     * always counts, even if it blocks. For example, with radius 3, a center that has one open
     * neighbour and is otherwise enclosed reaches only 2 cells, the queue empties, and the result
     * is false.
     */
    private boolean floodFillCheckSpace(AbstractSpatialScene scene, Vec2I center, int radius) {
        Set<Vec2I> near = new Vec2ISet();
        Set<Vec2I> visited = new Vec2ISet();
        Queue<Vec2I> queue = new ArrayDeque<Vec2I>();

        queue.add(center);
        visited.add(center);

        while (!queue.isEmpty()) {
            Vec2I pos = queue.remove();
            near.add(pos);
            if (near.size() >= radius) {
                return true;
            }

            for (Direction dir : Direction.CARDINALS) {
                Vec2I nextPos = pos.add(dir);
                if (visited.contains(nextPos)) {
                    continue;
                }

                SpatialBlockMapping.SpatialBlockKind b =
                        (SpatialBlockMapping.SpatialBlockKind) scene.get(nextPos);
                // Blocking cells and key-gated cells stop the fill, while a null kind counts as
                // open.
                if (b != null && (b.blocks || b.key != null)) {
                    continue;
                }

                queue.add(nextPos);
                visited.add(nextPos);
            }
        }

        return false;
    }

    @Override
    public boolean partialDesignIsOK(IScene _scene) {
        AbstractSpatialScene scene = (AbstractSpatialScene) _scene;
        Set<String> dangerous = scene.getBlockMapping().getConfig().get(
                JSONUtil.cHashSet(JSON.cString), "dangerousToDestroy");

        for (IExit exit : scene.getExits()) {
            Vec2I pos = exit.getPosition(scene);
            // Only exits on the scene edge are checked; interior exits never cause a rejection.
            if (!scene.isSceneEdge(pos)) {
                continue;
            }
            if (dangerNearby(scene, pos, dangerous)) {
                if (!floodFillCheckSpace(scene, pos, MIN_FLOOR_NEAR_BOMB)) {
                    return false;
                }
            }
        }
        return true;
    }
}
