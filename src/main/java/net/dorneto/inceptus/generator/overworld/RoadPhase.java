/*
 * Lays roads across the overworld in three stages. First, designGroupPath chooses which groups the
 * network passes through, joining points of interest in key-level order with A* over the item
 * puzzle's room graph. Then drawPath works inside each chosen group at discrete height 2: it links
 * doorway and point-of-interest tiles with AStarHop and writes index 112 where canPlacePathHere
 * allows. Finally, removeRedundantPathTiles thins those tiles, and selectPathTiles rewrites each
 * 112 as 112 plus a bitmask of its cardinal road neighbors. runImpl fills poiPosns first because
 * designGroupPath and drawPath both read it.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.gameutil.algorithms.AStar;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.util.AStarHop;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;

public class RoadPhase extends AbstractPostTerrainPhase {

    /**
     * Positions treated as points of interest: data.pois plus the random samples kept in runImpl.
     */
    private Vec2ISet poiPosns;

    public RoadPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() throws RetryException {
        // Design a path to interesting locations on the map
        poiPosns = new Vec2ISet(data.pois);
        // Draws sixteen random positions. A position is kept only when the item puzzle has a room
        // for the group containing it, so between 0 and 16 are added.
        for (int i = 0; i < 16; ++i) {
            Vec2I v = new Vec2I(r.nextInt(data.fullWidth), r.nextInt(data.fullHeight));
            if (data.itemPuzzle.get(data.getGroupPosns().get(v)) != null)
                poiPosns.add(v);
        }
        Set<Integer> path = designGroupPath();

        // Draw each section of road
        for (Integer groupId : path) {
            Group g = data.groups.get(groupId);
            Vec2I tile = CollectionUtil.getOne(g.xyset);
            double h = data.terrain.get(tile.x, tile.y);
            // Height is read from one arbitrary tile of the group. Groups whose discrete height
            // isn't 2 get no road drawn, but they stay in path and still go through the thinning
            // loop below.
            if (TerrainStepperPhase.discreteHeight(h) != 2) continue;
            setRenderCoords(g.xyset);
            drawPath(g, path);
        }

        // Thin out the roads and pick the tile for each road piece
        for (Integer groupId : path) {
            Group g = data.groups.get(groupId);
            setRenderCoords(g.xyset);
            removeRedundantPathTiles(g);
            selectPathTiles(g);
        }
    }

    /**
     * Scales x by 11 and y by 16 before any distance is taken, so a vertical offset weighs more
     * than a horizontal one of the same size.
     */
    protected Vec2I normalized(Vec2I v) {
        return new Vec2I(v.x*11, v.y*16);
    }
    /**
     * Returns the squared scaled distance between two group centers. Example: a center difference
     * of (2,1) becomes (22,16), giving 484 + 256 = 740.
     */
    protected double normalizedSquareGroupDist(int id1, int id2) {
        Vec2I v = normalized(
                data.groups.get(id1).center.subtract(
                        data.groups.get(id2).center));
        return (v.x*v.x + v.y*v.y);
    }

    /**
     * Returns the set of group ids the roads pass through. Each point-of-interest group is taken
     * in turn and joined to the best group already in the set by an A* route through the item
     * puzzle's rooms. Every room on that route is added as well.
     */
    protected Set<Integer> designGroupPath() {

        List<Integer> posns = new ArrayList<Integer>();
        Set<Integer> path = new TreeSet<Integer>();

        for (Vec2I v : poiPosns)
            posns.add(data.getGroupPosns().get(v));
        // Sorts by ascending key level, so rooms needing fewer keys join first and later rooms
        // link back to them.
        Collections.sort(posns, new Comparator<Integer>() {
            @Override
            public int compare(Integer id1, Integer id2) {
                Room a = data.itemPuzzle.get(id1);
                Room b = data.itemPuzzle.get(id2);
                return a.getPrecond().getKeyLevel() -
                       b.getPrecond().getKeyLevel();
            }
        });

        while (posns.size() > 0) {

            Integer id = posns.remove(0);
            path.add(id);

            Integer closest = null;
            Room room = data.itemPuzzle.get(id);
            double minDist = Double.MAX_VALUE;
            for (Integer oid : path) {
                if (oid.equals(id)) continue;

                // The penalties multiply. Example: a base of 740 becomes 74000 when the other
                // room's precondition doesn't imply this room's, and 740000 if that room's biome
                // also has no roads.
                double dist = normalizedSquareGroupDist(oid, id);
                // Prefer connecting to rooms with compatible keys
                if (!data.itemPuzzle.get(oid).getPrecond().implies(
                        room.getPrecond()))
                    dist *= 100.;

                if (!isRoaded(data.getBiome(oid)))
                    dist *= 10.;

                if (dist < minDist) {
                    minDist = dist;
                    closest = oid;
                }
            }

            // The first id finds only itself in path, so it just seeds the network.
            if (closest == null) continue;

            // Runs A* over the item puzzle's room edges from id to closest, placing each room at
            // its normalized group center. Stepping into a group whose biome has no roads costs
            // ten times more.
            List<Integer> edgePath =
                new AStar<Integer>(new AStar.IClient<Integer>() {
                    @Override
                    public Collection<Integer> getNeighbors(Integer id) {
                        List<Integer> ret = new ArrayList<Integer>();
                        for (Edge e : data.itemPuzzle.get(id).getEdges())
                            ret.add(e.getTargetRoomId());
                        return ret;
                    }
                    @Override
                    public Vec2I getVec2I(Integer id) {
                        return normalized(data.groups.get(id).center);
                    }
                }, id, closest) {

                    @Override
                    protected double edgeCost(Integer id1, Integer id2) {
                        double ret = super.edgeCost(id1, id2);
                        if (!isRoaded(data.getBiome(id2)))
                            ret *= 10.;
                        return ret;
                    }
                }.solve();
            // A null result means no route exists, and id stays linked to nothing.
            if (edgePath != null)
                path.addAll(edgePath);
        }

        return path;
    }

    protected boolean isRoaded(Biome b) {
        return b.hasRoads();
    }

    /**
     * Counts the blocks of kind "road" among the positions returned by getNeighbors(v).
     */
    protected int roadNeighborCount(Vec2I v) {
        int ret = 0;
        for (Vec2I n : getNeighbors(v)) {
            Block b = data.getBlock(n.x, n.y);
            if (b.isKind("road"))
                ++ret;
        }
        return ret;
    }

    /**
     * Returns true when the road tiles among v's eight neighbors form at most one unbroken run
     * around the ring. Example: roads only at offsets (0,-1) and (0,1) form two runs and give
     * false; roads at (0,-1), (1,-1) and (1,0) form one run and give true. Every loop skips
     * off-map neighbors, so they extend whichever run is being walked.
     */
    protected boolean allNeighborsJoined(Vec2I v) {
        Vec2I n[] = new Vec2I[] {
                new Vec2I( 0, -1),
                new Vec2I( 1, -1),
                new Vec2I( 1,  0),
                new Vec2I( 1,  1),
                new Vec2I( 0,  1),
                new Vec2I(-1,  1),
                new Vec2I(-1,  0),
                new Vec2I(-1, -1)
        };
        int start = -1;
        for (int i = 0; i < n.length; ++i) {
            Vec2I vn = n[i];
            Vec2I p = v.add(vn.x, vn.y);
            if (data.inMapRange(p)) {
                Block b = data.getBlock(p.x, p.y);
                if (!b.isKind("road")) {
                    start = i;
                    break;
                }
            }
        }
        // If every on-map neighbor is road, they all form a single run.
        if (start == -1) return true;
        // Walk once around the ring starting just after a non-road tile
        int i = start;
        int count;
        // count is shared by the three loops, so together they visit at most eight neighbors. This
        // first loop skips non-road tiles up to the first road tile.
        for (count = 0; count < n.length; ++count) {
            Vec2I vn = n[i];
            Vec2I p = v.add(vn.x, vn.y);
            if (data.inMapRange(p)) {
                Block b = data.getBlock(p.x, p.y);
                if (b.isKind("road")) {
                    break;
                }
            }
            i = (i+1)%n.length;
        }
        if (count >= n.length) return true;
        // Walks through that road run to the next non-road tile.
        for (; count < n.length; ++count) {
            Vec2I vn = n[i];
            Vec2I p = v.add(vn.x, vn.y);
            if (data.inMapRange(p)) {
                Block b = data.getBlock(p.x, p.y);
                if (!b.isKind("road")) {
                    break;
                }
            }
            i = (i+1)%n.length;
        }
        if (count >= n.length) return true;
        // Any road tile found after that belongs to a second run.
        for (; count < n.length; ++count) {
            Vec2I vn = n[i];
            Vec2I p = v.add(vn.x, vn.y);
            if (data.inMapRange(p)) {
                Block b = data.getBlock(p.x, p.y);
                if (b.isKind("road")) {
                    return false;
                }
            }
            i = (i+1)%n.length;
        }
        return true;
    }

    /**
     * Makes full passes until one clears nothing. A 112 tile is reset to 0 when its road-neighbor
     * count is not exactly one and allNeighborsJoined holds. Line ends with one road neighbor are
     * kept. Isolated tiles with none pass allNeighborsJoined and are cleared. Clearing one tile
     * can make another removable, which is why the passes repeat.
     */
    protected void removeRedundantPathTiles(Group g) {
        boolean keepGoing = true;
        while (keepGoing) {
            keepGoing = false;
            for (Vec2I v : g.xyset) {
                Block b = data.getBlock(v.x, v.y);
                if (b.getIndex() != 112) continue;
                if (roadNeighborCount(v) == 1) continue;
                if (allNeighborsJoined(v)) {
                    b.reset(0);
                    keepGoing = true;
                }
            }
        }
    }
    /**
     * Bit k is set when the k-th direction in Direction.CARDINALS holds a road block. Off-map
     * directions still advance k but add nothing. Example: roads at the first and third cardinals
     * give ti = 1 + 4 = 5, so the tile becomes 117. Only tiles still at 112 are rewritten.
     */
    protected void selectPathTiles(Group g) {

        for (Vec2I w : g.xyset) {
            int x = w.x, y = w.y;
            Block b = data.getBlock(x, y);
            if (b.getIndex() != 112) continue;

            int ti = 0;
            int k = 0;
            for (Direction d : Direction.CARDINALS) {
                int nx = x+d.x, ny = y+d.y;
                if (nx < 0 || ny < 0 || nx >= data.fullWidth ||
                        ny >= data.fullHeight) { ++k; continue; }

                Block nb = data.getBlock(nx, ny);
                if (nb.isKind("road")) {
                    ti += (1 << k);
                }
                ++k;
            }

            b.reset(112 + ti);
        }
    }

    /**
     * A tile can take road only when it belongs to g, g's biome has roads, and its current block
     * index is 0, 25, 26, 40 or 41.
     */
    protected boolean canPlacePathHere(Group g, Vec2I pv) {
        if (!g.xyset.contains(pv))
            return false;

        Block b = data.getBlock(pv.x, pv.y);
        Biome biome = data.getBiome(g);
        if (!isRoaded(biome))
            return false;

        switch (b.getIndex()) {
            case 0:
            case 25:
            case 26:
            case 40:
            case 41:
                return true;
            default:
                return false;
        }
    }

    /**
     * The group parameter is the id set from designGroupPath. The endpoints gathered here are
     * joined by joinPathEnds, and then the placeable tiles are written.
     */
    protected void drawPath(Group g, Set<Integer> group) {
        Set<Vec2I> path = new Vec2ISet();

        // Add all edges connecting to other group roads
        for (Vec2I v : CollectionUtil.intersectionVec2I(g.edges, data.doorways)) {
            for (Vec2I n : getNeighbors(v)) {
                Integer id = data.getGroupPosns().get(n);
                if (id != null && id != g.id && group.contains(id))
                    path.add(v);
            }
        }

        // Add points of interest
        for (Vec2I v : CollectionUtil.intersectionVec2I(g.xyset, poiPosns)) {
            path.add(v);
        }
        // After this call, path holds the endpoints plus every tile on the connecting routes.
        joinPathEnds(g, path);

        for (Vec2I pv : path) {
            // Routes may pass over tiles that are only weakly avoided. Those are skipped here, so
            // their blocks stay unchanged.
            if (!canPlacePathHere(g, pv))
                continue;
            data.getBlock(pv.x, pv.y).reset(112);
        }
    }

    /**
     * Takes the pending points one at a time in the set's iteration order and routes each one to
     * the nearest point already taken, so each point is joined to at most one earlier point. The
     * first point has nothing to join and is only added.
     */
    protected void joinPathEnds(Group g, Set<Vec2I> path) {
        Set<Vec2I> todo = new Vec2ISet(path);
        path.clear();
        while (todo.size() > 0) {
            Vec2I v = CollectionUtil.getOne(todo);
            todo.remove(v);
            path.add(v);
            Vec2I closest = null;
            double minDist = Double.MAX_VALUE;
            for (Vec2I w : path) {
                if (w.equals(v)) continue;
                double dist = w.distance(v);
                if (dist < minDist) {
                    minDist = dist;
                    closest = w;
                }
            }
            if (closest == null) continue;
            List<Vec2I> edgePath =
                new AStarHop(data.map.getTileable(), v, closest) {

                    @Override
                    protected boolean alwaysAvoid(Vec2I p) {
                        return !g.xyset.contains(p);
                    }

                    @Override
                    protected boolean weaklyAvoid(Vec2I p) {
                        return (super.weaklyAvoid(p) ||
                                !canPlacePathHere(g, p));
                    }

                    @Override
                    protected double edgeCost(Vec2I v1, Vec2I v2) {
                        // Multiplies the base cost by ln(2 + distance from v2 to the center of its
                        // scene cell). Example: at the center the factor is ln 2 ≈ 0.69, and 10
                        // tiles away it is ln 12 ≈ 2.48, so routes are pulled toward scene
                        // centers.
                        double ret = super.edgeCost(v1, v2);
                        int sx = v2.x/data.sceneWidth,
                            sy = v2.y/data.sceneHeight;
                        Vec2I ctr = new Vec2I(
                                sx*data.sceneWidth + data.sceneWidth/2,
                                sy*data.sceneHeight + data.sceneHeight/2);
                        ret *= Math.log(2.+ctr.distance(v2));
                        return ret;
                    }

            }.solve();
            // On a null result, v stays in path but is not connected to anything.
            if (edgePath != null)
                path.addAll(edgePath);
        }
    }

}
