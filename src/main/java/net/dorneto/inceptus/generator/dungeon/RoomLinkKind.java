package net.dorneto.inceptus.generator.dungeon;

/**
 * The type of a link between rooms.
 */
public enum RoomLinkKind {
    /**
     * Normal link. A door that cannot be locked.
     */
    NORMAL,
    
    // Doors that are locked by colored keys.
    DUNGEON_ENTRY,
    /**
     * Each colour is its own kind. RoomStyle only lets a room become a puzzle when some link is
     * NORMAL, and it rejects a corridor when any link is HIDDEN.
     */
    RED_LOCK,
    GREEN_LOCK,
    BLUE_LOCK,
    
    /**
     * Doors that are locked by keys, though the specific key will vary
     * depending on the player's progress in their adventure.
     */
    EQUIPMENT_LOCK,
    
    /**
     * Doors that open once all enemies are killed
     */
    OPEN_OUT,
    
    /**
     * Doors locked from "in" side from beginning of level and
     * open once all enemies are killed.  
     */
    OPEN_IN,
    
    /**
     * Adjacent rooms that rooms shouldn't connect to. Edges situated here
     * will enforce a wall between the rooms.
     */
    HIDDEN,
}
