/*
 * Models a room as a width-by-height grid of BlockKind, where null marks an empty cell, together
 * with its exits and zones. reset() empties the grid, rings it with the generator's Wall kind,
 * clears the cell at each exit, then drops all zones. Exit turns a side and an offset along that
 * side into a border cell. The first exit in the array acts as the parent exit.
 */
package net.dorneto.spatial.test;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IExit;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.KeyItem;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.Zone;

public class TestScene implements IScene {

    protected Vec2I size;
    protected BlockKind[][] grid;
    protected Exit[] exits;
    protected List<Zone> zones;
    protected TestRoomGenerator roomGen;
    
    public static class Exit implements IExit {
        
        private Direction dir;
        private int dist;
        private LockKind lock;
        
        /**
         * dist is the offset along the wall named by dir: an x for N and S, a y for E and W.
         */
        public Exit(Direction dir, int dist, LockKind lock) {
            this.dir = dir;
            this.dist = dist;
            this.lock = lock;
        }

        /**
         * For example, in a 16x11 scene Exit(E, 5) gives (15, 5) and Exit(S, 3) gives (3, 10); a
         * non-cardinal direction gives null.
         */
        public Vec2I getPosition(IScene scene) {
            switch (dir) {
            case N:
                return new Vec2I(dist, 0);
            case E:
                return new Vec2I(scene.getSize().x - 1, dist);
            case S:
                return new Vec2I(dist, scene.getSize().y - 1);
            case W:
                return new Vec2I(0, dist);
            default:
                return null;
            }
        }
        
        public LockKind getLock() {
            return lock;
        }

        public Direction getDirection() {
            return dir;
        }
        
    }
    
    public TestScene(TestRoomGenerator roomGen, int w, int h) {
        this.size = new Vec2I(w, h);
        // Indexed [x][y]; every cell starts null, meaning empty.
        this.grid = new BlockKind[w][h];
        // Empty until setExits, so getParentExit called before then throws
        // ArrayIndexOutOfBoundsException.
        this.exits = new Exit[] {};
        this.zones = new ArrayList<Zone>(4);
        this.roomGen = roomGen;
    }

    public Vec2I getSize() {
        return size;
    }

    public void set(Vec2I position, BlockKind kind) {
        set(position.x, position.y, kind);
    }
    
    public void set(int x, int y, BlockKind kind) {
        // No bounds check: coordinates outside the grid throw ArrayIndexOutOfBoundsException.
        grid[x][y] = kind;
    }

    public BlockKind get(Vec2I position) {
        return get(position.x, position.y);
    }
    
    public BlockKind get(int x, int y) {
        return grid[x][y];
    }

    public IExit[] getExits() {
        return exits;
    }

    /**
     * Keeps the caller's array itself; later changes to it show through getExits.
     */
    public void setExits(Exit[] exits) {
        this.exits = exits;
    }

    public List<Zone> getZones() {
        return zones;
    }
    
    public void addZone(Zone zone) {
        zones.add(zone);
    }
    
    public Exit getParentExit() {
        return exits[0];
    }

    /**
     * This scene always reports no owned key and no teleport cells.
     */
    public KeyItem getMaxKeyKnownToBeOwned() {
        return null;
    }

    public boolean isTeleport(Vec2I p) {
        return false;
    }

    /**
     * The order matters: exits are opened after the walls are drawn, or the walls would cover them
     * again.
     */
    public void reset() {
        // Remove all blocks
        for (int x = 0; x < getSize().x; ++x)
            for (int y = 0; y < getSize().y; ++y)
                set(x, y, null);
        
        // Add walls around the perimeter
        for (int x = 0; x < getSize().x; ++x) {
            set(x, 0, roomGen.blocks.get("Wall"));
            set(x, getSize().y - 1, roomGen.blocks.get("Wall"));
        }
        // The corners are written by both loops, which is harmless, since both write Wall.
        for (int y = 0; y < getSize().y; ++y) {
            set(0, y, roomGen.blocks.get("Wall"));
            set(getSize().x - 1, y, roomGen.blocks.get("Wall"));
        }
        
        // Open exits
        for (IExit e : getExits()) {
            set(e.getPosition(this), null);
        }
        
        // Remove zones
        getZones().clear();
    }

}
