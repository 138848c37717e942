package scripts

import scala.util.continuations._

import net.dorneto.inceptus.model.ISceneMappingLinks
import net.dorneto.inceptus.model.Scene
import net.dorneto.inceptus.model.mob.PlayerMob
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Started by MapLayer with the WarpInfo of the scene chosen on the map, after it has put the
 * players on their bicycles. PlayerMobLogic rides them ahead and sets them down; then they arrive
 * at the warp's redirect (at its position when it has one).
 */
class BicycleScript extends AdvancedScript[Scene] {

  // Moves into the new scene with the player, so the script ends there.
  stickToPlayer = true

  def run(): Unit @cps[Unit] = {
    val warp = arg[ISceneMappingLinks.WarpInfo](0)
    waitUntil(getPlayerMob.getState != PlayerMob.STATE_BICYCLING)
    teleport(warp.warpRedirect, warp.warpPos)
  }
}
