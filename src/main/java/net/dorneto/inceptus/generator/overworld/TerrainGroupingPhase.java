/*
 * Splits the terrain grid into groups of 4-connected-style adjacent cells whose heights are almost
 * equal, links each group to the others it touches, and numbers them. CartesGraph asks
 * isAdjacentConnected about neighbouring cells, Connectivity.connect collects the connected sets,
 * and each set becomes a Group stored in data.groups.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.util.CartesGraph;
import net.dorneto.inceptus.generator.util.Connectivity;
import net.dorneto.inceptus.util.Util;

public strictfp class TerrainGroupingPhase extends OverworldPhase implements
        CartesGraph.IConnectedCallback {

    public TerrainGroupingPhase(Random r) {
        super(r);
    }

    @Override
    public boolean isAdjacentConnected(Vec2I p, Vec2I q) {
        // Heights are doubles, so equality is tested with almostEqual rather than ==.
        return Util.almostEqual(data.terrain.get(p.x, p.y), data.terrain.get(q.x, q.y));
    }

    @Override
    protected void runImpl() {
        CartesGraph g = new CartesGraph(data.terrain.getCols(),
                data.terrain.getRows(), this);
        List<Group> groups = new ArrayList<Group>();
        // unmapResults turns the graph's results back into sets of cell coordinates, one per
        // group.
        for (Set<Vec2I> xyset : g.unmapResults(Connectivity.connect(g))) {
            groups.add(new Group(xyset));
        }
        // Neighbours are linked only after every group exists, because each group is given the
        // full list.
        for (Group g1 : groups) {
            g1.setNeighbors(groups);
        }
        // Ids equal list positions, so data.groups.get(g.id) returns g; later phases look groups
        // up by index.
        postprocessGroups(groups);
        System.out.println(groups.size()+" groups");
        setGroups(groups);
    }

    protected void setGroups(List<Group> groups) {
        data.groups = groups;
    }

    protected List<Group> getGroups() {
        return data.groups;
    }

    protected void postprocessGroups(List<Group> groups) {
        for (int i = 0; i < groups.size(); ++i) {
            groups.get(i).id = i;
        }
    }

    @Override
    public void render(Graphics2D g) {
        RenderHelpers.renderTerrain(g, data.terrain);
        RenderHelpers.renderGroups(g, getGroups());
    }
}
