package scripts

/**
 * Like GenerateTeleportScript, but once the player has arrived the game offers
 * to save (where the world allows saving).
 */
class SaveAfterGenerateTeleportScript extends GenerateTeleportScript {
  offerSaveOnTeleport = true
}
