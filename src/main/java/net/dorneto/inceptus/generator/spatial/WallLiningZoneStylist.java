/*
 * Turns the open cells of a zone that lie on the ring one cell inside the scene border into
 * ALT_FLOOR. It uses the whole scene size rather than the zone's bounds, and zone membership
 * limits the result. Cells that block are left as they are.
 */
package net.dorneto.inceptus.generator.spatial;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;

public class WallLiningZoneStylist extends LennaZoneStylist {

    public WallLiningZoneStylist(ILennaSpatialClient client) {
        super(client);
    }

    public void styleImpl(IScene scene, Zone zone)
            throws RetryException {
        SpatialBlockMapping mapping = mapping();
        int xs = scene.getSize().x;
        int ys = scene.getSize().y;
        // For a 10-wide scene, x runs from 1 to 8 on rows 1 and ys-2. Corner cells are visited by
        // both loops, which only writes the same kind twice.
        for (int x = 1; x < xs - 1; x++) {
            Vec2I pos = new Vec2I(x,1);
            if (!scene.get(pos).blocks && zone.positions.contains(pos))
                scene.set(pos, mapping.ALT_FLOOR);
            pos = new Vec2I(x,ys-2);
            if (!scene.get(pos).blocks && zone.positions.contains(pos))
                scene.set(pos, mapping.ALT_FLOOR);
        }
        for (int y = 1; y < ys - 1; y++) {
            Vec2I pos = new Vec2I(1,y);
            if (!scene.get(pos).blocks && zone.positions.contains(pos))
                scene.set(pos, mapping.ALT_FLOOR);
            pos = new Vec2I(xs-2,y);
            if (!scene.get(pos).blocks && zone.positions.contains(pos))
                scene.set(pos, mapping.ALT_FLOOR);
        }
    }

}
