/*
 * Sorts connected terrain regions into named bodies of water. Two adjacent cells join the same
 * region when both are near 0.0 or both are not, so each region is all water or all land.
 * postprocessGroups names edge-touching water sea, the largest inland water lake, the best-placed
 * remaining one river and the rest pond. The groups are read and written through data.waterGroups.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.util.Util;

public strictfp class WaterGroupingPhase extends TerrainGroupingPhase {

    public WaterGroupingPhase(Random r) {
        super(r);
    }

    @Override
    public boolean isAdjacentConnected(Vec2I v1, Vec2I v2) {
        return Util.almostEqual(data.terrain.get(v1.x, v1.y), 0.0) ==
               Util.almostEqual(data.terrain.get(v2.x, v2.y), 0.0);
    }

    @Override
    protected void setGroups(List<Group> groups) {
        data.waterGroups = groups;
    }

    @Override
    protected List<Group> getGroups() {
        return data.waterGroups;
    }

    @Override
    protected void postprocessGroups(List<Group> groups) {
        List<Group> land = new ArrayList<Group>();
        List<Group> water = new ArrayList<Group>();
        for (Group group : groups) {
            Vec2I pos = CollectionUtil.getOne(group.xyset);
            // One cell is enough to classify a whole group, because connectivity never joins a
            // water cell to a land cell.
            if (Util.almostEqual(data.terrain.get(pos.x,pos.y),0.0))
                water.add(group);
            else {
                land.add(group);
                group.name = "land";
            }
        }

        List<Group> sea = new ArrayList<Group>();
        Set<Vec2I> edge = new Vec2ISet();
        for (int i = 0; i < data.terrain.getCols(); ++i) {
            edge.add(new Vec2I(i,0));
            edge.add(new Vec2I(i,data.terrain.getRows()-1));
        }
        for (int j = 0; j < data.terrain.getRows(); ++j) {
            edge.add(new Vec2I(0,j));
            edge.add(new Vec2I(data.terrain.getCols()-1,j));
        }
        // A water group counts as sea if any of its cells lies on the outer ring of terrain cells
        // collected above.
        for (Group group : water) {
            Set<Vec2I> inter = CollectionUtil.intersectionVec2I(group.xyset, edge);
            if (inter.size() > 0)
                sea.add(group);
        }
        for (Group group : sea) {
            group.name = "sea";
            water.remove(group);
        }

        Group musicGroup = null;
        Group backgroundGroup = null;

        // The reversed arguments sort the largest group first, so the biggest inland water body
        // becomes the lake.
        Collections.sort(water, new Comparator<Group>() {
            public strictfp int compare(Group g1, Group g2) {
                return Util.cmp(g2.xyset.size(), g1.xyset.size());}});
        if (water.size() > 0)
            musicGroup = water.remove(0);

        final int midY = data.fullHeight / 2;
        Collections.sort(water, new Comparator<Group>() {
            // Cells below the middle row rank by their distance from it, and cells above it rank
            // behind all of those; with midY 100, y 120 ranks 20 and y 80 ranks 150 + 20 = 170.
            private strictfp int rank(int y) {
                y -= midY;
                if (y < 0) y = (midY*3)/2 - y;
                return y;
            }
            public strictfp int compare(Group g1, Group g2) {
                return Util.cmp(rank(g1.center.y), rank(g2.center.y));
            }});
        if (water.size() > 0)
            backgroundGroup = water.remove(0);

        for (Group group : water)
            group.name = "pond";
        if (musicGroup != null) {
            musicGroup.name = "lake";
            water.add(musicGroup);
        }
        if (backgroundGroup != null) {
            backgroundGroup.name = "river";
            water.add(backgroundGroup);
        }
        // The final order is ponds, lake, river, then sea; land groups are named but not put back
        // into the list.
        groups.clear();
        groups.addAll(water);
        groups.addAll(sea);

        super.postprocessGroups(groups);
    }

}
