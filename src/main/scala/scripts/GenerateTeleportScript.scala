package scripts

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint
import net.dorneto.inceptus.model.GameObject
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Stores the blueprint of the target map (argument 0, a DeferredBlueprint),
 * so the world generates that map when it is first loaded, then teleports the
 * player to the scene id in argument 1.
 */
class GenerateTeleportScript extends AdvancedScript[GameObject] {

  stickToPlayer = true

  def run(): Unit @cpsParam[Unit,Unit] = {
    // A blueprint already stored for the map is kept, so the map is built once.
    arg[DeferredBlueprint](0).apply(getWorld)
    teleport(arg[String](1))
  }

}
