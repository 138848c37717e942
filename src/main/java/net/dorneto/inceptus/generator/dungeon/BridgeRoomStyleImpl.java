/*
 * Fills a room's interior with one block and carves a random connected walkway through it that
 * joins every door. Links are mapped onto a grid inset three tiles from each edge, each carrying a
 * bit flag, plus one random seed cell. evolve spreads flags between neighbouring cells until
 * patternComplete sees that all occupied cells share every flag. The occupied grid cells then
 * become floor or, when allowed, cracked tiles. The constructor picks the fill block before
 * deriving fillBlockKey and addCracks, since both read it.
 */
package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.EnumMap;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Selection;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class BridgeRoomStyleImpl {
    protected DungeonRoomGenerator roomGen;
    /**
     * Maps each cardinal direction to its bit position in the walkway grid flags.
     */
    protected EnumMap<Direction, Integer> directionCodes;
    protected Random r;
    protected int fillBlock;
    protected String fillBlockKey;
    protected boolean addCracks;
    protected JSON config;
    
    public BridgeRoomStyleImpl(DungeonRoomGenerator roomGen) {
        this.roomGen = roomGen;
        this.r = roomGen.getRandom();
        this.config = Assets.getInstance().getLoader(JSONLoader.class).get("/generation/roomgen/bridge.json");

        this.directionCodes = new EnumMap<Direction, Integer>(Direction.class);
        this.directionCodes.put(Direction.N, 0);
        this.directionCodes.put(Direction.E, 1);
        this.directionCodes.put(Direction.S, 2);
        this.directionCodes.put(Direction.W, 3);
        
        this.fillBlock = chooseFillBlock();
        this.fillBlockKey = getFillBlockKey();
        this.addCracks = canAddCracks();
    }
    
    /**
     * A room with an equipment-locked link whose fill matches the key's lock block gets four times
     * the weight.
     */
    public float getWeight() {
        for (Direction dir: Direction.CARDINALS) {
            if (roomGen.getLink(dir) == RoomLinkKind.EQUIPMENT_LOCK) {
                if (fillBlock == getKeyFillBlock())
                    return 4f;
            }
        }
        return 1f;
    }
    
    /**
     * An equipment-locked link forces the key's lock block when the locks config lists one.
     * Otherwise the block is drawn from the fillings selection for the theme's biome and the key
     * id.
     */
    protected int chooseFillBlock() {
        int choiceOverridden = -1;
        for (Direction dir: Direction.CARDINALS) {
            if (roomGen.getLink(dir) == RoomLinkKind.EQUIPMENT_LOCK)
                choiceOverridden = getKeyFillBlock();
        }
        if (choiceOverridden != -1)
            return choiceOverridden;
        
        Selection<String> s = config.get(JSONUtil.cDefaultHashMap(JSONUtil.cDefaultHashMap(JSONUtil.cSelection(JSON.cString))), "fillings")
                                    .get(roomGen.getParams().theme.getBiomeId())
                                    .get(roomGen.getParams().equipmentKey.id());
        String blockKey = RandUtil.choice(r, s);
        return Assets.getInstance().getRegistry(BlockRegistry.class)
                     .get(blockKey).getIndex();
    }
    
    protected int getKeyFillBlock() {
        GameItem key = roomGen.getEquipmentKey();
        JSON lockBlockIds = config.get("locks");
        if (lockBlockIds.has(key.id())) {
            return Assets.getInstance().getRegistry(BlockRegistry.class)
                         .get(lockBlockIds.getString(key.id())).getIndex();
        } else
            return -1;
    }
    
    protected String getFillBlockKey() {
        BlockConfig blockCfg = Assets.getInstance().getRegistry(BlockRegistry.class)
                                     .getByIndex(fillBlock);
        // Maps the block's kind to an item id via the keys config, or null when the kind is not
        // listed; linkLockIsFillBlock compares it with the room's key.
        return config.get("keys").optString(blockCfg.getKind());
    }
    
    protected boolean canAddCracks() {
        // Cracks need fill block 30 and the item named by cracksRequire.
        return fillBlock == 30
            && roomGen.playerHas(config.getString("cracksRequire"));
    }
    
    protected boolean linkLockIsFillBlock(Direction dir) {
        return roomGen.getLink(dir) == RoomLinkKind.EQUIPMENT_LOCK
            && roomGen.getEquipmentKey().id().equals(fillBlockKey);
    }

    public void apply(Scene s) {
        int width = s.getWidth(), height = s.getHeight();
        
        // Only interior tiles at index 0 become fill; the border row and column are left alone.
        for (int x = 1; x < width - 1; ++x)
        for (int y = 1; y < height - 1; ++y) {
            s.swapBlock(x, y, 0, fillBlock);
        }
        
        // Each grid cell holds bit flags of the links (and one random seed
        // cell) it is connected to; cells are evolved until all share them.
        int ingressFlags = 0;
        int linkCellSize = 3;
        int[][] grid = new int[width - 6][height - 6];
        for (Direction link: roomGen.getLinks()) {
            int offset = roomGen.getLinkOffset(link);
            int x = 0, y = 0;
            switch (link) {
            case N:
                x = offset + 1;
                break;
            case E:
                x = width - 1;
                y = offset + 1;
                break;
            case S:
                x = offset + 1;
                y = height - 1;
                break;
            case W:
                y = offset + 1;
                break;
            default:
                continue;
            }
            int flag = 1 << directionCodes.get(link);
            // Link positions are clamped into the grid inset by linkCellSize. For example, an N
            // link at offset 4 sits at (5, 0) and maps to cell (2, 0), which is tile (5, 3).
            int cellX = Math.min(grid.length - 1, Math.max(0, x - linkCellSize));
            int cellY = Math.min(grid[0].length - 1, Math.max(0, y - linkCellSize));
            grid[cellX][cellY] |= flag;
            ingressFlags |= flag;
            
            Direction thru = link.opposite();
            int doorX = x + thru.x, doorY = y + thru.y;
            // Carves the tile next to the link and the tiles on either side of it. It also carves
            // one tile further in, unless the lock is the fill itself. This opens the doorway onto
            // fill-free tiles.
            s.swapBlock(doorX, doorY, fillBlock, 0);
            if (!linkLockIsFillBlock(link)) {
                s.swapBlock(doorX + thru.x, doorY + thru.y, fillBlock, 0);
            } else {
                // the lock is made of the fill material, so it becomes a plain link
                roomGen.setLink(link, RoomLinkKind.NORMAL);
            }
            Direction rt = thru.nextClockwise();
            s.swapBlock(doorX + rt.x, doorY + rt.y, fillBlock, 0);
            Direction lt = rt.opposite();
            s.swapBlock(doorX + lt.x, doorY + lt.y, fillBlock, 0);
        }
        
        // Bit 15 marks the random seed cell, so the walkway must also reach it; with N and E links
        // the target is 0x8003.
        final int fullIngressFlags = ingressFlags | (1<<15);
        grid[roomGen.getRandom().nextInt(grid.length)][roomGen.getRandom().nextInt(grid[0].length)] |= 1<<15;
        
        while (!patternComplete(fullIngressFlags, grid)) {
            evolve(grid, roomGen.getRandom());    
        }
        
        for (int x = 0; x < grid.length; ++x)
        for (int y = 0; y < grid[x].length; ++y) {
            if (grid[x][y] != 0) {
                // Grid cell (x, y) is tile (x+3, y+3). When cracks are allowed, each walkway tile
                // has a 25% chance of becoming block 31.
                if (addCracks && roomGen.getRandom().nextDouble() < 0.25)
                    s.swapBlock(x + linkCellSize, y + linkCellSize, fillBlock, 31);
                else
                    s.swapBlock(x + linkCellSize, y + linkCellSize, fillBlock, 0);
            }
        }
        
        // For fill block 79, every tile still holding it gets a glitch placed and a glitched
        // graphic.
        if (fillBlock == 79) {
            for (int x = 0; x < s.getWidth(); ++x)
            for (int y = 0; y < s.getHeight(); ++y) {
                if (s.getBlock(x, y).getIndex() == fillBlock) {
                    roomGen.placeGlitch(s, x, y);
                    s.getBlock(x, y).setGlitchedGraphic(true);
                }
            }
        }
    }

    private void updateCell(int[][] grid, int x, int y, int flags) {
        // Cells outside the grid are ignored, so spreading past an edge does nothing.
        if (x < 0 || x >= grid.length || y < 0 || y >= grid[x].length)
            return;
        // nothing changing here, dont waste output or spend time evolving
        if ((grid[x][y] & flags) == flags)
            return;
        /* Do not expand from empty cells.  This is so that non-contiguous
         * sections of the bridge do not appear connected.
         */
        boolean canSpread = grid[x][y] != 0;
        grid[x][y] |= flags;
        if (!canSpread)
            return;
        /* Now "floodfill" the rest of the grid - this prevents cases like
         * (set-diff from fullIngressFlags)           (after update)
         *     0000 0001 0001                             0011 0011 0011
         *     0010 0000 0000    <- natural evolution ->  0010 0000 0000
         *     0000 0010 0110                             0010 0010 0110
         * by making sure that once a flag is spread to one cell, all other
         * cells that have that flag already set will also share it
         */
        for (int ox = 0; ox < grid.length; ++ox)
        for (int oy = 0; oy < grid[ox].length; ++oy) {
            if ((grid[ox][oy] & flags) != 0) {
                grid[ox][oy] |= grid[x][y];
            }
        }
    }

    /**
     * Each occupied cell pushes its flags into a neighbour in one of the first four Direction
     * values, chosen at random. Updates happen in place, so flags can travel several cells in a
     * single pass.
     */
    private void evolve(int[][] grid, Random rand) {
        for (int x = 0; x < grid.length; ++x)
        for (int y = 0; y < grid[x].length; ++y) {
            int flags = grid[x][y];
            if (flags != 0) {
                Direction dir = Direction.values()[rand.nextInt(4)];
                updateCell(grid, x + dir.x, y + dir.y, flags);
            }
        }
    }

    private boolean patternComplete(int flags, int[][] grid) {
        int numCells = 0;
        for (int[] col: grid)
        for (int cell: col) {
            if (cell != 0) ++numCells;
            if (cell != 0 && (cell & flags) != flags)
                return false;
        }
        // Besides sharing every flag, the walkway must cover more than 20 cells; for example, 20
        // fully flagged cells still count as incomplete.
        return numCells > 20;
    }
}
