/*
 * Builds per-scene mapping links: every doorway tile on a scene's border adds that side's
 * direction to the scene's links. Town scenes also record door positions toward neighbouring town
 * scenes. Each scene's finished links are stored both on the scene and in a map keyed by scene id,
 * which is installed on the map first and filled in place. Finally, every border scene is marked
 * to wrap to the opposite side of the world.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.SceneMappingLinks;

public class MappingDataPhase extends OverworldPhase {
    public MappingDataPhase(Random random) {
        super(random);
    }

    @SuppressWarnings("boxing")
    protected void updateMappingDataForScreenEdge(
            Scene scene, int sx, int sy, int tx, int ty, Direction d
    ) {
        // Converts scene and tile coordinates to world coordinates; with sceneWidth 16, sx 2 and
        // tx 5, the world x is 37.
        Vec2I xy = new Vec2I(sx * data.sceneWidth + tx,
                             sy * data.sceneHeight + ty);
        if (data.doorways.contains(xy)) {
            ISceneMappingLinks links = data.getMappingLinks(sx, sy);
            links.getLinks().add(d);
            if (links.getTownInfo() != null) {
                ISceneMappingLinks adjLinks = data.getMappingLinks(
                        sx + d.x, sy + d.y);
                if (adjLinks != null && adjLinks.getTownInfo() != null) {
                    // A door is recorded at the tile's center only when the scene in direction d
                    // also has town info.
                    links.getTownInfo().townDoors.add(
                            new Vec2D(tx+0.5, ty+0.5));
                }
            }
        }
    }

    @Override
    protected void runImpl() throws RetryException {
        HashMap<String, SceneMappingLinks> mappingData =
            new LinkedHashMap<String, SceneMappingLinks>();
        data.map.setMappingData(mappingData);

        for (int sx = 0; sx < data.map.getWidth(); sx++) {
            for (int sy = 0; sy < data.map.getHeight(); sy++) {
                Scene scene = data.map.getScene(sx, sy);
                for (int x = 0; x < scene.getWidth(); x++) {
                    // Steps by height - 1, so only the first and last rows are visited; height 10
                    // visits y 0 and 9. The column loop also visits corner tiles, so a corner
                    // doorway adds both an N or S link and a W or E link.
                    for (int y = 0; y < scene.getHeight();
                            y += (scene.getHeight()-1)) {
                        Direction d = y == 0 ? Direction.N : Direction.S;
                        updateMappingDataForScreenEdge(scene, sx, sy, x, y, d);
                    }
                }
                for (int x = 0; x < scene.getWidth();
                        x += (scene.getWidth()-1)) {
                    for (int y = 0; y < scene.getHeight(); y++) {
                        Direction d = x == 0 ? Direction.W : Direction.E;
                        updateMappingDataForScreenEdge(scene, sx, sy, x, y, d);
                    }
                }

                SceneMappingLinks copy = new SceneMappingLinks(
                        data.getMappingLinks(sx, sy));
                scene.setMappingLinks(copy);
                mappingData.put(scene.id, copy);
            }
        }

        for (int x = 0; x < data.map.getWidth(); x++) {
            data.map.getScene(x,0).setWorldWrapLink(Direction.N, true);
            data.map.getScene(x,data.map.getHeight()-1).setWorldWrapLink(Direction.S, true);
        }
        for (int y = 0; y < data.map.getHeight(); y++) {
            data.map.getScene(0,y).setWorldWrapLink(Direction.W, true);
            data.map.getScene(data.map.getWidth()-1,y).
            setWorldWrapLink(Direction.E, true);
        }
    }

    @Override
    public void render(Graphics2D bi) {}
}
