package net.dorneto.inceptus.generator.dungeon;

import net.dorneto.inceptus.model.Scene;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.RetryException;

/**
 * A style that can be applied to a generated dungeon room.
 */
public interface IRoomStyle {
    /**
     * Weight of this style for the given generator; subclasses may scale a fixed base by generator
     * state.
     */
    float getWeight(DungeonRoomGenerator generator);

    boolean preconditionsMet(DungeonRoomGenerator generator, Room room);

    /**
     * Throws RetryException when the style cannot be applied to this scene.
     */
    void apply(DungeonRoomGenerator generator, Scene scene) throws RetryException;
}
