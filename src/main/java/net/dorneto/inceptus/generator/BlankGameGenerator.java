/*
 * Creates a world holding one map, "map:start", made by BlankMapGenerator from the generator's
 * random and stored in the world persist.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.mapgen.BlankMapGenerator;
import net.dorneto.inceptus.generator.scenegen.EmptyRoomGenerator;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.json.JSON;

public class BlankGameGenerator extends AbstractGameGenerator {
    public BlankGameGenerator(JSON config, IObserver observer) {
        super(config,observer);
    }

    @Override
    public void createWorld(IWorld world) {
        super.createWorld(world);

        Persist persist = world.getPersist(Persist.Kind.WORLD);

        // Stays null, so no room generator is passed to the map generator, unless the "rooms"
        // option is set.
        EmptyRoomGenerator roomGen = null;
        if (hasOption("rooms")) {
            roomGen = new EmptyRoomGenerator(getRandom());
        }
        BlankMapGenerator map_gen = new BlankMapGenerator(getRandom(), roomGen);

        persist.put(map_gen.generate("map:start"));
    }
}
