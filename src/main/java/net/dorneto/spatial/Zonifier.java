/*
 * Grows lock-keyed zones over a scene grid through random, weighted steps. init builds one zone
 * per locked exit, decides which zones grow, runs their guaranteed expansions and freezes the
 * cells they then hold, plus every exit cell, in fixedZonePositions. zonify then calls step the
 * configured number of times; each step picks a growing zone weighted by growth rate, grows it
 * from one random edge cell and absorbs gaps enclosed by a single zone. Each zone's positions,
 * edges and doors sets are kept in step by growZone, cleanUpZone and the neighbour checks. The
 * public passes mergeZones, cleanUpUnreachableAreas and identifyNeutralZones join touching
 * same-lock zones, hand pockets not reachable from the parent exit to a neighbouring zone, and
 * wrap leftover open cells into new zones.
 */
package net.dorneto.spatial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.spatial.util.SceneUtil;

public class Zonifier {
    /**
     * The single source for every random choice here: zone picking, edge picking, door placement,
     * shuffling and the growth flags set in init.
     */
    protected Random rand;
    protected IScene scene;
    /**
     * Number of step calls zonify makes; it is zero until setSteps is called, so zonify does
     * nothing before that.
     */
    protected int steps;
    /**
     * Cells that validExpansion refuses and surroundedBySingleZone skips; init fills it, and
     * growZone asserts that no new tile lands here.
     */
    protected Set<Vec2I> fixedZonePositions;
    /**
     * When false, init still sets growth flags but runs no guaranteed expansions.
     */
    protected boolean doGuaranteedExpansions = true;
    
    public Zonifier(Random rand, IScene scene) {
        this.rand = rand;
        this.scene = scene;
        fixedZonePositions = new Vec2ISet();
    }

    public void setDoGuaranteedExpansions(boolean doGuaranteedExpansions) {
        this.doGuaranteedExpansions = doGuaranteedExpansions;
    }
    
    /**
     * Roulette selection over growing zones. Example: growing A with rate 1.0 and B with rate 3.0
     * give probMax 4.0; a draw of 2.5 leaves the sum at 1.0 after A and 4.0 after B, so B wins,
     * with odds 3 in 4 overall.
     */
    protected Zone pickZone() {
        List<Zone> zones = scene.getZones();
        if (zones.size() == 0) return null;
        
        double probMax = 0.0;
        for (Zone zone : zones) {
            if (zone.growing)
                probMax += zone.lock.zoneGrowthRate;
        }
        double prob = rand.nextDouble() * probMax;
        
        double probSum = 0.0;
        for (Zone zone : zones) {
            if (zone.growing)
                probSum += zone.lock.zoneGrowthRate;
            // Non-growing zones add nothing, so the running sum can never first pass prob on one
            // of them.
            if (probSum > prob)
                return zone;
        }
        
        // Reached when there is no growing zone, or their rates sum to zero, because a zero sum is
        // never greater than a zero draw.
        return null;
    }
    
    public Zone zoneContaining(Vec2I pos, Zone okIfZone) {
        return SceneUtil.zoneContaining(scene, pos, okIfZone);
    }
    
