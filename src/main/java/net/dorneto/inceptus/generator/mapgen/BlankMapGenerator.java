/*
 * Fills a GameMap with a width-by-height grid of scenes, each produced by a SceneGenerator, and
 * links every scene to its four neighbours through the map's wrapping lookup. The grid size
 * defaults to 8 by 8 and can be changed with the setters before generation. A null scene generator
 * is replaced by a BlankSceneGenerator built from the same Random.
 */
package net.dorneto.inceptus.generator.mapgen;

import java.util.Random;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.generator.scenegen.BlankSceneGenerator;
import net.dorneto.inceptus.generator.scenegen.SceneGenerator;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;

public class BlankMapGenerator extends MapGenerator {
    protected SceneGenerator sceneGen;
    private int width, height;
    
    public BlankMapGenerator(Random random, SceneGenerator sceneGen) {
        super(random);
        if (sceneGen != null)
            this.sceneGen = sceneGen;
        else
            this.sceneGen = new BlankSceneGenerator(random);
        width = 8;
        height = 8;
    }
    
    public BlankMapGenerator(Random random) {
        this(random, null);
    }
    
    public int getWidth() {
        return width;
    }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() {
        return height;
    }
    public void setHeight(int height) { this.height = height; }

    @Override
    protected void generateMainImpl(GameMap map) {
        // The loop reads scenes back through the map rather than from this grid, so the grid is
        // installed on the map first.
        Array2D<Scene> scenes = new Array2D<Scene>(width, height);
        map.setScenes(scenes);
        
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Scene scene = map.getScene(x, y);
                sceneGen.generate(scene);
                
                // Only the neighbours' ids are used, so a neighbour that has not yet been through
                // the scene generator can still be linked.
                Scene north = map.getSceneWrapping(x, y-1);
                Scene east = map.getSceneWrapping(x+1, y);
                Scene south = map.getSceneWrapping(x, y+1);
                Scene west = map.getSceneWrapping(x-1, y);
                
                scene.setSceneLink(Direction.N, north.id, true);
                scene.setSceneLink(Direction.E, east.id, true);
                scene.setSceneLink(Direction.S, south.id, true);
                scene.setSceneLink(Direction.W, west.id, true);
            }
        }
        
        // An empty grid has no cell (0,0), so in that case no default redirect is set.
        if (width > 0 && height > 0) {
            Scene spawn = scenes.get(0,0);
            map.setDefaultSceneRedirect(spawn.id);
        }
    }

}
