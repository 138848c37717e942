/*
 * Fills a grid map scene by scene with randomized content, walling off the outer edges and marking
 * one clearing as the map's default entry.
 */
package net.dorneto.inceptus.generator.mapgen;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.generator.scenegen.RandomizedSceneGenerator;
import net.dorneto.inceptus.model.GameMap;

public class RandomizedMapGenerator extends BlankMapGenerator {

    public RandomizedMapGenerator(Random rand) {
        super(rand);
    }
    
    @Override
    protected void generateMainImpl(GameMap map) {
        super.generateMainImpl(map);
        RandomizedSceneGenerator sceneGen =
                new RandomizedSceneGenerator(getRandom());
        // One scene generator is reused, so clearWalls resets it for each scene. In a 3 by 2 map,
        // scene (0,0) gets west and north walls, and (1,0) is the clearing with a north wall.
        for (int x = 0; x < map.getWidth(); ++x) {
            for (int y = 0; y < map.getHeight(); ++y) {
                sceneGen.clearWalls();
                if (x == 0) sceneGen.addWall(Direction.W);
                if (x == map.getWidth()-1) sceneGen.addWall(Direction.E);
                if (y == 0) sceneGen.addWall(Direction.N);
                if (y == map.getHeight()-1) sceneGen.addWall(Direction.S);
                sceneGen.setClearing(x==1 && y==0);
                // The redirect is set before generate runs and uses the clearing scene's id.
                if (sceneGen.isClearing())
                    map.setDefaultSceneRedirect(map.getScene(x, y).id);
                sceneGen.generate(map.getScene(x, y));
            }
        }
        // A map with no clearing redirects to the scene at (0,0).
        if (map.getWidth() < 2)
            map.setDefaultSceneRedirect(map.getScene(0,0).id);
    }
    
}
