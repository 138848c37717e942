/*
 * Builds a corridor room into a scene by first making a plan grid of HIGH and LOW cells, then
 * writing blocks from it. generatePlan starts with every cell HIGH and opens the room generator's
 * link positions. It joins them with A* paths from one shuffled start to every other end, each
 * path widened to a 3x3 brush. apply lowers HIGH cells that no rule can draw, then gives the
 * remaining HIGH cells ceiling, ledge-rule or rock tiles and empty LOW cells floor. It adds a
 * second floor next to ledges and doorframes, then calls fixDoorFrames on the border. Every random
 * choice draws from one sub-generator of the room generator's Random.
 */
package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.algorithms.AStar;
import net.dorneto.inceptus.generator.util.LedgeMatching;
import net.dorneto.inceptus.generator.util.LedgeMatching.EightBox;
import net.dorneto.inceptus.generator.util.LedgeMatching.Value;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;

public class CorridorRoomStyleImpl {
    
    /**
     * Cells beyond the grid read as HIGH, so a cell on the edge sees HIGH outward and can still
     * match the ceiling pattern.
     */
    private static final Value OUTSIDE_SCENE_VALUE = LedgeMatching.Value.HIGH;
    
    /**
     * All eight neighbours HIGH; such cells get the ceiling tile and survive the pruning loop even
     * without a tiling rule.
     */
    private static final EightBox CEILING_MATCHER = new EightBox(
            Value.HIGH , Value.HIGH , Value.HIGH,
            Value.HIGH , Value.HIGH,
            Value.HIGH , Value.HIGH , Value.HIGH);
    
    private DungeonRoomGenerator roomGen;
    private Random r;
    private Scene sc;
    
    public CorridorRoomStyleImpl(DungeonRoomGenerator gen, Scene sc) {
        roomGen = gen;
        // Derived through RandUtil.sub; the tile variants, shuffle and random floor position below
        // all draw from this one generator.
        this.r = RandUtil.sub(roomGen.getRandom());
        this.sc = sc;
    }
    
    public void apply() {
        BlockRegistry blockReg = Assets.getInstance().getRegistry(BlockRegistry.class);
        int rock = blockReg.get(r.nextBoolean()?"rock_1":"rock_2").getIndex();
        // floor and floor2 are drawn independently, so they can be the same block, and then the
        // alternate-floor pass changes nothing visible.
        int floor = blockReg.get(r.nextBoolean()?"floor":"floor_2").getIndex();
        int floor2 = blockReg.get(r.nextBoolean()?"floor":"floor_2").getIndex();
        int ceiling = blockReg.get("ceiling").getIndex();
        
        Array2D<LedgeMatching.Value> plan = generatePlan();

        // Lower HIGH cells that no tiling rule can draw until nothing changes
        boolean changed = true;
        // Repeats because lowering one cell changes its neighbours' boxes, which may make them
        // unmatchable too; it ends because cells only ever go from HIGH to LOW.
        while (changed) {
            changed = false;
            for (int x=0; x<plan.getCols(); ++x) {
                for (int y=0; y<plan.getRows(); ++y) {
                    if (plan.get(x,y) == LedgeMatching.Value.HIGH) {
                        EightBox box = readEightBox(plan, x, y);
                        if (!box.matches(CEILING_MATCHER) && LedgeMatching.matchRule(box) == null) {
                            changed = true;
                            plan.set(x, y, LedgeMatching.Value.LOW);
                        }
                    }
                }
            }
        }
        
        for (int x=0; x<plan.getCols(); ++x) {
            for (int y=0; y<plan.getRows(); ++y) {
                // Plan and scene share dimensions because generatePlan sizes the plan from the
                // scene's width and height.
                Block b = sc.getBlock(x,y);
                if (plan.get(x,y) == LedgeMatching.Value.HIGH) {
                    int tile = rock;

                    EightBox box = readEightBox(plan, x, y);
                    // Ceiling is checked before any tiling rule, and rock is kept only when
                    // neither matches.
                    if (box.matches(CEILING_MATCHER))
                        tile = ceiling;
                    else {
                        LedgeMatching.TilingRule rule = LedgeMatching.matchRule(box);
                        if (rule != null) {
                            tile = rule.tile;
                        }
                    }
                    
                    b.reset(tile);
                }
                else if (b.getIndex() == 0) {
                    b.reset(floor);
                }
            }
        }
        
        // Add alternate tiling to floors that are adjacent to ledges
        for (int x=1; x<plan.getCols()-1; ++x) {
            // The loops stay one cell inside the border, so the four cardinal neighbours read
            // below are always inside the scene.
            for (int y=1; y<plan.getRows()-1; ++y) {
                if (sc.getBlock(x,y).getIndex() != floor) continue;
                for (Direction d: Direction.CARDINALS) {
                    Block b = sc.getBlock(x+d.x,y+d.y);
                    if (b.getProperties().id().equals("ledge") ||
                            b.getProperties().id().equals("straight_ledge") ||
                            b.getProperties().id().equals("doorframe")) {
                        // One qualifying neighbour is enough, so the break skips the remaining
                        // directions.
                        sc.getBlock(x,y).reset(floor2);
                        break;
                    }
                }
            }
        }
        
        // Runs last, so it sees the blocks written by both passes above.
        fixDoorFrames();
    }
    
