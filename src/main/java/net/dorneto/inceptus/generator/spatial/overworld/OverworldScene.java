/*
 * Presents the cells of one overworld group as a scene the spatial room generator can read and
 * rewrite in place. Every method takes coordinates local to the group's bounding box and adds the
 * box's top-left to reach world coordinates. Division and remainder by the scene size then give
 * the map scene and the cell inside it. Reads turn stored blocks into spatial block kinds, and
 * writes turn them back while reusing original floor blocks from a snapshot that reset restores.
 * The exits and parent exit are assigned by OverworldSpatialGenerator.setupExits, so they stay
 * null until it runs.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2IMap;
import net.dorneto.inceptus.generator.overworld.DoorwayHelper;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.generator.spatial.AbstractSpatialScene;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IExit;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.KeyItem;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.RoomGenerator;
import net.dorneto.spatial.Zone;

public class OverworldScene extends AbstractSpatialScene {
    
    protected GenData data;
    protected Group group;
    /**
     * Bounding box of the group's edge cells in world coordinates; local (0,0) is its top-left
     * corner and its width and height are the scene size.
     */
    protected Rect2I bounds;
    /**
     * Snapshot indexed by local coordinates, holding null for cells inside the box that are not in
     * the group; set asserts the entry is non-null and reset skips null entries.
     */
    protected Array2D<Block> backup;
    /**
     * Zones as they stood when the snapshot was taken; reset rebuilds the live zone list from
     * these.
     */
    protected List<Zone> zoneBackup;
    protected Exit[] exits;
    protected Exit parentExit;
    
    /**
     * Fixed exit record whose position is already in the owning scene's local coordinates, so
     * getPosition ignores its scene argument; targetId is the group on the far side, or the
     * scene's own group for the synthetic start exit.
     */
    public static class Exit implements IExit {

        private Direction dir;
        private Vec2I pos;
        private LockKind lock;
        private int targetId;
        
        public Exit(int targetId, Direction dir, Vec2I pos, LockKind lock) {
            this.targetId = targetId;
            this.dir = dir;
            this.pos = pos;
            this.lock = lock;
        }
        
        public int getTargetId() {
            return targetId;
        }
        
        @Override
        public Vec2I getPosition(IScene scene) {
            return pos;
        }

        @Override
        public LockKind getLock() {
            return lock;
        }

        @Override
        public Direction getDirection() {
            return dir;
        }
        
    }
    
    public OverworldScene(RoomGenerator generator, SpatialBlockMapping mapping,
            GenData data, Group group) {
        super(generator, mapping);
        this.data = data;
        this.group = group;
        
        this.bounds = Rect2I.boundingBox(group.edges);
        
        createBackup();
    }
    
    /**
     * Takes the snapshot of the group's blocks and zones, giving each stored block an id built
     * from its local position, and can be called again to replace an older snapshot.
     */
    public void createBackup() {
        backup = new Array2D<Block>(bounds.w, bounds.h);
        for (int x = 0; x < bounds.w; x++) {
            for (int y = 0; y < bounds.h; y++) {
                Vec2I pos = new Vec2I(bounds.x + x, bounds.y + y);
                // Cells in the bounding box that belong to another group are left null, which
                // marks them as not owned by this scene.
                if (!(group.xyset.contains(pos))) continue;
                String id = "backup-" + x + "," + y;
                Block block = new Block(id, data.getBlock(pos));
                backup.set(x, y, block);
            }
        }
        // Each zone is wrapped in new Zone(z), so the backup list holds Zone objects separate from
        // the live ones.
        zoneBackup = new ArrayList<Zone>(zones.size());
        for (Zone z : zones) {
            zoneBackup.add(new Zone(z));
        }
    }
    
    @Override
    public Vec2I getSize() {
        return bounds.size();
    }
    
    public Vec2I getOffset() {
        return bounds.topLeft();
    }

    /**
     * Tests whether a cell lies on the border ring of its map scene. For example, with sceneWidth
     * 16, bounds.x 29 and local x 3, the world x is 32, and 32 % 16 = 0 marks an edge.
     */
    @Override
    public boolean isSceneEdge(Vec2I p) {
        Vec2I xypos = p.add(bounds.topLeft());
        Vec2I scpos = new Vec2I(xypos.x % data.sceneWidth,
                xypos.y % data.sceneHeight);
        return scpos.x == 0 ||
            scpos.x == data.sceneWidth-1 ||
            scpos.y == 0 ||
            scpos.y == data.sceneHeight-1;
    }

    @Override
    public void set(int x, int y, BlockKind block) {
        // External kinds stand for cells outside the group, as get returns for them, so writing
        // one back is ignored.
        if (block.isExternal()) return;
        
        Vec2I worldPos = bounds.topLeft().add(x, y);
        // For example, world (37, 5) with scenes of 16 by 12 is scene (2, 0) and local cell (5,
        // 5).
        int sceneX = worldPos.x / data.sceneWidth, sceneY = worldPos.y / data.sceneHeight;
        int localX = worldPos.x % data.sceneWidth, localY = worldPos.y % data.sceneHeight;
        
        Scene scene = data.map.getScene(sceneX, sceneY);
        
        String bid = scene.makeBlockId(localX, localY);
        assert backup.get(x, y) != null;
        assert x >= 0 && y >= 0 && x < bounds.w && y < bounds.h;
        
        // A default floor over a cell that was originally floor, scripted or not, restores the
        // original block under the new id instead of a generic floor.
        if (block == mapping.DEFAULT_FLOOR
                && backup.get(x, y).isFloorMaybeScripted()) {
            scene.setBlock(localX, localY, new Block(bid, backup.get(x, y)));
        }
        else if (block == mapping.DEFAULT_FLOOR
                && backup.get(x, y).getIndex() == data.getBiome(group).getFloorTile()) {
            scene.setBlock(localX, localY, new Block(bid, backup.get(x, y)));
        }
        else if (block == mapping.DEFAULT_WALL || block == mapping.ALT_WALL) {
            // Walls go through GenData in world coordinates rather than through the block mapping.
            data.placeDefaultWall(worldPos.x, worldPos.y);
        }
        else {
            // The previous appearance index is read before replacement and copied onto the new
            // block, so the cell keeps its look.
            int prevAppearance = scene.getBlock(localX, localY).getAppearanceIndex();
            scene.setBlock(localX, localY, mapping.toLegend(bid, x, y, block));
            scene.getBlock(localX, localY).setAppearanceIndex(prevAppearance);
        }
    }
    
    @Override
    public boolean isBlackBox(Vec2I p) {
        Vec2I xypos = p.add(bounds.topLeft());
        return data.blackboxes.contains(xypos) ||
            data.mobPositions.contains(xypos) ||
            super.isBlackBox(p);
    }

    /**
     * Cells outside the group read as external, black-box and mob cells read as black boxes
     * wrapping the stored block, and all other cells go through the mapping.
     */
    @Override
    public BlockKind get(int x, int y) {
        Vec2I pos = new Vec2I(x+bounds.x, y+bounds.y);
        if (!group.xyset.contains(pos))
            return mapping.createExternalBlock(null);
        
        Block block = data.getBlock(pos);
        if (data.blackboxes.contains(pos) ||
                data.mobPositions.contains(pos))
            return mapping.createBlackBox(block);
        
        return mapping.toSpatial(block);
    }
    
    /**
     * Returns the exits available in this scene - ie, paths that lead to adjacent
     * groups.
     */
    @Override
    public Exit[] getExits() {
        return exits;
    }
    
    /**
     * Returns the parent exit, ie, the exit that brings the player into this scene
     * in the first place.
     */
    @Override
    public Exit getParentExit() {
        return parentExit;
    }
    
    /**
     * Puts every snapshot block back into its map scene, keeping the block id currently there,
     * then rebuilds zones from fresh copies so the same snapshot can serve later resets.
     */
    @Override
    public void reset() {
        for (int x = 0; x < bounds.w; x++) {
            for (int y = 0; y < bounds.h; y++) {
                if (backup.get(x, y) == null) continue;
                
                int wx = x+bounds.x, wy = y+bounds.y;
                int sceneX = wx / data.sceneWidth, sceneY = wy / data.sceneHeight;
                int localX = wx % data.sceneWidth, localY = wy % data.sceneHeight;
                Scene scene = data.map.getScene(sceneX, sceneY);
                
                String bid = scene.getBlock(localX, localY).id;
                
                scene.setBlock(localX, localY, new Block(bid, backup.get(x, y)));
            }
        }
        
        zones.clear();
        for (Zone z : zoneBackup) {
            zones.add(new Zone(z));
        }
    }
    
    /**
     * After the base class adds the zone, every open edge of the group whose doorway leads to this
     * zone's exit target is added to the zone's positions and edges. The zone's exit must be an
     * OverworldScene.Exit or the cast fails.
     */
    @Override
    public void addZone(Zone zone) {
        super.addZone(zone);
        
        Exit exit = (Exit)zone.getExit();
        if (exit == null) return;
        
        // Add any doors deriving from connecting doorways
        DoorwayHelper dh = new DoorwayHelper(data);
        Vec2IMap door2id = dh.getOpenEdges(group);
        for (Vec2I door : (Set<Vec2I>) door2id.keySet()) {
            // Each open edge maps to a set of group ids; cells that do not lead to the exit's
            // target are skipped.
            if (!((Set) door2id.get(door)).contains(exit.getTargetId()))
                continue;
            Vec2I p = door.subtract(bounds.topLeft());
            zone.positions.add(p);
            zone.edges.add(p);
            // In a water biome, a cell becomes a door only if the exit is unlocked or the cell is
            // within 1.5 of the exit. For a locked exit at (4,0), a cell at (5,0) is a door and
            // one at (6,0) is not.
            if (!data.getBiome(group).is("overworld_water") ||
                    exit.lock == mapping.NULL_LOCK
                    || p.distance(exit.getPosition(this)) < 1.5) {
                zone.doors.add(p);
            }
        }
    }

    @Override
    public KeyItem getMaxKeyKnownToBeOwned() {
        // Keys are owned below the group's key level, so level 3 yields the key item of levels[2],
        // and level 0 gives -1 and no key.
        int lvl = data.itemPuzzle.get(group.id).getPrecond().getKeyLevel()-1;
        if (lvl < 0) return null;
        GameItem lks = data.levels[lvl].itemKey();
        return mapping.getKey(lks.id());
    }

    /**
     * Cells the generator must leave reachable: those listed as reachable, doorway hitboxes and
     * both ladder kinds.
     */
    @Override
    public boolean isTeleport(Vec2I p) {
        Vec2I xypos = p.add(bounds.topLeft());
        if (data.reachables.contains(xypos)) return true;
        BlockProperties bp = data.getBlock(xypos).getProperties();
        return bp.hasDoorwayHitbox() || bp.id().equals("ladder_down") ||
            bp.id().equals("ladder_up");
    }
}
