package scripts

import scala.util.continuations._

import net.dorneto.inceptus.model.Scene
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Started by LevelSelectMenuLayer with the chosen menu value: a scene or block id, where "*"
 * stands for the current world's normalized name. The player goes there straight away.
 */
class ForceTeleportScript extends AdvancedScript[Scene] {

  // Moves into the new scene with the player, so the script ends there.
  stickToPlayer = true

  def run(): Unit @cps[Unit] = teleport(arg[String](0))
}