    /**
     * With fewer than two links a random interior position is appended; with one link that gives a
     * start and one end, with none only a start and no paths. After the shuffle the first entry is
     * the start, e.g. three links yield two carved paths from the same start.
     */
    private Array2D<LedgeMatching.Value> generatePlan() {
        Array2D<Value> plan = new Array2D<LedgeMatching.Value>(sc.getWidth(), sc.getHeight());
        plan.fill(LedgeMatching.Value.HIGH);
        
        List<Vec2I> corridorEnds = roomGen.getLinkPositions(sc);
        if (corridorEnds.size() < 2) {
            corridorEnds.add(randomFloorPos());
        }
        Collections.shuffle(corridorEnds, r);
        
        // Carve out corridor ends
        for (Vec2I pos: corridorEnds) {
            plan.set(pos, LedgeMatching.Value.LOW);
        }
        // remove(0) takes the start out of the list so it is not pathed to itself.
        carvePaths(plan, corridorEnds.remove(0), corridorEnds);
        
        return plan;
    }
    
    /**
     * Paths run in list order and each search sees cells opened by earlier paths as cheap LOW, so
     * later corridors tend to follow earlier ones.
     */
    private void carvePaths(Array2D<Value> plan, Vec2I start, List<Vec2I> ends) {
        for (Vec2I end: ends) {
            List<Vec2I> path = findPath(plan, start, end);
            carvePath(plan, path);
        }
    }
    
    /**
     * Find the shortest path through the 2D map between the start and end
     * positions, treating HIGH cells as expensive to traverse. Will not walk
     * onto the border of the map, except to reach the end position.
     * 
     * @return List of positions constituting a path.
     */
    private List<Vec2I> findPath(final Array2D<LedgeMatching.Value> map,
            final Vec2I start, final Vec2I end) {
        
	AStar.IClient<Vec2I> client = new AStar.IClient<Vec2I>() {
	    @Override
	    public Vec2I getVec2I(Vec2I node) { return node; }
	    @Override
	    public Collection<Vec2I> getNeighbors(Vec2I node) {
		List<Vec2I> out = new ArrayList<Vec2I>();
		for (Direction d: Direction.CARDINALS) {
		    Vec2I pos = node.add(d);
                    // Neighbours must lie strictly inside the outer ring, e.g. x in 1..18 on a
                    // 20-column map, unless the neighbour is the end, so an end on the border can
                    // still be reached.
                    if ((pos.x > 0 && pos.y > 0
                            && pos.x < map.getCols()-1
                            && pos.y < map.getRows()-1) || pos.equals(end))
                        out.add(pos);
		}
		return out;
	    }
	};
	AStar<Vec2I> astar = new AStar<Vec2I>(client, start, end) {
	    @Override
	    protected double edgeCost(Vec2I a, Vec2I b) {
		double cost = super.edgeCost(a, b);
		// With base cost c, stepping onto HIGH costs 10c, so the search cuts through HIGH only
		// when going around would cost more.
		if (map.get(b) == LedgeMatching.Value.HIGH) cost *= 10;
		return cost;
	    }
	};
	List<Vec2I> out = astar.solve();
        // A null or empty result prints the endpoints and aborts generation with a
        // RuntimeException.
        if (out == null || out.size() == 0) {
            System.out.println("Path start=" + start + " end=" + end);
            throw new RuntimeException("Terminal failure while generating corridor room");
        }
        return out;
    }
    
    /**
     * Opens the 3x3 block around each path cell, clipped to the interior so the outer ring stays
     * HIGH; a border end was already set LOW by generatePlan.
     */
    private void carvePath(Array2D<LedgeMatching.Value> plan, List<Vec2I> path) {
        for (Vec2I pos: path) {
            for (int pad_x=pos.x-1; pad_x<pos.x+2; ++pad_x) {
                for (int pad_y=pos.y-1; pad_y<pos.y+2; ++pad_y) {
                    if ((pad_x > 0 && pad_y > 0
                            && pad_x < plan.getCols()-1
                            && pad_y < plan.getRows()-1))
                    plan.set(pad_x, pad_y, LedgeMatching.Value.LOW);
                }
            }
        }
    }
    
    /**
     * Picks x in 1..width-2 and y in 1..height-2, e.g. width 10 gives 1+nextInt(8), so 1..8.
     */
    private Vec2I randomFloorPos() {
        return new Vec2I(1+r.nextInt(sc.getWidth()-2),
                1+r.nextInt(sc.getHeight()-2));
    }
    
    /**
     * Fills the box by offsets -1..1 from the centre, skipping the centre itself and using
     * OUTSIDE_SCENE_VALUE off the grid.
     */
    private EightBox readEightBox(Array2D<LedgeMatching.Value> plan, int cx, int cy) {
        EightBox box = new EightBox();
        for (int x=cx-1; x<cx+2; ++x) {
            for (int y=cy-1; y<cy+2; ++y) {
                if (x == cx && y == cy) continue;
                if (x < 0 || y < 0 || x >= plan.getCols() || y >= plan.getRows()) {
                    box.set(x-cx, y-cy, OUTSIDE_SCENE_VALUE);
                }
                else {
                    box.set(x-cx, y-cy, plan.get(x, y));
                }
            }
        }
        return box;
    }

    /**
     * Calls swapBlock on every cell of the top and bottom rows with two index pairs per side, then
     * on the left and right columns with two more pairs each; corner cells receive both the row
     * and the column calls.
     */
    private void fixDoorFrames() {
        for (int x=0; x<sc.getWidth(); ++x) {
            sc.swapBlock(x, 0,                      6, 92);
            sc.swapBlock(x, 0,                      8, 93);
            sc.swapBlock(x, sc.getHeight()-1,       1, 86);
            sc.swapBlock(x, sc.getHeight()-1,       3, 87);
        }
        for (int y=0; y<sc.getHeight(); ++y) {
            sc.swapBlock(0, y,                      3, 91);
            sc.swapBlock(0, y,                      8, 90);
            sc.swapBlock(sc.getWidth()-1, y,        1, 89);
            sc.swapBlock(sc.getWidth()-1, y,        6, 88);
        }
    }
}
