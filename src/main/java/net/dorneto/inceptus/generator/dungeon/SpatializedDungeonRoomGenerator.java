/*
 * Builds a dungeon room by running a spatial room generator first, and falls back to the inherited
 * decoration and link placement when the result is too sparse or, for cave themes, on a coin flip.
 * The fallback flag set in decorate steers later calls. Once it is set, applyLinks uses the
 * inherited links. Until then, applyLinks opens door frames wherever a perimeter tile is not an
 * edge wall. Links also seed protection zones for styling-only runs, equipment locks toward the
 * parent room are downgraded after preparation, and rooms with a dungeon entry get no mobs.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.SpatialGenerationMethod;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.generator.spatial.dungeon.DungeonBlockMapping;
import net.dorneto.inceptus.generator.spatial.dungeon.SpatialRoomGenerator;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.util.SceneUtil;

public class SpatializedDungeonRoomGenerator extends DungeonRoomGenerator {
    /**
     * Created once with this generator as its owner; decorate, styling, accessible positions and
     * the generation method all use this same instance, so its state carries between those calls.
     */
    protected SpatialRoomGenerator spatial;
    /**
     * Set only by decorate when the spatial result is discarded; once true, applyLinks uses the
     * inherited link placement.
     */
    protected boolean fallback;

    /**
     * A room counts as boring when its interior holds at most this many non-floor blocks.
     */
    public static final int BORING_OBJECT_COUNT = 16;

    public SpatializedDungeonRoomGenerator(Random rand, ExtraData extra, Room room) {
        super(rand, extra, room);
        spatial = new SpatialRoomGenerator(rand, this);
        fallback = false;
    }

    public SpatialRoomGenerator getSpatial() {
        return spatial;
    }

    @Override
    protected boolean allowDecay() {
        return true;
    }

    @Override
    protected void applyLinks(Scene scene) throws RetryException {
        if (fallback) {
            super.applyLinks(scene);
        } else {
            // Insert door frames beside non-wall tiles on the top/bottom
            // and left/right edges of the room.
            for (int x = 0; x < scene.getWidth(); x++) {
                // A step of height minus one visits only the top row and the bottom row; for
                // example, a height of 10 gives y=0 and then y=9.
                for (int y = 0; y < scene.getHeight(); y += scene.getHeight()-1) {
                    maybeInsertDoorFrames(scene, x, y);
                }
            }
            // Likewise visits only x=0 and x=width-1, so the four corners are checked by both
            // loops.
            for (int x = 0; x < scene.getWidth(); x += scene.getWidth()-1) {
                for (int y = 0; y < scene.getHeight(); y++) {
                    maybeInsertDoorFrames(scene, x, y);
                }
            }
            // Place any dungeon entry links.
            for (Direction dir: getLinks()) {
                if (getLink(dir) == RoomLinkKind.DUNGEON_ENTRY) {
                    // Only the y coordinate is passed on; the new one-element array is handed to
                    // getLinkPosition and not read here afterwards.
                    int y = getLinkPosition(scene, dir, getLinkOffset(dir), new int[1]).y;
                    placeDungeonEntryLink(scene, dir, y);
                }
            }
        }
    }

    @Override
    protected boolean shouldSpatialize() {
        return true;
    }

    private void maybeInsertDoorFrames(Scene scene, int x, int y) {
        Block b = scene.getBlockBounded(x, y);
        // Perimeter tiles that are wall pieces are left alone; any other tile marks an opening
        // that gets frames.
        if (isEdgeWall(b)) {
            return;
        }
        placeDoorFrames(scene, new Vec2I(x, y));
    }

    private boolean isEdgeWall(Block b) {
        return (b.getIndex() >= 1 && b.getIndex() <= 12) 
                || (b.getIndex() >= 0x56 && b.getIndex() <= 0x5D)
                || (b.getIndex() >= 0x15 && b.getIndex() <= 0x18)
                || (b.getIndex() >= 0x10 && b.getIndex() <= 0x13)
                ;
    }
    
    /**
     * Return the direction of a dungeon entry link if present, otherwise null.
     */
    public Direction hasEntrance() {
        // Returns the first entry link in the iteration order of getLinks.
        for (Direction dir: getLinks()) {
            if (getLink(dir) == RoomLinkKind.DUNGEON_ENTRY)
                return dir;
        }
        return null;
    }

    protected boolean randomlyFallback() {
        // Only cave themes may fall back at random; decorate adds the coin flip.
        return params.theme.isCave();
    }

    @Override
    protected void decorate(Scene scene) throws RetryException {
        spatial.generate(scene);
        // Because && binds tighter than ||, a boring room always falls back, while any other room
        // falls back only for a cave theme with a true nextBoolean. That random draw is skipped
        // entirely when the room is boring. The spatial generator is reset before the inherited
        // decoration draws over the scene.
        if (isBoring(scene) || randomlyFallback() && getRandom().nextBoolean()) {
            spatial.reset(scene);
            fallback = true;
            super.decorate(scene);
        }
    }

    public void nullStyleAndSpread(Scene scene) {
        // Prepares the spatial generator for styling without laying out the room; the zone index
        // linki follows the order of getLinks, starting at 0.
        spatial.initForStylingOnly(scene);
        // Set up a protection zone for each link: open sides get a
        // side-wide zone, other links a zone at the link position.
        int linki = 0;
        for (Direction d: getLinks()) {
            int offset = getLinkOffset(d);
            RoomLinkKind link = getLink(d);
            if (link == RoomLinkKind.OPEN_IN || link == RoomLinkKind.OPEN_OUT
                    || link == RoomLinkKind.DUNGEON_ENTRY) {
                spatial.createOpenSideProtectionZone(scene, d, linki);
            } else {
                Vec2I xy = getLinkPosition(scene, d, offset, null);
                spatial.createProtectionZone(scene, xy, linki);
            }
            linki++;
        }
        // The zones must exist before spreading, and glitchZones reads their locks afterwards.
        spatial.nullStyleAndSpread(scene);
        glitchZones(scene);
    }

    /* Mark blocks around zones locked by configured equipment keys as
     * glitched.
     */
    protected void glitchZones(Scene scene) {
        DungeonBlockMapping mapping = new DungeonBlockMapping(scene, this);
        IScene spatialScene = spatial.getScene();
        for (Zone zone: spatialScene.getZones()) {
            // A zone qualifies only when its lock key is an equipment key item whose id is set
            // true in the glitchZones config section; an id that is absent counts as false.
            if (zone.lock != null && zone.lock.key != null
                    && zone.lock.key instanceof SpatialBlockMapping.EqKeyItem) {
                SpatialBlockMapping.EqKeyItem key =
                        (SpatialBlockMapping.EqKeyItem)zone.lock.key;
                if (mapping.getConfig().get("glitchZones").getBoolean(
                        key.itemId, false)) {
                    // impassable neighbors of each zone position
                    for (Vec2I pos: zone.positions) {
                        for (int dx = -1; dx < 2; dx++) {
                            for (int dy = -1; dy < 2; dy++) {
                                Vec2I adjPos = pos.add(dx,dy);
                                // Neighbours outside the scene and the centre itself are skipped,
                                // so each position of a qualifying zone glitches only those of its
                                // eight neighbours that are never passable.
                                if (SceneUtil.withinScene(spatialScene,
                                        adjPos) && (dx != 0 || dy != 0)) {
                                    Block blk = scene.getBlock(adjPos.x,
                                            adjPos.y);
                                    if (adjPos.equals(pos)
                                            || blk.isNeverPassable()) {
                                        blk.setGlitch(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts non-floor blocks inside the one-tile border and stops once the count passes
     * BORING_OBJECT_COUNT, so with 16 the 17th non-floor block returns false. Reaching the end
     * resets the spatial generator before returning true.
     */
    protected boolean isBoring(Scene scene) {
        int nNonFloor = 0;
        for (int x = 1; x < scene.getWidth()-1; x++) {
            for (int y = 1; y < scene.getHeight()-1; y++) {
                Block b = scene.getBlock(x, y);
                // Short-circuit evaluation means the counter is incremented only for non-floor
                // blocks.
                if (!b.isFloor() && ++nNonFloor > BORING_OBJECT_COUNT) {
                    return false;
                }
            }
        }
        spatial.reset(scene);
        return true;
    }

    @Override
    protected List<Vec2I> getAccessibleFloorPositions(Scene scene) throws RetryException {
        // Only mob-locked rooms, rooms holding an item, roof entrances and alternate exits use the
        // spatial positions.
        if (mobLocked || room.getItem() != null
                || isRoofEntrance() || isAltExit()) {
            // Use spatial generator positions directly so that
            // mobs and items are placed on reachable tiles.
            List<Vec2I> pos = spatial.getAccessibleFloorPositions();
            int roomArea = (scene.getWidth()-2)*(scene.getHeight()-2);
            // At least a quarter of the interior must be reachable. For a 12 by 10 scene, the
            // interior is 10 by 8, or 80 tiles, so fewer than 20 positions forces a retry.
            if (pos.size() < roomArea/4) {
                throw new RetryException();
            } else {
                return pos;
            }
        }
        return super.getAccessibleFloorPositions(scene);
    }

    @Override
    public net.dorneto.inceptus.generator.PartGenerator.IGenerationMethod getGenerationMethod() {
        // Returns a new wrapper on every call, each around the same spatial generator.
        return new SpatialGenerationMethod(spatial);
    }

    protected void removeParentLocks() {
        Room parent = room.getParent();
        // Without a parent, parentVec is null and no neighbouring centre equals it, so no link is
        // changed.
        Vec2I parentVec = parent != null ? parent.getCenter() : null;
        for (Direction dir: getLinks()) {
            // A link faces the parent when stepping one cell from this room's centre in its
            // direction lands on the parent's centre.
            if (room.getCenter().add(dir).equals(parentVec)
                    && getLink(dir) == RoomLinkKind.EQUIPMENT_LOCK) {
                // No equipment locks to the parent, except for the
                // SPRING and SWIMMING_SHORTS keys.
                if (!"SPRING".equals(params.equipmentKey.id())
                        && !"SWIMMING_SHORTS".equals(params.equipmentKey.id())) {
                    setLink(dir, RoomLinkKind.NORMAL);
                }
            }
        }
    }

    @Override
    public void prepareFromDesign(IDungeon dungeon, Room room, ExtraData extra) {
        super.prepareFromDesign(dungeon, room, extra);
        // Runs after the inherited preparation, so it acts on the links that preparation leaves.
        removeParentLocks();
    }

    public LockKind chooseSpuriousLock(SpatialBlockMapping mapping) {
        // Insertion-ordered set; it holds at most the one equipment key, and only when the player
        // already has that key.
        Set<String> keysRequired = new LinkedHashSet<>();
        if (playerHas(params.equipmentKey)) {
            keysRequired.add(params.equipmentKey.id());
        }

        List<LockKind> locks = new ArrayList<>();
        for (String keyId: keysRequired) {
            // The key id is passed through the item registry, and the mapping is queried with the
            // id of the generated item.
            LockKind lock = mapping.getKeyLock(ItemRegistry.generate(keyId).id());
            if (lock != null) {
                locks.add(lock);
            }
        }
        // Returns null when the player lacks the key or the mapping has no lock for it; otherwise
        // one lock is picked uniformly at random.
        if (locks.size() == 0) {
            return null;
        }
        return locks.get(getRandom().nextInt(locks.size()));
    }

    @Override
    protected void placeMobs(Scene scene) throws RetryException {
        // Rooms with a dungeon entry get no mobs or keys.
        if (hasEntrance() == null) {
            super.placeMobs(scene);
        } else {
            // Entry rooms are expected to hold no key items; this check runs only when assertions
            // are enabled.
            assert(getRoomKeyItems().size() == 0);
        }
    }
}
