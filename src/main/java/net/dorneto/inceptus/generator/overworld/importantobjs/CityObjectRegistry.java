/*
 * Reuses the dungeon room registry, pointing its directory at the optional overworld city folder.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.inceptus.generator.dungeon.DungeonRoomRegistry;

public class CityObjectRegistry extends DungeonRoomRegistry {

    @Override
    protected String dirName() {
        return "/tmx/optionaloverworld-city/";
    }

}
