/*
 * Runs the dungeon world build with a boss map generator seeded by one long from the game
 * generator's random; the "level" option, when given, is set here and set again by the inherited
 * createWorld.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.inceptus.generator.mapgen.BossMapGenerator;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.json.JSON;

public class BossGameGenerator extends DungeonGameGenerator {
    public BossGameGenerator(JSON config, IObserver observer) {
        super(config,observer);
    }

    @Override
    protected DungeonMapGenerator createMapGenerator() {
        BossMapGenerator map_gen = new BossMapGenerator(getRandom().nextLong());
        Integer level = findIntOpt("level");
        if (level != null)
            map_gen.params.level = level;
        return map_gen;
    }
}
