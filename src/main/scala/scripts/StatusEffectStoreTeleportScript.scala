package scripts

import scala.util.continuations._

import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint
import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.scripting.AdvancedScript
import net.dorneto.inceptus.util.IdUtils

/**
 * The touch script of the status effect store's door, with the store map's deferred blueprint:
 * the store is generated on the first visit and the player enters it through the map's "default"
 * scene, a redirect to the entrance.
 */
class StatusEffectStoreTeleportScript extends AdvancedScript[Block] {

  // Moves into the new scene with the player, so the script ends there.
  stickToPlayer = true

  def run(): Unit @cps[Unit] = {
    val blueprint = arg[DeferredBlueprint](0)
    blueprint.apply(getWorld)
    teleport(IdUtils.childSceneId(blueprint.mapId, "default"))
  }
}
