package net.dorneto.inceptus.generator.mapgen;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.DungeonVisualStyle;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.metazelda.Condition;
import net.dorneto.metazelda.Dungeon;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;

/**
 * Generates a map consisting of only two scenes: one started and one boss.
 * Connected such that the boss scene is NORTH of the started scene.
 */
public class BossMapGenerator extends DungeonMapGenerator {

    public BossMapGenerator(long seed) {
        super(seed);
    }
    
    /**
     * The room id comes from the grid position, and the room gets an empty Condition.
     */
    protected Room createRoom(int gx, int gy, Symbol sym) {
        int id = getRoomId(gx, gy);
        Room r = new Room(id, new Vec2I(gx, gy), null, sym, new Condition());
        return r;
    }
    
    @Override
    public void layoutDungeon(GameMap map, DungeonVisualStyle style) {
        IDungeon dungeon = new Dungeon();

        createConstraints();
        
        Room start = createRoom(0, 0, new Symbol(-1));
        // A grid y of -1 puts the boss directly north of the start room at (0,0), as the class
        // comment describes.
        Room boss = createRoom(0, -1, new Symbol(-3));
        
        dungeon.add(start);
        dungeon.add(boss);
        // The single link between the two rooms is the whole layout.
        dungeon.link(start, boss);
        
        generateFromDesign(map, dungeon, style);
    }

}
