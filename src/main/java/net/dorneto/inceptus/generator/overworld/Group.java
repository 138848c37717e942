/*
 * Holds one region of map cells and values derived from it: the cells that border the outside, the
 * average position and a random tint. The constructor fills edges before setNeighbors can use
 * them. setNeighbors finds adjacent groups by probing one cardinal step past each edge cell. The
 * fields are public, so after changing xyset a caller must rerun resetEdges, setCenter and
 * setNeighbors.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;

public class Group {
    /**
     * Eight offsets, diagonals included, starting at (0,-1) and going round. resetEdges uses all
     * eight, so a cell that touches the outside only at a corner still counts as an edge.
     */
    public static final Pair<Integer, Integer>[] DIRECTIONS = new Pair[] {
        new Pair<Integer, Integer>(0, -1),
        new Pair<Integer, Integer>(1, -1),
        new Pair<Integer, Integer>(1, 0),
        new Pair<Integer, Integer>(1, 1),
        new Pair<Integer, Integer>(0, 1),
        new Pair<Integer, Integer>(-1, 1),
        new Pair<Integer, Integer>(-1, 0),
        new Pair<Integer, Integer>(-1, -1),
    };

    public Set<Vec2I> xyset;
    public Set<Vec2I> edges;
    public Vec2I center;
    public String name;
    public int id = -1;
    public List<Group> neighbors;
    public int color;

    public Vec2I objectCenter;

    public Group(Set<Vec2I> xyset) {
        this.xyset = xyset;
        resetEdges();
        setCenter();
        color = randColor();
    }

    @Override
    public String toString() {
        return String.format("Group(center=%s, name=%s, id=%d)",
                center.toString(), name!=null?name:"null", id);
    }

    private static int randColor() {
        int[] comps = new int[3];

        // One channel gets a value from 128 to 255, a second gets a value below min(255, 400 - c),
        // and the third stays 0. For c = 200, the second value falls between 0 and 199.
        int c = 128 + (int)(128*Math.random());
        int r = 400 - c;

        int cc = (int)(3*Math.random());
        comps[cc] = c;
        int c2 = (int)(Math.random() * Math.min(255, r));
        int cc2 = cc;
        // Redraws until a different channel is picked, so the second value never overwrites the
        // first.
        while (cc2 == cc)
            cc2 = (int)(3*Math.random());
        comps[cc2] = c2;

        int alpha = 0xbe;
        int color = (alpha << (8*3) |
                comps[0] << (8*2) |
                comps[1] << (8*1) |
                comps[2] << (8*0));
        return color;
    }

    public void setCenter() {
        int xx = 0;
        int yy = 0;
        for (Vec2I xy : xyset) {
            xx += xy.x;
            yy += xy.y;
        }
        // Integer mean, truncated toward zero, and an empty xyset divides by zero. For cells
        // (0,0), (1,0) and (3,1), the sums 4 and 1 give a center of (1,0).
        xx /= xyset.size();
        yy /= xyset.size();
        center = new Vec2I(xx, yy);
    }

    public static Group searchForGroupContaining(
            Vec2I xy, Collection<Group> groups) {
        for (Group group : groups)
            if (group.xyset.contains(xy))
                return group;
        return null;
    }

    public void setNeighbors(Collection<Group> groups) {
        neighbors = new ArrayList<Group>();
        for (Vec2I xy : edges) {
            for (Direction dir : Direction.CARDINALS) {
                Vec2I adjXy = xy.add(dir.x, dir.y);
                if (!xyset.contains(adjXy)) {
                    Group found = searchForGroupContaining(adjXy, groups);
                    if (found != null && !neighbors.contains(found))
                        neighbors.add(found);
                }
            }
        }
    }

    public void resetEdges() {
        edges = new Vec2ISet();
        for (Vec2I xy : xyset) {
            for (Pair<Integer, Integer> dir : DIRECTIONS) {
                Vec2I adjXy = xy.add(dir.first, dir.second);
                if (!xyset.contains(adjXy)) {
                    edges.add(xy);
                    // One outside neighbour is enough, and the break keeps each cell from being
                    // added more than once.
                    break;
                }
            }
        }
    }
}
