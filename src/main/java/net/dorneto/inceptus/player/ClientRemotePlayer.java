/*
 * Declares a Player subtype that adds no fields or behaviour of its own.
 */
package net.dorneto.inceptus.player;

public class ClientRemotePlayer extends Player {

}
