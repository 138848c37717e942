/*
 * Builds a road network linking the points of interest plus 24 random map points. designRoads
 * connects each point to the nearest already-connected cell with an A* search that is steered
 * toward placeable, central cells, and collects every connected cell. placeRoads then rewrites
 * each placeable cell in that set with a road tile chosen from which of its neighbours are also
 * road.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.util.AStarHop;

public class ExpensiveRoadPhase extends AbstractPostTerrainPhase
{
    public ExpensiveRoadPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() throws RetryException {
        Set<Vec2I> allpts = new Vec2ISet(data.pois);
        // Random points may fall anywhere in the full map, not only on placeable cells.
        for (int i=0; i<24; i++)
            allpts.add(new Vec2I(r.nextInt(data.fullWidth), r.nextInt(data.fullHeight)));
        Set<Vec2I> path = designRoads(allpts);
        placeRoads(path);
    }

    protected void placeRoads(Set<Vec2I> path) {
        for (Vec2I p : path) {
            if (!canPlacePathHere(p)) continue;
            int i = 0;
            int j = 0;
            // Bit i is set when the neighbour in the i-th Direction.values() entry is also
            // placeable road. If the first and third directions qualify, j = 1+4 = 5 and the tile
            // becomes 117.
            for (Direction d : Direction.values()) {
                Vec2I q = p.add(d);
                if (path.contains(q) && canPlacePathHere(q)) {
                    j += (1<<i);
                }
                i++;
            }
            Block b = data.getBlock(p.x, p.y);
            b.reset(112+j);
        }
    }

    protected boolean canPlacePathHere(Vec2I p) {
        // Bounds come first so getBlock is never called outside the map; after that, only blocks
        // with appearance index 1 qualify.
        if (p.x < 0 || p.y < 0
            || p.x >= data.fullWidth || p.y >= data.fullHeight)
        {
            return false;
        }

        Block b = data.getBlock(p.x, p.y);
        if (b.getAppearanceIndex() != 1) return false;
        if (b.isKind("road")) return true;

        switch (b.getIndex()) {
        case 0: return true;
        case 25: return true;
        case 26: return true;
        case 40: return true;
        case 41: return true;
        }
        return false;
    }

    protected Set<Vec2I> designRoads(Set<Vec2I> allpts) {
        // incomplete is the caller's set itself, so this loop empties it.
        Set<Vec2I> incomplete = allpts;
        Set<Vec2I> complete = new Vec2ISet();

        while (incomplete.size() > 0) {
            Vec2I pt = CollectionUtil.getOne(incomplete);
            incomplete.remove(pt);
            complete.add(pt);

            Vec2I closest = null;
            double dmin = Double.MAX_VALUE;
            // complete also holds earlier path cells, so a point can join the nearest road cell,
            // not just another original point. The first point finds nothing and is skipped.
            for (Vec2I q : complete) {
                if (q.equals(pt)) continue;
                double d = q.distance(pt);
                if (d < dmin) {
                    dmin = d;
                    closest = q;
                }
            }
            if (closest == null) continue;

            AStarHop aStar = new AStarHop(data.map.getTileable(), pt, closest) {
                @Override
                protected boolean weaklyAvoid(Vec2I p) {
                    // Unplaceable cells are only weakly avoided, so a path may cross them, and
                    // placeRoads later skips them.
                    return super.weaklyAvoid(p) || !canPlacePathHere(p);
                }

                @Override
                protected double edgeCost(Vec2I a, Vec2I b) {
                    double d = super.edgeCost(a,b);
                    // penalize going too far from the center of the scene,
                    // scaled by the log of the distance
                    int sx = b.x / data.sceneWidth;
                    int sy = b.y / data.sceneHeight;
                    Vec2I center = new Vec2I(
                        sx*data.sceneWidth + data.sceneWidth/2,
                        sy*data.sceneHeight + data.sceneHeight/2);
                    // The multiplier is log(2 + distance to the scene centre): about 0.69 at the
                    // centre and about 2.48 at 10 cells away.
                    double extra = Math.log(2.0 + center.distance(b));
                    return d*extra;
                }
            };
            aStar.setHopPenalty(100);
            List<Vec2I> linePath = aStar.solve();
            // With no path found, the point stays in complete but is linked to nothing.
            if (linePath == null) {
                continue;
            }
            complete.addAll(linePath);
        }
        return complete;
    }
}
