/*
 * Weighted room styles. Each constant pairs a base weight with a precondition test and an apply
 * step that edits the scene's block indices in place. getWeight returns the constructor weight
 * unless a constant overrides it, as BRIDGE and CORRIDOR do to scale it. PLAIN and DESERT only
 * fill cells of index 0. BLOCK_ARRANGEMENT may also mark every direction as puzzle-locked on the
 * generator. BRIDGE and CORRIDOR hand their work to separate implementation classes.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.metazelda.Room;

/**
 * Enumeration of the various styles that a room can be styled.
 */
public enum RoomStyle implements IRoomStyle {
    /**
     * Always allowed. For each closed side it fills the index-0 cells one line in from that edge
     * with index 41: row 1, row h-2, column 1 or column w-2. A 16-wide room with a closed east
     * side therefore fills column 14.
     */
    PLAIN(0.25f) {
        @Override
        public boolean preconditionsMet(DungeonRoomGenerator ctx, Room room) {
            return true;
        }
        
        @Override
        public void apply(DungeonRoomGenerator ctx, Scene scene) {
            int w = scene.getWidth();
            int h = scene.getHeight();
            boolean edgesW = !ctx.isEdgeOpen(Direction.W);
            boolean edgesE = !ctx.isEdgeOpen(Direction.E);
            boolean edgesN = !ctx.isEdgeOpen(Direction.N);
            boolean edgesS = !ctx.isEdgeOpen(Direction.S);
            for (int x = 0; x < w; x++) {
                if (edgesN && scene.getBlock(x, 1).getIndex() == 0)
                    scene.setBlock(x, 1, 41);
                if (edgesS && scene.getBlock(x, h-2).getIndex() == 0)
                    scene.setBlock(x, h-2, 41);
            }
            for (int y = 0; y < h; y++) {
                if (edgesW && scene.getBlock(1, y).getIndex() == 0)
                    scene.setBlock(1, y, 41);
                if (edgesE && scene.getBlock(w-2, y).getIndex() == 0)
                    scene.setBlock(w-2, y, 41);
            }
        }
    },
    /**
     * Allowed only outside cave themes. Every index-0 cell becomes 41. Then three random picks in
     * columns 2..w-3 and rows 2..h-3 turn a cell that is 41 into 32; for w=16, nextInt(w-4)+2
     * gives 2..13. Repeated picks and cells that are not 41 are skipped, so fewer than three cells
     * may change.
     */
    DESERT(0.25f) {
        @Override
        public boolean preconditionsMet(DungeonRoomGenerator ctx, Room room) {
            return !ctx.params.theme.isCave();
        }
        
        @Override
        public void apply(DungeonRoomGenerator ctx, Scene scene) {
            int w = scene.getWidth();
            int h = scene.getHeight();
            
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    if (scene.getBlock(x, y).getIndex() == 0) {
                        scene.setBlock(x, y, 41);
                    }
                }
            }
            for (int i = 0; i < 3; i++) {
                int x = ctx.getRandom().nextInt(w-4)+2;
                int y = ctx.getRandom().nextInt(h-4)+2;
                if (scene.getBlock(x, y).getIndex() == 41) {
                    scene.setBlock(x, y, 32);
                }
            }
        }
    },
    BLOCK_ARRANGEMENT(0.5f) {
        @Override
        public boolean preconditionsMet(DungeonRoomGenerator ctx, Room room) {
            // Only generate something other than a solid block if no
            // edges are open, and this is a dungeon.
            return !ctx.params.theme.isCave() && !ctx.isEdgeOpen(Direction.N) && 
                !ctx.isEdgeOpen(Direction.E) && !ctx.isEdgeOpen(Direction.S) && !ctx.isEdgeOpen(Direction.W);
        }
        
        @Override
        public void apply(DungeonRoomGenerator ctx, Scene scene) {
            // The arrangement uses index 36 or 37, chosen at random. Only the 5x2 pattern can
            // later become a puzzle, and only if roomCanBePuzzle agrees.
            int block = 36 + ctx.getRandom().nextInt(2);
            int w = scene.getWidth();
            int h = scene.getHeight();
            
            // Generate the pattern
            boolean[][] pat;
            boolean canBePuzzle = false;
            if (ctx.getRandom().nextBoolean()) {
                pat = new boolean[4][3];
            } else {
                pat = new boolean[5][2];
                canBePuzzle = roomCanBePuzzle(ctx);
            }
            
            // Each pattern cell is set with a one-in-three chance, so the pattern may come out
            // empty.
            for(int i=0; i<pat.length; i++)
                for(int j=0; j<pat[i].length; j++)
                    pat[i][j] = (ctx.getRandom().nextInt(3)==0);
            
            // Cell (i, j) is mirrored into all four corners, three cells in from the walls. With
            // w=16 and h=12, cell (0, 0) lands at (3,3), (3,8), (12,3) and (12,8). swapBlock is
            // passed 0 as the old index and the arrangement index as the new one.
            for(int i=0; i<pat.length; i++)
                for(int j=0; j<pat[i].length; j++)
                    if(pat[i][j]) {
                        scene.swapBlock(3+i, 3+j, 0, block);         // TL
                        scene.swapBlock(3+i, h-4-j, 0, block);       // BL
                        scene.swapBlock(w-4-i, 3+j, 0, block);       // TR
                        scene.swapBlock(w-4-i, h-4-j, 0, block);     // BR
                    }
            
            // Create a puzzle out of it!
            if(canBePuzzle && ctx.getRandom().nextBoolean()) {
                boolean startLeft = ctx.getRandom().nextBoolean();
                boolean startTop = ctx.getRandom().nextBoolean();
                List<Integer> indices = new ArrayList<Integer>(pat.length);
                for(int i=0; i<pat.length; i++)
                    indices.add(i);
                Collections.shuffle(indices, ctx.getRandom());
                boolean flipped = false;
                
                // Columns are visited in shuffled order, and those whose two cells match are
                // skipped. The trailing break stops after the first column with exactly one set
                // cell, so at most one column changes. In the chosen corner copy, its set cell
                // goes from the arrangement index to 69 and its other cell from 0 to 38. The other
                // row is found by 4-j at the top and h-5+j at the bottom.
                for(Integer i : indices) {
                    if(pat[i][0] == pat[i][1])
                        continue;
                    for(int j=0; j<pat[i].length; j++) {
                        if(pat[i][j]) {
                            if(startLeft) {
                                if(startTop) {
                                    scene.swapBlock(3+i, 3+j, block, 69);
                                    scene.swapBlock(3+i, 4-j, 0, 38);
                                } else {
                                    scene.swapBlock(w-4-i, 3+j, block, 69);
                                    scene.swapBlock(w-4-i, 4-j, 0, 38);
                                }
                            } else {
                                if(startTop) {
                                    scene.swapBlock(3+i, h-4-j, block, 69);
                                    scene.swapBlock(3+i, h-5+j, 0, 38);
                                } else {
                                    scene.swapBlock(w-4-i, h-4-j, block, 69);
                                    scene.swapBlock(w-4-i, h-5+j, 0, 38);
                                }
                            }
                            
                            flipped = true;
                            break;
                        }
                    }
                    break;
                }
                
                if (!flipped)
                    return; // We didn't find anything to flip: this room should
                            // not be keyed!
                
                // Replace the remaining arrangement blocks
                for(int x=0; x<scene.getWidth(); x++)
                    for(int y=0; y<scene.getHeight(); y++)
                        scene.swapBlock(x,y,block,37);

                // After a successful flip, the preceding loop has turned every remaining
                // arrangement cell into 37. All four directions are then added to the
                // puzzle-locked set.
                for(Direction dir : Direction.values())
                    ctx.getPuzzleLocked().add(dir);
            }
        }
        
        // True only when at least one side has a NORMAL link, the room carries no item or
        // difficulty exceeds 0.05, and the room is not the start room.
        private boolean roomCanBePuzzle(DungeonRoomGenerator ctx) {
            boolean canBePuzzle = false;
            if (ctx.getLink(Direction.N) == RoomLinkKind.NORMAL)
                canBePuzzle = true;
            if (ctx.getLink(Direction.E) == RoomLinkKind.NORMAL)
                canBePuzzle = true;
            if (ctx.getLink(Direction.S) == RoomLinkKind.NORMAL)
                canBePuzzle = true;
            if (ctx.getLink(Direction.W) == RoomLinkKind.NORMAL)
                canBePuzzle = true;
            canBePuzzle = canBePuzzle && (ctx.getRoom().getItem() == null ||
                                    ctx.getParams().difficulty > 0.05);
            canBePuzzle = canBePuzzle && (!ctx.getRoom().isStart());
            return canBePuzzle;
        }
    },
    BRIDGE(0.50f) {
        @Override
        public float getWeight(DungeonRoomGenerator ctx) {
            BridgeRoomStyleImpl impl = new BridgeRoomStyleImpl(ctx);
            return super.getWeight(ctx) * impl.getWeight();
        }
        
        @Override
        public boolean preconditionsMet(DungeonRoomGenerator ctx, Room room) {
            // Every linked side needs an offset between 2 and its limit, which is 15 on N/S and 6
            // on E/W. An E link at offset 7, or any link at offset 1, rules the bridge out. A
            // direction outside these four leaves the limit at 0, and then every offset fails.
            for (Direction side: ctx.getLinks()) {
                int lastEdge = 0;
                switch (side) {
                    case N:
                    case S:
                        lastEdge = 15;
                        break;
                    
                    case E:
                    case W:
                        lastEdge = 6;
                        break;
                    default:
                        break;
                }
                int offset = ctx.getLinkOffset(side);                
                // Require edges far enough from corner for this to feel like a bridge
                if (offset < 2 || offset > lastEdge) return false;
            }
            // Do not allow bridge if there's edges contiguous with current room
            // I.e. Cannot make a bridge continuous.
            return !ctx.isEdgeOpen(Direction.N) && !ctx.isEdgeOpen(Direction.E) &&
                    !ctx.isEdgeOpen(Direction.S) && !ctx.isEdgeOpen(Direction.W);
        }
        
        @Override
        public void apply(DungeonRoomGenerator ctx, Scene scene) {
            BridgeRoomStyleImpl impl = new BridgeRoomStyleImpl(ctx);
            impl.apply(scene);
        }
    },
    CORRIDOR(2.0f) {
        @Override
        public float getWeight(DungeonRoomGenerator ctx) {
            // The base 2.0 is multiplied by the theme's corridorWeightMultiplier, which defaults
            // to 1.0. A multiplier of 0.25 gives 0.5.
            return (float)(super.getWeight(ctx) *
                           ctx.params.theme.config().getDouble(
                               "corridorWeightMultiplier", 1.0));
        }
        
        @Override
        public boolean preconditionsMet(DungeonRoomGenerator ctx, Room room) {
            if (room.getItem() != null)
                // Corridors contain no special items
                return false;

            if (ctx.getLink(Direction.N) == RoomLinkKind.HIDDEN ||
                    ctx.getLink(Direction.E) == RoomLinkKind.HIDDEN ||
                    ctx.getLink(Direction.S) == RoomLinkKind.HIDDEN ||
                    ctx.getLink(Direction.W) == RoomLinkKind.HIDDEN)
                return false;

            // Do not allow corridor if there's edges contiguous with current room
            // I.e. Cannot make a continuous corridor.
            return !ctx.isEdgeOpen(Direction.N) && !ctx.isEdgeOpen(Direction.E) &&
                    !ctx.isEdgeOpen(Direction.S) && !ctx.isEdgeOpen(Direction.W);
        }
        
        @Override
        public void apply(DungeonRoomGenerator ctx, Scene scene) {
            new CorridorRoomStyleImpl(ctx, scene).apply();
        }        
    }
    ;
    
    private final float weight;
    
    private RoomStyle(float weight) {
        this.weight = weight;
    }
    
    /**
     * Default weight, used by PLAIN, DESERT and BLOCK_ARRANGEMENT.
     */
    @Override
    public float getWeight(DungeonRoomGenerator ctx) {
        return weight;
    }
}
