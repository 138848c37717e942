/*
 * Sets up the dungeon map generator for small caves. The theme is forced to cave_normal, the room
 * layout is a random rectangle of 2 to 9 cells, and keys, switches, the goal room, Sokoban and map
 * items are all turned off. After the design is generated, the boss room gets an item symbol.
 * Post-processing may then mark wall blocks with a glitched graphic when the theme config sets
 * glitchWalls.
 */
package net.dorneto.inceptus.generator.mapgen;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.dungeon.DungeonVisualStyle;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Symbol;
import net.dorneto.metazelda.constraints.SpaceConstraints;
import net.dorneto.metazelda.constraints.SpaceMap;
import net.dorneto.metazelda.generators.DungeonGenerator;

public class CaveGenerator extends DungeonMapGenerator {

    public CaveGenerator(long seed) {
        super(seed);
    }
    @Override
    public void setBlueprint(JSON bp) {
        // The theme is assigned before delegating, so whatever super.setBlueprint does with params
        // sees this theme.
        params.theme = Biome.fromName("cave_normal");
        super.setBlueprint(bp);
    }

    @Override
    protected void createConstraints() {
        SpaceMap map = new SpaceMap();
        int w, h;
        // Both sides are 1 to 3, and a 1-by-1 draw is widened to 2 on one side, so the rectangle
        // holds 2 to 9 cells; for example w=2, h=3 marks six positions.
        w = this.getRandom().nextInt(3) + 1;
        h = this.getRandom().nextInt(3) + 1;
        if (w == 1 && h == 1) {
            if (this.getRandom().nextBoolean())
                w = 2;
            else
                h = 2;
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                map.set(new Vec2I(x, y), true);
            }
        }
        dungeonConstraints = new SpaceConstraints(map);
        dungeonConstraints.setMaxKeys(0);
        dungeonConstraints.setMaxSwitches(0);
    }
    @Override
    protected DungeonGenerator createGenerator(long seed) {
        DungeonGenerator gen = super.createGenerator(seed);
        // No goal room in caves
        gen.setGenerateGoal(false);
        return gen;
    }
    @Override
    protected IDungeon generateDesign(GameMap map, DungeonVisualStyle style) {
        IDungeon dungeon = super.generateDesign(map, style);
        // Give the boss room a special item symbol
        dungeon.findBoss().setItem(new Symbol(-2));
        return dungeon;
    }
    @Override
    protected boolean generateSokoban() {
        // No Sokoban in caves
        return false;
    }
    @Override
    protected boolean generateMap() {
        // No Maps
        return false;
    }
    @Override
    protected boolean isSpatialEverywhere() {
        // No keys, keys-switches, etc. in caves
        return true;
    }
    
    @Override
    protected void postProcess(GameMap map) {
        super.postProcess(map);
        // The glitch pass runs only after the parent's post-processing, and only when the theme
        // config enables it; a missing key counts as false.
        if (params.theme.config().getBoolean("glitchWalls", false))
            glitchify(map);
    }
    
    protected void glitchify(GameMap map) {
        for (Scene scene: map.getScenes())
            glitchify(scene);
    }
    
    protected void glitchify(Scene scene) {
        for (int x = 0; x < scene.getWidth(); x++) {
            for (int y = 0; y < scene.getHeight(); y++) {
                Block b = scene.getBlock(x, y);
                // Blocks with index 110 or 111, and floor blocks, keep their normal graphic; every
                // other block in the scene is marked glitched.
                if (b.getIndex() != 110 &&
                    b.getIndex() != 111 &&
                    !b.isFloorMaybeScripted())
                {
                    b.setGlitchedGraphic(true);
                }
            }
        }
    }

}
