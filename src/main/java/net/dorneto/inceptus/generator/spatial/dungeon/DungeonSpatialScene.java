/*
 * Presents one dungeon room's Scene to the spatial generator as a grid of BlockKind cells with
 * exits on its border. The constructor turns each of the room generator's links into an Exit,
 * picks its lock, and marks the exit facing the parent room as the parent exit. Writes through set
 * go both to a local Array2D and, through the block mapping's legend, into the Scene. Reads
 * through get rebuild the local cell from the Scene, so the Scene holds the real state. reset lays
 * out the plain walled room before generation.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.RoomLinkKind;
import net.dorneto.inceptus.generator.dungeon.SpatializedDungeonRoomGenerator;
import net.dorneto.inceptus.generator.spatial.AbstractSpatialScene;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IExit;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.KeyItem;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.RoomGenerator;

public class DungeonSpatialScene extends AbstractSpatialScene {

    /**
     * An exit sits on one side of the room's border; dist is its offset along that side, counted
     * from the top-left corner.
     */
    public static class Exit implements IExit {

        private Direction dir;
        private int dist;
        private LockKind lock;
        /**
         * When true, reset reopens this exit's border cell as floor; when false, the wall laid
         * there stays.
         */
        private boolean mineFloor = true;

        public boolean isMineFloor() {
            return mineFloor;
        }

        public void setMineFloor(boolean mineFloor) {
            this.mineFloor = mineFloor;
        }

        public Exit(Direction dir, int dist, LockKind lock) {
            super();
            this.dir = dir;
            this.dist = dist;
            this.lock = lock;
        }
        @Override
        public Vec2I getPosition(IScene scene) {
            switch (dir) {
            case N: return new Vec2I(dist,0);
            case W: return new Vec2I(0,dist);
            case E: return new Vec2I(scene.getSize().x-1,dist);
            case S: return new Vec2I(dist,scene.getSize().y-1);
            default: return null;
            }
        }
        @Override
        public LockKind getLock() { return lock; }

        @Override
        public Direction getDirection() { return dir; }
    }

    protected Scene scene;
    protected Array2D<BlockKind> blocks;
    protected Exit[] exits;
    protected Exit parentExit;
    protected Vec2I size;
    protected SpatialBlockMapping.ExternalBlockKind externalBlock =
        new SpatialBlockMapping.ExternalBlockKind(null);
    /**
     * Field initializers run after the super constructor, so getBlockMapping here returns the
     * DungeonBlockMapping passed to super.
     */
    protected DungeonBlockMapping blockMapping = (DungeonBlockMapping)getBlockMapping();

    public DungeonSpatialScene(Scene scene, SpatializedDungeonRoomGenerator gen) {
        super(gen.getSpatial(), new DungeonBlockMapping(scene, gen));
        this.scene = scene;
        blocks = new Array2D<BlockKind>(scene.getWidth(), scene.getHeight());

        exits = new Exit[gen.getLinks().size()];
        int index = 0;
        Room room = gen.getRoom();
        // A room with no parent treats its south link as the parent side.
        Direction parentDir = room.getParent() == null ? Direction.S :
            room.getCenter().getDirectionTo(room.getParent().getCenter());
        for (Direction dir : gen.getLinks()) {
            RoomLinkKind lockKind = gen.getLink(dir);
            // An unlocked link that leads to a child room gets a spurious lock with probability
            // 0.7. Every other link takes the lock the block mapping assigns to its link kind.
            LockKind lock;
            if (lockKind == RoomLinkKind.NORMAL &&
                    gen.linkIsToChild(dir) &&
                    gen.getRandom().nextDouble() < 0.7)
            {
                lock = gen.chooseSpuriousLock(blockMapping);
            } else {
                lock = blockMapping.getLockKind(lockKind);
            }
            int offset = gen.getLinkOffset(dir);
            // The +1 keeps offset 0 off the corner cell, so link offset k sits at position k+1
            // along its side.
            exits[index++] = new Exit(dir, offset+1, lock);
            if (dir == parentDir)
                parentExit = exits[index-1];
        }
        // Holds only if some link faces parentDir. SpatialRoomGenerator.generate may later replace
        // this exit through setParentExit.
        assert parentExit != null;
        size = new Vec2I(scene.getWidth(), scene.getHeight());
    }

    @Override
    public RoomGenerator getSpatial() {
        return spatial;
    }

    @Override
    public IExit[] getExits() { return exits; }

    @Override
    public IExit getParentExit() {
        return parentExit;
    }

    public void setParentExit(Exit e) { parentExit = e; }

    @Override
    public Vec2I getSize() { return size; }

    @Override
    public boolean isSceneEdge(Vec2I v) {
        return
            v.x == 0 || v.x == size.x-1 ||
            v.y == 0 || v.y == size.y-1;
    }

    @Override
    public void reset() {
        for (int x = 0; x < scene.getWidth(); ++x)
            for (int y = 0; y < scene.getHeight(); ++y)
                set(x, y, blockMapping.DEFAULT_FLOOR);

        for (int x = 0; x < scene.getWidth(); ++x) {
            set(x, 0                  , blockMapping.DEFAULT_WALL);
            set(x, scene.getHeight()-1, blockMapping.DEFAULT_WALL);
        }
        for (int y = 0; y < scene.getHeight(); ++y) {
            set(0                 , y, blockMapping.DEFAULT_WALL);
            set(scene.getWidth()-1, y, blockMapping.DEFAULT_WALL);
        }

        for (Exit e: exits) {
            if (e.isMineFloor()) {
                set(e.getPosition(this), blockMapping.DEFAULT_FLOOR);
            }
        }
    }

    public Scene getScene() {
        return scene;
    }

    @Override
    public void set(int x, int y, BlockKind block) {
        // Blocks that report isExternal are dropped, which leaves both the local grid and the
        // Scene cell unchanged.
        if (block.isExternal()) return;
        blocks.set(x, y, block);
        // The Scene stores a legend entry built from a per-cell id, not the BlockKind itself.
        String id = scene.makeBlockId(x, y);
        scene.setBlock(x, y, blockMapping.toLegend(id, x, y, block));
    }

    @Override
    public BlockKind get(int x, int y) {
        // Cells off the grid read as the one shared external block instead of failing.
        if (x < 0 || y < 0 || x >= size.x || y >= size.y)
            return externalBlock;
        // The local cell is refreshed from the Scene on every read, so changes made directly to
        // the Scene show up here.
        blocks.set(x, y, blockMapping.toSpatial(scene.getBlock(x, y)));
        return blocks.get(x, y);
    }

    @Override
    public KeyItem getMaxKeyKnownToBeOwned() {
        return null;
    }

}
