/*
 * Base for generators that build a GameMap through PartGenerator. Subclasses fill the map in
 * generateMainImpl, may read configuration in setBlueprint, which does nothing here, and inherit a
 * shared post-processing pass.
 */
package net.dorneto.inceptus.generator.mapgen;

import java.util.Random;

import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.util.BigRockAutotiler;
import net.dorneto.inceptus.generator.util.BushesToTreeAutotiler;
import net.dorneto.inceptus.generator.util.VerticalFenceAutotiler;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ITileable;
import net.dorneto.json.JSON;

public abstract class MapGenerator extends PartGenerator<GameMap> {
    public MapGenerator(Random random) {
        super(random);
    }
    
    public void setBlueprint(JSON bp) {
        
    }

    @Override
    protected GameMap newObj(String id) {
        return new GameMap(id);
    }
    
    @Override
    protected abstract void generateMainImpl(GameMap obj); 
    
    @Override
    protected void postProcess(GameMap obj) {
        // Three autotilers run over the map's tileable view in a fixed order, with grass kept
        // under big rocks.
        ITileable tileable = obj.getTileable();
        
        BushesToTreeAutotiler.tile(tileable);
        boolean grassUnderBigRock = true;
        BigRockAutotiler.tile(tileable, grassUnderBigRock);
        VerticalFenceAutotiler.tile(tileable);
    }

}