    /**
     * A door cell can be dropped only when every cardinal neighbour is in the scene and is either
     * an edge cell of z or a keyless wall outside z. At least one of those neighbours must belong
     * to z.
     */
    protected boolean isWitherableDoor(Zone z, Vec2I pos) {
        boolean witherable = true;
        boolean exposed = true;
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = pos.add(d);
            if (!SceneUtil.withinScene(scene, other)) {
                witherable = false;
                break;
            } else if (z.positions.contains(other)) {
                exposed = false;
                if (!z.edges.contains(other)) {
                    witherable = false;
                    break;
                }
            } else if (zoneContaining(other, null) != z) {
                if (scene.get(other).providesWall && scene.get(other).key == null) {
                    continue;
                } else {
                    witherable = false;
                    break;
                }
            }
        }
        // A door touching none of z's own cells is kept.
        witherable = witherable && !exposed;
        return witherable;
    }
    
    @SuppressWarnings("unchecked")
    public void cleanUpZone(Zone z) {
        for (Vec2I edge : new ArrayList<Vec2I>(z.edges)) {
            if (shouldNotBeEdge(z, edge)) {
                z.edges.remove(edge);
                z.doors.remove(edge);
            }
        }
        for (Vec2I door : new ArrayList<Vec2I>(z.doors)) {
            if (isWitherableDoor(z, door)) {
                z.doors.remove(door);
                z.edges.remove(door);
                z.positions.remove(door);
            }
        }
    }
    
    /**
     * Breadth-first search from any zone cell other than pos, with pos pre-marked as taken so the
     * search cannot pass through it. Example: a row A-B-C with pos B starts at A, reaches nothing
     * new and ends with taken {B, A}, size 2 against 3, so the answer is true. The zone must be
     * non-empty, or i.next() throws.
     */
    protected boolean wouldPartitionZone(Zone z, Vec2I pos) {
        Set<Vec2I> taken = new Vec2ISet();
        taken.add(pos);
        
        List<Vec2I> q = new ArrayList<Vec2I>();
        Iterator<Vec2I> i = z.positions.iterator();
        Vec2I first = i.next();
        if (first.equals(pos)) {
            if (!i.hasNext()) {
                return false;
            }
            first = i.next();
        }
        q.add(first);
        taken.add(first);
        
        while (!q.isEmpty()) {
            Vec2I curPos = q.remove(0);
            for (Direction d : Direction.CARDINALS) {
                Vec2I other = curPos.add(d);
                if (z.positions.contains(other) && !taken.contains(other)) {
                    q.add(other);
                    taken.add(other);
                }
            }
        }
        
        return taken.size() != z.positions.size();
    }
    
    protected boolean withinScene(Vec2I pos) {
        return SceneUtil.withinScene(scene, pos);
    }
    
    /**
     * A cell stays an edge only while some in-scene, non-wall neighbour outside z is unzoned or
     * lies in a zone whose lock does not compare as at least z's lock. Neighbours that are walls
     * or off-scene never keep it an edge.
     */
    protected boolean shouldNotBeEdge(Zone z, Vec2I pos) {
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = pos.add(d);
            if (withinScene(other)
                    && !scene.get(other).providesWall
                    && !z.positions.contains(other)) {
                Zone otherZone = zoneContaining(other, null);
                if (otherZone == null) {
                    return false;
                }
                if (!otherZone.lock.compareTo(z.lock).ge()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    protected boolean nextToTeleport(Vec2I pos) {
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = pos.add(d);
            if (withinScene(other) && scene.isTeleport(other)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A cell held by another zone can be taken only when z compares as at least that zone and
     * removing the cell would not split it. Cells next to a teleport are always refused.
     */
    protected boolean validExpansion(Zone z, Vec2I other) {
        if (!withinScene(other)) return false;
        if (scene.get(other).blocks) return false;
        if (!scene.get(other).writable) return false;
        if (z.positions.contains(other)) return false;
        if (fixedZonePositions.contains(other)) return false;
        Zone otherZ = zoneContaining(other, null);
        if (otherZ != null) {
            if (!z.compareTo(otherZ).ge()) return false;
            if (wouldPartitionZone(otherZ, other)) return false;
        }
        if (nextToTeleport(other)) return false;
        return true;
    }
    
    /**
     * Looks past pos in every direction except origin, and succeeds on an off-scene neighbour or
     * on a cell of the zone that is interior, or is an edge that no longer qualifies as one.
     */
    private boolean hasOppositeFloor(Zone zone, Vec2I pos, Direction origin) {
        for (Direction d : Direction.CARDINALS) {
            if (d == origin) continue;
            Vec2I neighbor = pos.add(d);
            if (!withinScene(neighbor)) {
                return true;
            }
            if (zone.positions.contains(neighbor)) {
                if (!zone.edges.contains(neighbor)
                        || shouldNotBeEdge(zone, neighbor)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A door at pos needs at least one open neighbour that leads somewhere. That can be an unzoned
     * cell, a zone with the same key, another zone's interior, or another zone's door when the
     * floor rule allows. Neighbours inside z itself never count.
     */
    protected boolean validDoorPos(Zone z, Vec2I pos) {
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = pos.add(d);
            if (withinScene(other) && !scene.get(other).blocks) {
                if (z.lock.requiresOppositeFloor()
                        && !hasOppositeFloor(z, pos, d)) {
                    continue;
                }
                Zone oz = zoneContaining(other, null);
                if (oz == null) {
                    return true;
                }
                if (oz == z) continue;
                // Compares the key references, not their contents.
                if (oz.lock.key == z.lock.key) {
                    return true;
                }
                if (!oz.edges.contains(other)) {
                    return true;
                }
                if (oz.doors.contains(other)
                        && (!z.lock.requiresAdjacentFloor() || oz.lock.providesFloor())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True when some neighbour other than excluding is a door of a different zone that no longer
     * passes validDoorPos.
     */
    protected boolean blockedNeighborEntry(Vec2I pos, Vec2I excluding) {
        Zone zone = zoneContaining(pos, null);
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = pos.add(d);
            if (other.equals(excluding)) continue;
            Zone oz = zoneContaining(other, null);
            if (oz != null && oz != zone && oz.doors.contains(other)) {
                if (!validDoorPos(oz, other)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    protected void growZone(Zone z) {
        // A zone with no edges cannot grow and is left unchanged.
        if (z.edges.size() == 0) return;
        
        List<Vec2I> edges = new ArrayList<Vec2I>(z.edges);
        Vec2I startPos = edges.get(rand.nextInt(edges.size()));
        growZone(z, startPos);
    }
    
    /**
     * Cheap pre-check over the 3x3 block around pos, including pos itself. It looks for an edge
     * cell of a zone that zoneContaining reports with excluding passed through, or for an
     * off-scene or wall cell. Only if one is found does it run the full PathChecker, and it
     * reports true when that check fails.
     */
    protected boolean bisectsUnzonedArea(Vec2I pos, Zone excluding) {
        boolean adjUnzoned = false;
        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                Vec2I neighbor = pos.add(dx, dy);
                Zone zone = zoneContaining(neighbor, excluding);
                if (zone != null && zone.edges.contains(neighbor)) {
                    adjUnzoned = true;
                } else if (!withinScene(neighbor) || scene.get(neighbor).blocks) {
                    adjUnzoned = true;
                } else  continue;
                // Leaves only the inner loop, but adjUnzoned is never cleared once set.
                break;
            }
        }
        if (!adjUnzoned) return false;
        return !new PathChecker(scene).check();
    }
    
    /**
     * Each valid cardinal neighbour of startPos joins z. It becomes an edge unless shouldNotBeEdge
     * says otherwise, and a door too when startPos was a door. startPos is demoted once it stops
     * qualifying as an edge. Returns false only when a door start could not hand its door to any
     * new tile, in which case all new tiles are undone.
     */
    public boolean growZone(Zone z, Vec2I startPos) {
        List<Vec2I> newTiles = new ArrayList<Vec2I>();
        boolean isDoor = z.doors.contains(startPos);
        for (Direction d : Direction.CARDINALS) {
            Vec2I newPos = startPos.add(d.x, d.y);
            if (validExpansion(z, newPos)) {
                if (!z.positions.contains(newPos)) {
                    z.positions.add(newPos);
                    if (!shouldNotBeEdge(z, newPos)) {
                        z.edges.add(newPos);
                        if (isDoor) {
                            z.doors.add(newPos);
                        }
                    }
                    newTiles.add(newPos);
                    if (shouldNotBeEdge(z, startPos)) {
                        z.edges.remove(startPos);
                        z.doors.remove(startPos);
                    }
                }
                // Rolls the cell back if keeping it fails the path check. startPos is restored as
                // an edge, and as a door if it was one, because the step above may have demoted
                // it.
                if (bisectsUnzonedArea(newPos, z)) {
                    newTiles.remove(newPos);
                    z.positions.remove(newPos);
                    z.edges.remove(newPos);
                    z.doors.remove(newPos);
                    z.edges.add(startPos);
                    if (isDoor) {
                        z.doors.add(startPos);
                    }
                }
            }
        }
        // The second term is the chance that at least one of n tiles gets a door. With doorRate
        // 0.2 and 2 tiles it is 1-0.8^2 = 0.36. The first term forces door placement when a door
        // start has just stopped being an edge.
        if ((isDoor && shouldNotBeEdge(z, startPos))
                || rand.nextDouble() < 1.0-Math.pow(1.0-z.lock.doorRate, newTiles.size())) {
            boolean hasDoor = false;
            boolean first = true;
            Collections.shuffle(newTiles, rand);
            for (Vec2I tile : newTiles) {
                // After shuffling, the first tile becomes a door whenever validDoorPos allows it,
                // and each later tile also needs its own doorRate draw. A rejected tile whose open
                // neighbours all lie in z loses its edge status and still sets hasDoor.
                if ((!first && !(rand.nextDouble() < z.lock.doorRate))
                        || !validDoorPos(z, tile)) {
                    z.doors.remove(tile);
                    Zone zz = surroundedBySingleZone(tile);
                    if (zz == z) {
                        z.edges.remove(tile);
                        hasDoor = true;
                    }
                } else {
                    hasDoor = true;
                    z.doors.add(tile);
                }
                first = false;
            }
            // The door could not move outward, so growth is reverted and startPos keeps its edge
            // and door.
            if (isDoor && !hasDoor) {
                for (Vec2I tile : newTiles) {
                    z.positions.remove(tile);
                    z.edges.remove(tile);
                    z.doors.remove(tile);
                }
                z.edges.add(startPos);
                z.doors.add(startPos);
                return false;
            }
        }
        // New tiles are stripped from whichever other zone zoneContaining reports for them, so no
        // cell stays in two zones.
        for (Vec2I tile : newTiles) {
            assert !fixedZonePositions.contains(tile);
            Zone zone = zoneContaining(tile, z);
            if (zone != null && zone != z) {
                zone.edges.remove(tile);
                zone.positions.remove(tile);
                zone.doors.remove(tile);
            }
        }
        cleanUpZone(z);
        return true;
    }
    
    /**
     * Returns the one zone that holds every open in-scene neighbour. It returns null if any open
     * neighbour is unzoned, if two zones differ, if pos is fixed or next to a teleport, or if
     * every neighbour is a wall or off-scene.
     */
    protected Zone surroundedBySingleZone(Vec2I pos) {
        Zone zone = null;
        if (fixedZonePositions.contains(pos)) return null;
        if (nextToTeleport(pos)) return null;
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = pos.add(d);
            if (!withinScene(other) || scene.get(other).blocks) continue;
            Zone otherZone = zoneContaining(other, null);
            if (otherZone == null) return null;
            if (zone == null) {
                zone = otherZone;
            }
            if (zone != otherZone) return null;
        }
        return zone;
    }
    
    /**
     * Row-major scan in which each open unzoned cell enclosed by one zone joins it. A cell added
     * early can let later cells in the same scan qualify.
     */
    protected void cleanUpGaps() {
        for (int x = 0; x < scene.getSize().x; ++x) {
            for (int y = 0; y < scene.getSize().y; ++y) {
                Vec2I pos = new Vec2I(x, y);
                if (scene.get(pos).blocks) continue;
                if (zoneContaining(pos, null) != null) continue;
                Zone z = surroundedBySingleZone(pos);
                if (z != null) {
                    z.positions.add(pos);
                    cleanUpZone(z);
                }
            }
        }
    }
    
    public void step() {
        Zone zone = pickZone();
        if (zone == null) return;
        growZone(zone);
        cleanUpGaps();
    }
    
    public void zonify() {
        for (int i = 0; i < steps; ++i) {
            step();
        }
    }
    
    /**
     * Clears earlier results first, so init can be rerun. Exits without a lock get no zone but
     * still have their cell frozen below.
     */
    public void init() {
        fixedZonePositions.clear();
        scene.getZones().clear();
        
        for (IExit exit : scene.getExits()) {
            if (exit.getLock() == null) continue;
            Zone z = new Zone(scene, exit);
            scene.addZone(z);
        }
        
        for (Zone zone : scene.getZones()) {
            // The growth flag is drawn once here, with probability equal to zoneGrowthRate, and
            // pickZone only ever chooses flagged zones.
            zone.growing = rand.nextDouble() < zone.lock.zoneGrowthRate;
            if (zone.growing && doGuaranteedExpansions) {
                for (int i = 0; i < zone.lock.guaranteedExpansions; ++i) {
                    growZone(zone);
                }
            }
            // Freezing happens after the guaranteed expansions, so the cells those expansions
            // added are frozen too.
            for (Vec2I pos : zone.positions) {
                fixedZonePositions.add(pos);
            }
        }
        
        for (IExit exit : scene.getExits()) {
            fixedZonePositions.add(exit.getPosition(scene));
        }
    }
    
    /**
     * z2's cells, edges and doors move into z1, z2 leaves the scene, and z1 is flagged growing
     * even if it was not before. The asserts run only when assertions are enabled.
     */
    protected void mergeZones(Zone z1, Zone z2) {
        assert z1.lock == z2.lock;
        assert z1.scene == z2.scene;
        assert z1.scene == scene;
        
        z1.positions.addAll(z2.positions);
        z1.edges.addAll(z2.edges);
        z1.doors.addAll(z2.doors);
        z1.growing = true;
        
        scene.getZones().remove(z2);
        
        cleanUpZone(z1);
        cleanUpGaps();
    }
    
    /**
     * After each merge the scan restarts from scratch, because the zone list and edge sets have
     * changed. It ends after a full pass finds no edge beside a different zone with the identical
     * lock reference, and each merge removes one zone, so the loop terminates.
     */
    public void mergeZones() {
        boolean modified = true;
        outer: while (modified) {
            modified = false;
            for (Zone zone : new ArrayList<Zone>(scene.getZones())) {
                for (Vec2I pos : new ArrayList<Vec2I>(zone.edges)) {
                    for (Direction d : Direction.CARDINALS) {
                        Vec2I other = pos.add(d);
                        Zone otherZone = zoneContaining(other, null);
                        if (otherZone != null
                                && otherZone != zone
                                && otherZone.lock == zone.lock) {
                            mergeZones(zone, otherZone);
                            modified = true;
                            continue outer;
                        }
                    }
                }
            }
        }
    }
    
    protected Set<Vec2I> getReachablePositions(Vec2I pos) {
        Vec2ISet reachablePositions = new Vec2ISet();
        fillUnreachableArea(pos, null, reachablePositions, true);
        return reachablePositions;
    }
    
    /**
     * Flood fill from pos over open in-scene cells. A zone's edge cell stops the flood unless
     * consiDoors is set and the cell is a door, while interior and unzoned cells pass. Every
     * visited cell, including pos itself, is added to fillZone's positions and edges and to
     * prohibit when they are given.
     */
    protected void fillUnreachableArea(Vec2I pos, Zone fillZone, Set<Vec2I> prohibit, boolean consiDoors) {
        Vec2ISet taken = new Vec2ISet();
        Vec2ISet q = new Vec2ISet();
        taken.add(pos);
        q.add(pos);
        
        while (!q.isEmpty()) {
            Vec2I curPos = q.first();
            q.remove(curPos);
            if (fillZone != null) {
                fillZone.positions.add(curPos);
                fillZone.edges.add(curPos);
            }
            if (prohibit != null) {
                prohibit.add(curPos);
            }
            for (Direction d : Direction.CARDINALS) {
                Vec2I other = curPos.add(d);
                if (taken.contains(other)) continue;
                if (!withinScene(other)) continue;
                if (scene.get(other).blocks) continue;
                Zone z = zoneContaining(other, null);
                if (z != null) {
                    if (z.edges.contains(other)) {
                        if (!consiDoors) continue;
                        if (!z.doors.contains(other)) continue;
                    }
                }
                q.add(other);
                taken.add(other);
            }
        }
    }
    
    /**
     * Does nothing when there are no zones. Otherwise it marks what the parent exit reaches with
     * doors passable, then floods each unreached, open, unzoned and unfixed cell into the first
     * zoned open neighbour found in cardinal order. Passing reachablePositions as prohibit makes
     * later cells of an already flooded pocket get skipped.
     */
    public void cleanUpUnreachableAreas() {
        if (scene.getZones().size() == 0) return;
        Set<Vec2I> reachablePositions = getReachablePositions(
                scene.getParentExit().getPosition(scene));
        for (int x = 0; x < scene.getSize().x; ++x) {
            for (int y = 0; y < scene.getSize().y; ++y) {
                Vec2I pos = new Vec2I(x, y);
                if (reachablePositions.contains(pos)) continue;
                if (scene.get(pos).blocks) continue;
                if (zoneContaining(pos, null) != null) continue;
                if (fixedZonePositions.contains(pos)) continue;
                Zone fillZone = null;
                for (Direction d : Direction.CARDINALS) {
                    Vec2I next = pos.add(d);
                    if (!withinScene(next)) continue;
                    if (scene.get(next).blocks) continue;
                    fillZone = zoneContaining(next, null);
                    if (fillZone != null) break;
                }
                if (fillZone != null) {
                    fillUnreachableArea(pos, fillZone, reachablePositions, true);
                }
            }
        }
        for (Zone zone : scene.getZones()) {
            cleanUpZone(zone);
        }
        cleanUpGaps();
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
    
    /**
     * Gathers every unzoned cell that is open or has no kind, then repeatedly floods from one of
     * them with doors impassable. All flooded cells become one new zone and are dropped from the
     * pending set.
     */
    public void identifyNeutralZones() {
        Vec2ISet unzonedAreaCorners = new Vec2ISet();
        for (int x = 0; x < scene.getSize().x; ++x) {
            for (int y = 0; y < scene.getSize().y; ++y) {
                Vec2I pos = new Vec2I(x, y);
                BlockKind kind = scene.get(pos);
                if (kind == null || !kind.blocks) {
                    if (zoneContaining(pos, null) == null) {
                        unzonedAreaCorners.add(pos);
                    }
                }
            }
        }
        while (unzonedAreaCorners.size() != 0) {
            Vec2I corner = unzonedAreaCorners.first();
            unzonedAreaCorners.remove(corner);
            Zone z = new Zone(scene, corner, null);
            fillUnreachableArea(corner, z, null, false);
            unzonedAreaCorners.removeAll(z.positions);
            // The flood marks every cell as an edge, so edges and doors are cleared to leave the
            // new zone with positions only.
            z.doors.clear();
            z.edges.clear();
            scene.addZone(z);
        }
    }
}
