/*
 * Turns zone outlines into lock and wall tiles, then grows blocking tiles outward into the room.
 * fullSpread rebuilds the list of spreadable cells and the set of unspreadable cells, then calls
 * spread a random number of times. Each spread picks a cell weighted by its kind's growth rate and
 * may skip the turn based on how much of that kind is already placed. Otherwise it copies the kind
 * to the first allowed cardinal neighbour, and it updates both collections so that later picks see
 * the new tiles.
 */
package net.dorneto.spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.spatial.util.SceneUtil;

// Given a set of areas separated by walls with doors connecting them,
// fill in the rest of the floor/wall pattern.
public class Tiler {
    
    /**
     * fullSpread makes at most (spreadable count - 1) × 30 spread calls.
     */
    public static final int SPREAD_MULTIPLIER = 30;
    
    protected Random rand;
    protected IScene scene;
    /**
     * New tiles are added here as they are placed. A cell that finds no valid direction moves to
     * unspreadable, so chooseSpreadable no longer sees it.
     */
    protected List<Vec2I> spreadable;
    protected Set<Vec2I> unspreadable;
    
    public Tiler(Random rand, IScene scene) {
        this.rand = rand;
        this.scene = scene;
    }
    
    /**
     * Every edge cell that is also a door gets the lock's lock tile, and every other edge cell
     * gets the lock's wall.
     */
    public void tile() throws RetryException {
        for (Zone z: scene.getZones()) {
            for (Vec2I edge: z.edges) {
                if (z.doors.contains(edge))
                    z.lock.placeLock(scene, edge);
                else
                    z.lock.placeWall(scene, edge);
            }
        }
    }
    
    protected boolean canSpread(Vec2I v) {
        BlockKind e = scene.get(v);
        return e.blocks && e.adjacency != BlockKind.Adjacency.DISALLOWED &&
            e.growthRate > 0;
    }
    
    /**
     * A cell is ruled out for good if it is on or outside the scene edge, holds an exit, touches a
     * blocking tile that requires floor on its opposite side, or has surrounding blockers that do
     * not touch each other.
     */
    protected boolean cantEverSpreadToHere(Vec2I v) {
        if (SceneUtil.isSceneEdgeOrOutside(scene, v))
            return true;
        for (IExit e: scene.getExits()) {
            if (e.getPosition(scene).equals(v))
                return true;
        }
        for (Direction d: Direction.CARDINALS) {
            BlockKind neighbor = scene.get(v.add(d));
            if (neighbor.blocks &&
                neighbor.requiresOppositeFloor)
                return true;
        }
        if (hasUntouchingNeighbors(v))
            return true;
        return false;
    }

    protected boolean hasUntouchingNeighbors(Vec2I v) {
        return hasUntouchingNeighbors(v, false) || hasUntouchingNeighbors(v, true);
    }

