package net.dorneto.spatial.util;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.Zone;

public final class SceneUtil {

    private SceneUtil() {
    }

    public static boolean withinScene(IScene scene, Vec2I pos) {
        Vec2I size = scene.getSize();
        return pos.x >= 0 && pos.y >= 0 && pos.x < size.x && pos.y < size.y;
    }

    /**
     * Outside the scene or on its outermost ring of cells.
     */
    public static boolean isSceneEdgeOrOutside(IScene scene, Vec2I pos) {
        Vec2I size = scene.getSize();
        return !withinScene(scene, pos) || pos.x == 0 || pos.y == 0
                || pos.x == size.x - 1 || pos.y == size.y - 1;
    }

    /**
     * The first zone in scene order holding pos, passing over okIfZone, so a cell just taken by
     * okIfZone still reports its former owner. Null if no other zone holds it.
     */
    public static Zone zoneContaining(IScene scene, Vec2I pos, Zone okIfZone) {
        for (Zone z : scene.getZones()) {
            if (z != okIfZone && z.positions.contains(pos))
                return z;
        }
        return null;
    }
}
