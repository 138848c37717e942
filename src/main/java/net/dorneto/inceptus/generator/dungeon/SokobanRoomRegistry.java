package net.dorneto.inceptus.generator.dungeon;

/**
 * Registry of sokoban room maps, read from /tmx/sokobanrooms/.
 */
public class SokobanRoomRegistry extends DungeonRoomRegistry {
    /**
     * Directory of the maps chooseRoomStyle in SokobanRoomGenerator draws from.
     */
    @Override
    protected String dirName() {
        return "/tmx/sokobanrooms/";
    }
}
