/*
 * Generates a room that holds a Sokoban puzzle. The base map comes from the Sokoban room registry
 * through chooseRoomStyle. decorate then clears cells of index 39 and runs the inner
 * SokobanRoomStyle. That style generates a puzzle, checks that it fits, and writes its tiles and
 * boxes into the scene. When placement succeeds, it also puzzle-locks every linked side except the
 * one toward the parent room. genMethod holds the puzzle generator, so getGenerationMethod can
 * expose it.
 */
package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.logging.StdoutLogger;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.SokobanGenerationMethod;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.RetryException;
import net.dorneto.zosoko.IPuzzle;
import net.dorneto.zosoko.generator.BoxLinesScoringMetric;
import net.dorneto.zosoko.generator.PuzzleGenerator;

/**
 * Generates a room that is a Sokoban puzzle.
 */
public class SokobanRoomGenerator extends DungeonRoomGenerator {
    protected SokobanGenerationMethod genMethod;
    
    /**
     * A room qualifies only if it has a parent and at least one edge that has no symbol and does
     * not lead back to the parent.
     */
    public static boolean preconditionsMet(Room room) {
        Room parent = room.getParent();
        if (parent == null) return false;
        
        int numNonParentEdges = 0;
        int parentId = parent.id;
        for (Edge e: room.getEdges()) {
            if (e.hasSymbol() || e.getTargetRoomId() == parentId)
                continue;
            numNonParentEdges++;
        }
        return numNonParentEdges >= 1;
    }
    
    public SokobanRoomGenerator(Random random, ExtraData data, Room room) {
        super(random, data, room);
        // The assert only runs with assertions enabled, so callers must test preconditionsMet
        // first.
        assert preconditionsMet(room);
        genMethod = new SokobanGenerationMethod();
    }
    
    @Override
    protected boolean suppressMobLocking() {
        return true;
    }
    
    @Override
    protected IRoomStyle chooseRoomStyle(Room room) {
        return new TMXRoomStyle(Assets.getInstance().getRegistry(SokobanRoomRegistry.class));
    }

    @Override
    protected void decorate(Scene scene) throws RetryException {
        super.decorate(scene);
        
        // Cells of index 39 left by the map or the base decoration are reset to 0 before the
        // puzzle is placed. Any index 39 afterwards therefore comes from the puzzle.
        for (int x = 0; x < scene.getWidth(); x++) {
            for (int y = 0; y < scene.getHeight(); y++) {
                Block block = scene.getBlockBounded(x, y);
                if (block.getIndex() == 39)
                    block.reset(0);
            }
        }
        
        new SokobanRoomStyle().apply(this, scene);
    }
    
    /**
     * A non-static inner class: it stores the puzzle generator in the enclosing generator's
     * genMethod.
     */
    public class SokobanRoomStyle implements IRoomStyle {

        @Override
        public float getWeight(DungeonRoomGenerator ctx) {
            return 1.f;
        }
        
        @Override
        public boolean preconditionsMet(DungeonRoomGenerator ctx, Room room) {
            assert SokobanRoomGenerator.preconditionsMet(room);
            return ctx instanceof SokobanRoomGenerator;
        }
        
