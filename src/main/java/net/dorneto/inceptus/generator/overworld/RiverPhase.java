/*
 * Carves one river into the terrain. Starting from the center of the water group named "river", it
 * steps repeatedly toward the middle of the bottom edge, stamping a disc of water at each stop and
 * setting the terrain height beneath it to zero. runImpl assigns the shared pos, startPos and
 * target fields before any helper reads them. progress sets the step length and disc radius,
 * getNextRiverPos picks each step on a slope map, and addRiverSegment paints the disc. Afterwards,
 * ponds the river touches are merged into it, and sea and lake tiles are removed from it.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.MatrixD;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.util.Util;

public strictfp class RiverPhase extends TerrainPhase {

    /**
     * Holds 101 unit vectors at angle i·π/100 for i = -50..50, with sin as x and cos as y. They
     * sweep from (-1,0) through (0,1) to (1,0), so no step ever moves toward smaller y.
     */
    private List<Vec2D> dirs = new ArrayList<Vec2D>();

    /**
     * These hold values only after runImpl assigns them; progress, getNextRiverPos and
     * addRiverSegment all read pos.
     */
    private Vec2I target;
    private Vec2I pos;
    private Vec2I startPos;

    public RiverPhase(Random r) {
        super(r);
        for (int i = -50; i < 51; ++i) {
            dirs.add(new Vec2D(
                    Math.sin(Math.PI*i/100.),
                    Math.cos(Math.PI*i/100.)));
        }
    }

    @Override
    public void render(Graphics2D d) {
        RenderHelpers.renderTerrain(d, data.terrain);
        RenderHelpers.renderGroups(d, data.waterGroups);
    }

    /**
     * Returns true when v is in the tile set of any group named "sea"; the walk in runImpl stops
     * on reaching such a tile.
     */
    protected boolean inSea(Vec2I v, List<Group> groups) {
        for (Group g : groups) {
            if (g.name.equals("sea") && g.xyset.contains(v))
                return true;
        }
        return false;
    }

    /**
     * Returns the fraction of the straight-line start-to-target distance already covered. Example:
     * starting 100 tiles away and now 25 away gives (100-25)/100 = 0.75. The result drops below
     * zero if the river has moved farther from the target than where it started.
     */
    protected double progress() {
        double dist = pos.distance(target);
        double orig = startPos.distance(target);
        return (orig-dist)/orig;
    }

    /**
     * Tries one point at distance rate along each direction in dirs, truncating the coordinates to
     * int. It keeps points inside slope's bounds that are not yet visited. Candidates are sorted
     * by a comparator built from the slope value at the point and the vertical distance still left
     * to target. The first one is returned, or null when every point was off the map or visited.
     */
    protected Vec2I getNextRiverPos(final MatrixD slope, int rate,
            Set<Vec2I> visited) {

        List<Pair<Vec2I, Vec2D>> candidates =
            new ArrayList<Pair<Vec2I, Vec2D>>();

        for (Vec2D d : dirs) {
            Vec2I p = new Vec2I((int)(pos.x+rate*d.x), (int)(pos.y+rate*d.y));
            if (p.x >= 0 && p.x < slope.getCols() &&
                    p.y >= 0 && p.y < slope.getRows()) {
                if (!visited.contains(p)) {
                    Vec2D c = new Vec2D(
                            Math.abs(p.x-target.x), Math.abs(p.y-target.y));
                    candidates.add(new Pair<Vec2I, Vec2D>(p, c));
                }
            }
        }

        Collections.sort(candidates, new Comparator<Pair<Vec2I, Vec2D>>() {
            @Override
            public int compare(Pair<Vec2I, Vec2D> a, Pair<Vec2I, Vec2D> b) {
                return Util.lor(
                        Util.cmp(slope.get(a.first.x, a.first.y),
                            slope.get(b.first.x, b.first.y)),
                        Util.cmp(a.second.y, b.second.y));
            }
        });

        if (candidates.size() > 0)
            return candidates.get(0).first;
        return null;
    }

    /**
     * Clips to the terrain bounds, so a disc near an edge is drawn only partly. Each kept tile
     * joins the group and gets height 0.
     */
    protected void addWaterDrop(Vec2I v, Group g) {
        if (v.x < 0 || v.x >= data.terrain.getCols() ||
                v.y < 0 || v.y >= data.terrain.getRows()) return;
        g.xyset.add(v);
        data.terrain.set(v.x, v.y, 0.0);
    }

    /**
     * Paints tiles around pos whose squared offset is strictly below radius². Example: radius 3
     * keeps (2,2), since 8 < 9, but not (3,0).
     */
    protected void addRiverSegment(int radius, Group g) {
        for (int x = pos.x - radius - 1; x < pos.x + radius + 1; ++x) {
            for (int y = pos.y - radius - 1; y < pos.y + radius + 1; ++y) {
                int dx = pos.x - x;
                int dy = pos.y - y;
                if (dx*dx + dy*dy < radius*radius)
                    addWaterDrop(new Vec2I(x,y), g);
            }
        }
    }

    @Override
    protected void runImpl() {
        final MatrixD terrain = data.terrain;
        final List<Group> waterGroups = data.waterGroups;

        // This slope map ranks candidate steps: the terrain combined with a conical slope of the
        // same size.
        final MatrixD combined = ArtificialTerrain.combine(terrain,
                ArtificialTerrain.makeConicalSlope(
                        terrain.getCols(), terrain.getRows()));

        Group river = null;
        for (Group g : waterGroups) {
            if (g.name.equals("river")) {
                river = g;
                break;
            }
        }
        // Without a group named "river" there is nothing to carve.
        if (river == null) return;

        final int W = data.terrain.getCols(), H = data.terrain.getRows();
        // y = H is one past the last row, so the walk ends once pos.y is within rate rows of it.
        final Vec2I target = new Vec2I(W/2, H);
        this.target = target;
        startPos = river.center;
        pos = startPos;
        Vec2ISet visited = new Vec2ISet();

        int maxRadius = 3;
        int radius = maxRadius;
        int rate = 2;

        while (Math.abs(pos.y-target.y) >= rate &&
                !inSea(pos, waterGroups)) {

            // Moves faster and fatter as it progresses
            rate = 2 + (int)(4 * progress());
            // Example: progress 0.75 gives rate 2+3 = 5 and radius 3+3 = 6. Because of the (int)
            // casts, both grow in whole steps.
            radius = maxRadius + (int)(4 * progress());

            // Marking pos before the search stops the next step from landing on the current tile.
            visited.add(pos);
            final Vec2I newPos = getNextRiverPos(combined, rate, visited);
            // The disc goes on the old pos before moving, so even a null result leaves the last
            // stop painted.
            addRiverSegment(radius, river);
            if (newPos == null) {
                break;
            } else {
                pos = newPos;
            }
        }
        // When the loop ends by its condition, the final pos has not been painted yet. After a
        // null break, the same disc is just painted again.
        addRiverSegment(radius, river);

        List<Group> ponds = new ArrayList<Group>();
        for (Group g : waterGroups) {
            if (g.name.equals("pond")) {
                // A pond sharing any tile with the river is absorbed whole into the river's tile
                // set.
                if (CollectionUtil.intersectionVec2I(g.xyset,
                            river.xyset).size() > 0) {
                    ponds.add(g);
                    river.xyset.addAll(g.xyset);
                }
            } else if (g.name.equals("sea") || g.name.equals("lake")) {
                // Sea and lake tiles are taken out so the river group keeps only its own water.
                river.xyset.removeAll(g.xyset);
            }
        }

        // The merged ponds are removed in a separate loop, so waterGroups is not changed while the
        // loop above iterates it.
        for (Group g : ponds) {
            waterGroups.remove(g);
        }

        // The tile set has changed, so the center and edges are recomputed from it.
        river.setCenter();
        river.resetEdges();
    }

}
