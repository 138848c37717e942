package scripts

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.GameObject
import net.dorneto.inceptus.model.ISceneMappingLinks.WarpInfo
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Teleports the player to the target given as the first argument: a scene or
 * block id (a "*" stands for the current world name), or a WarpInfo, whose
 * redirect scene and position are used.
 */
class TeleportScript extends AdvancedScript[GameObject] {

  // Follows the player into the new scene, so the script ends there.
  stickToPlayer = true

  def run(): Unit @cpsParam[Unit,Unit] = args(0) match {
    case warp: WarpInfo => teleport(warp.warpRedirect, warp.warpPos)
    case target: String => teleport(target)
  }

}