        @Override
        public void apply(DungeonRoomGenerator ctx, Scene scene) throws RetryException {
            // Set before any early return, so it stays true even when no puzzle is placed.
            ctx.getExtraData().sokobanDone = true;
            
            // A null difficulty counts as the top value. Difficulty 1.0 gives 2.97 and index 2
            // (6x6). Difficulty 0.5 gives 1.485 and 9x3. Difficulty 0.3 gives 0.891 and 6x3.
            double diff = ctx.getParams().difficulty == null ? 0.99 :
                0.99 * ctx.getParams().difficulty;
            
            int[][] dimOptions = new int[][]{
                    {6, 3}, {9, 3}, {6, 6}
            };
            
            int[] dims = dimOptions[(int)(diff * dimOptions.length)];
            
            PuzzleGenerator puzzleGen = new PuzzleGenerator(
                    RandUtil.sub(ctx.getRandom()), dims[0], dims[1], 2, false);
            // Registered before generate() runs.
            genMethod.set(puzzleGen);
            puzzleGen.setScoringMetric(new BoxLinesScoringMetric());
            puzzleGen.setGoalAttemptLimit(200);
            puzzleGen.setTimeLimit(2000L);
            puzzleGen.setLogger(new StdoutLogger());
            puzzleGen.generate();
            IPuzzle puzzle = puzzleGen.getPuzzle();
            
            // Center puzzle in room
            // Shift it down if it would block the north door
            int pw = scene.getWidth();
            int ph = scene.getHeight();
            // Centered by integer division: a 16-wide room and a 6-wide puzzle give x0 = 5.
            int x0 = (pw - puzzle.getWidth()) / 2;
            int y0 = (ph - puzzle.getHeight()) / 2;
            
            // With a north link and y0 of 2 or less, the puzzle moves down one row. If that puts
            // its last row at ph-3 or lower and there is also a south link, placement is
            // abandoned.
            if (y0 <= 2 && ctx.linkedEdges.contains(Direction.N)) {
                y0++;
                // See if centered room also makes door on bot impossible
                if (y0 + puzzle.getHeight() - 1 >= ph - 3) {
                    if (ctx.linkedEdges.contains(Direction.S)) return;
                }
            }
            
            // The one-cell ring around the puzzle, corners included, must be floor, scripted or
            // not. Any other cell abandons placement and leaves no puzzle and no puzzle locks.
            for (int x = x0 - 1; x < x0 + puzzle.getWidth() + 1; ++x) {
                if (!scene.getBlockBounded(x, y0 - 1).isFloorMaybeScripted()) return;
                if (!scene.getBlockBounded(x, y0 + puzzle.getHeight()).isFloorMaybeScripted()) return;
            }
            
            for (int y = y0 - 1; y < y0 + puzzle.getHeight() + 1; ++y) {
                if (!scene.getBlockBounded(x0 - 1, y).isFloorMaybeScripted()) return;
                if (!scene.getBlockBounded(x0 + puzzle.getWidth(), y).isFloorMaybeScripted()) return;
            }

            // Floor and alternate floor become 39, goals 69 and walls 37. Other tile kinds leave
            // the scene cell unchanged.
            for (int x = 0; x < puzzle.getWidth(); x++) {
                for (int y = 0; y < puzzle.getHeight(); y++) {
                    switch (puzzle.getTile(x, y)) {
                        case FLOOR:
                        case ALT_FLOOR:
                            scene.setBlock(x0+x, y0+y, 39);
                            break;
                        case GOAL:
                            scene.setBlock(x0+x, y0+y, 69);
                            break;
                        case WALL:
                            scene.setBlock(x0+x, y0+y, 37);
                            break;
                        default:
                            break;
                    }
                }
            }
            
            // Boxes are written after the tiles. A box that starts on a goal (now 69) becomes 39,
            // and any other box becomes 38.
            for (Vec2I cell: puzzle.getBoxStartPositions()) {
                if (scene.getBlock(x0+cell.x, y0+cell.y).getIndex() == 69)
                    scene.setBlock(x0+cell.x, y0+cell.y, 39);
                else
                    scene.setBlock(x0+cell.x,y0+cell.y, 38);
            }
            
            Room r = ctx.getRoom(),
                 p = r.getParent();
            // The direction to the parent is taken from the two room centers, so only that link
            // stays unlocked. The parent is non-null because of the class precondition.
            Direction dirToParent = r.getCenter().getDirectionTo(p.getCenter()); 
            for (Direction dir: ctx.getLinks()) {
                if (dir == dirToParent) continue;
                ctx.getPuzzleLocked().add(dir);
            }
        }
    }

    @Override
    public PartGenerator.IGenerationMethod getGenerationMethod() {
        return genMethod;
    }
}