    /**
     * Gathers the eight surrounding cells that block, or with borders the cells that provide wall.
     * It then repeatedly takes the first cell left in the set: if no other cell left is within 1.5
     * (side or diagonal contact), it returns true, otherwise it drops that cell and goes on.
     */
    private boolean hasUntouchingNeighbors(Vec2I v, boolean borders) {
        Vec2ISet neighbors = new Vec2ISet();
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                if (i == 0 && j == 0)
                    continue;
                Vec2I pos = v.add(i, j);
                BlockKind neighbor = scene.get(pos);
                if (neighbor != null && (
                        borders ? neighbor.providesWall : neighbor.blocks))
                    neighbors.add(pos);
            }
        }
        // Blockers only north and south of v lie 2 apart, so the result is true. Blockers north
        // and north-east lie 1 apart, so the first is dropped, one cell remains, and the result is
        // false.
        if (neighbors.size() > 1) {
            while (neighbors.size() > 1) {
                Vec2I first = neighbors.first();
                Vec2I others = null;
                for (Vec2I n: neighbors) {
                    if (n != first && first.distance(n) < 1.5) {
                        others = n;
                        break;
                    }
                }
                if (others == null)
                    return true;
                neighbors.remove(first);
            }            
        }
        return false;
    }
    protected int countNonblockingNeighbors(Vec2I v) {
        int n = 0;
        for (Direction d: Direction.CARDINALS) {
            Vec2I pos = v.add(d);
            if (SceneUtil.withinScene(scene, pos) &&
                (scene.get(pos) == null ||
                 !scene.get(pos).blocks))
                n++;
        }
        return n;
    }
    
    /**
     * Without force the scan over the whole scene happens only once, on first use.
     */
    protected void setupSpreadables(boolean force) {
        if (force || spreadable == null || unspreadable == null) {
            spreadable = new ArrayList<Vec2I>();
            unspreadable = new Vec2ISet();
            for (int i = 0; i < scene.getSize().x; i++) {
                for (int j = 0; j < scene.getSize().y; j++) {
                    Vec2I v = new Vec2I(i, j);
                    if (canSpread(v))
                        spreadable.add(v);
                    if (cantEverSpreadToHere(v))
                        unspreadable.add(v);
                }
            }
        }
    }

    protected int chooseSpreadAmount() {
        // nextInt(n) yields 0 to n-1, so 5 spreadable cells give between 0 and 120 spread calls.
        return rand.nextInt(spreadable.size()) * SPREAD_MULTIPLIER;
    }
    
    public void fullSpread() {
        setupSpreadables(true);
        // This guard is needed because Random.nextInt(0) throws IllegalArgumentException.
        if (spreadable.size() == 0)
            return;
        int spreadAmount = chooseSpreadAmount();
        for (int i = 0; i < spreadAmount; i++)
            spread();
    }
    
    protected Vec2I chooseSpreadable() {
        setupSpreadables(false);
        double sumOfSpreadRates = 0;
        for (Vec2I v: spreadable) {
            BlockKind e = scene.get(v);
            if (e.adjacency != BlockKind.Adjacency.DISALLOWED)
                sumOfSpreadRates += e.growthRate;
        }
        // Draws a cell at random in proportion to its growth rate, and returns null if r never
        // drops below zero.
        double r = rand.nextDouble() * sumOfSpreadRates;
        for (Vec2I v: spreadable) {
            r -= scene.get(v).growthRate;
            if (r < 0)
                return v;
        }
        return null;
    }
    
    /**
     * Decides whether kind e may take cell x. The cell must be inside the scene and writable, not
     * marked unspreadable, and must meet the neighbour floor and key rules. It must also not cut
     * off surrounding blockers or a next-door door.
     */
    public boolean canSpreadTo(Vec2I x, BlockKind e) {
        setupSpreadables(false);
        if (SceneUtil.isSceneEdgeOrOutside(scene, x))
            return false;
        if ((scene.get(x) != null) && !scene.get(x).writable)
            return false;
        if (unspreadable.contains(x))
            return false;
        // Set when any cardinal neighbour is empty or non-blocking. Kinds that require adjacent
        // floor need at least one such neighbour.
        boolean NESW = false; // TODO: combinatorial explosion? prohibit terrain of different flood keys
        for (Direction d: Direction.CARDINALS) {
            Vec2I pos = x.add(d);
            BlockKind neighbor = scene.get(pos);
            if (neighbor == null ||
                !neighbor.blocks)
                NESW = true;
            if (neighbor != null && neighbor.requiresAdjacentFloor &&
                !e.providesFloor)
                return false;
            // A keyed kind may not spread next to a neighbour whose key has a lower value.
            if (neighbor.key != null && e.key != null && e.key.value > neighbor.key.value)
                return false;
        }
        if (e.requiresAdjacentFloor && !NESW)
            return false;
        if (hasUntouchingNeighbors(x))
            return false;
        for (Direction d: Direction.CARDINALS) {
            Vec2I pos = x.add(d);
            Zone z = SceneUtil.zoneContaining(scene, pos, null);
            if (z != null && z.doors.contains(pos))
                // Make sure at least 2 non-blocking neighbors to keep door from getting blocked off
                if (countNonblockingNeighbors(pos) <= 1)
                    return false;
        }
        return true;
    }
    
    private int countInScene(BlockKind e) {
        int n = 0;
        for (int i = 0; i < scene.getSize().x; i++)
            for (int j = 0; j < scene.getSize().y; j++) {
                Vec2I v = new Vec2I(i, j);
                // For a blocking kind this counts the cells holding that same kind. For a
                // non-blocking kind it counts every non-blocking cell.
                if ((e.blocks && e.equals(scene.get(v))) ||
                    (!e.blocks && !scene.get(v).blocks))
                    n++;
            }
        return n;
    }

    public void spread() {
        Vec2I pos = chooseSpreadable();
        if (pos == null)
            return;
        BlockKind e = scene.get(pos);
        assert e != null;
        {
            int areaInScene = countInScene(e);
            // Once more than 80 cells are counted, the kind stops growing. Below that, the growth
            // chance is growthRate divided by ln(1+area)/2, with the divisor floored at 1. With
            // area 20 the divisor is about 1.52, so a rate of 0.5 gives about a 0.33 chance. Any
            // area up to 6 uses the full rate.
            if (areaInScene > 80)
                return;
            double divideBy = Math.log1p(areaInScene) / 2;
            if (divideBy < 1)
                divideBy = 1;
            if (rand.nextDouble() >= (e.growthRate/divideBy))
                return;
        }
        // Tries all four cardinal directions clockwise, starting from a random one, and takes the
        // first that canSpreadTo allows.
        Direction d = RandUtil.uniformChoice(rand, Direction.CARDINALS);
        for (int i = 0; i < 4; i++) {
            Vec2I newPos = pos.add(d);
            if (canSpreadTo(newPos, e)) {
                scene.set(newPos, e);
                spreadable.add(newPos);
                return;
            }
            d = d.nextClockwise();
        }
        spreadable.remove(pos);
        unspreadable.add(pos);
    }
}
