package net.dorneto.inceptus.player;

/**
 * Someone taking part in the world. Saved player data is stored under the player's id, so the id
 * is typed "player" (WorldPersist only serves PlayerData for that type) and is the same in every
 * run and for every new Player object; a fresh id would never find the saved data again.
 */
public abstract class Player {

	public static final String DEFAULT_ID = "player:local";

	public String id = DEFAULT_ID;

}
