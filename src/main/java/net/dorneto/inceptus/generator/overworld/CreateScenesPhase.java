/*
 * Splits the map into a grid of scenes of sceneWidth by sceneHeight tiles and, within each scene,
 * groups tiles into connected regions of equal terrain height. Each region becomes a Group, added
 * both to its scene's subscenes and to a flat list. After every scene is processed each group
 * finds its neighbours in the full list, postprocessGroups runs, and the list is stored in
 * data.groups.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.util.CartesGraph;
import net.dorneto.inceptus.generator.util.CartesVertex;
import net.dorneto.inceptus.generator.util.Connectivity;

public strictfp class CreateScenesPhase
        extends TerrainGroupingPhase {

    public CreateScenesPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() {
        // mapWidth and mapHeight count scenes, not tiles; scene (sx, sy) starts at tile
        // (sx*sceneWidth, sy*sceneHeight).
        Array2D<GenScene> scenes = data.scenes =
                new Array2D<GenScene>(data.mapWidth, data.mapHeight);
        
        List<Group> groups = new ArrayList<Group>();

        for (int sx=0; sx<scenes.getCols(); ++sx) {
            for (int sy=0; sy<scenes.getRows(); ++sy) {
                Vec2I org = new Vec2I(sx*data.sceneWidth, sy*data.sceneHeight);
                GenScene scene = new GenScene(sx, sy);
                scenes.set(sx, sy, scene);

                // The graph covers a single scene, so regions never cross scene borders even where
                // the terrain continues.
                CartesGraph g = new CartesGraph(data.sceneWidth,
                        data.sceneHeight,
                        new CartesGraph.IConnectedCallback() {

                            @Override
                            public boolean isAdjacentConnected(Vec2I u, Vec2I v) {
                                // Adjacent tiles join only if their terrain values differ by less
                                // than 1e-6, so nearly equal floating values count as one height.
                                return Math.abs(data.terrain.get(u.x, u.y) -
                                        data.terrain.get(v.x, v.y)) < 1e-6;
                            }
                }, org);
                List<Set<CartesVertex>> c = Connectivity.connect(g);
                List<Set<Vec2I>> sets = g.unmapResults(c);
                for (Set<Vec2I> xyset: sets) {
                    scene.subscenes.add(new Group(xyset));
                }
                groups.addAll(scene.subscenes);
            }
        }

        // Neighbour lookup needs the complete list, so it runs only after every scene has been
        // split.
        for (Group group: groups)
            group.setNeighbors(groups);

        postprocessGroups(groups);

        System.out.println(groups.size()+" groups");

        data.groups = groups;
    }
}
