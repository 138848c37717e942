/*
 * Adapts a game scene to the spatial library's IScene. The Vec2I get and set methods forward to
 * abstract int-coordinate versions that subclasses implement, and zones added during generation
 * accumulate in a list. It also carries the room generator and block mapping that stylists read
 * back through the getters.
 */
package net.dorneto.inceptus.generator.spatial;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RoomGenerator;
import net.dorneto.spatial.Zone;

public abstract class AbstractSpatialScene implements IScene {

    protected RoomGenerator spatial;
    protected SpatialBlockMapping mapping;
    protected List<Zone> zones;

    public AbstractSpatialScene(RoomGenerator spatial, SpatialBlockMapping mapping) {
        this.spatial = spatial;
        this.mapping = mapping;
        zones = new ArrayList<Zone>();
    }
    
    public SpatialBlockMapping getBlockMapping() {
        return mapping;
    }
    
    public RoomGenerator getSpatial() {
        return spatial;
    }

    @Override
    public final void set(Vec2I pos, BlockKind b) {
        set(pos.x, pos.y, b);
    }
    public abstract void set(int x, int y, BlockKind b);

    @Override
    public final BlockKind get(Vec2I pos) {
        return get(pos.x, pos.y);
    }
    public abstract BlockKind get(int x, int y);
    
    public abstract boolean isSceneEdge(Vec2I pos);

    public boolean isBlackBox(Vec2I pos) {
        return get(pos.x,pos.y) instanceof SpatialBlockMapping.BlackBoxBlockKind;
    }

    /**
     * A cell is a teleport when it is a black-box cell and at least one cardinal neighbour is
     * neither black-box nor blocking. For example, a black box beside open floor qualifies, while
     * one surrounded by walls or other black boxes does not. This relies on get returning a
     * non-null kind for each non-black-box neighbour.
     */
    @Override
    public boolean isTeleport(Vec2I pos) {
        if (!isBlackBox(pos)) {
            return false;
        }
        for (Direction dir : Direction.CARDINALS) {
            Vec2I next = pos.add(dir);
            if (!isBlackBox(next) && !get(next).blocks) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addZone(Zone z) {
        zones.add(z);
    }

    @Override
    public List<Zone> getZones() {
        // Returns the live list, so changes made by callers show up in the scene.
        return zones;
    }
}
