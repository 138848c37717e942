package scripts

import scala.util.continuations.cpsParam

import net.dorneto.gameutil.Direction
import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Runs when the secret tree on a scene edge is looted (cut or lifted away).
 * The edge it stood on (argument 0, a Direction) now leads into the grove
 * scene (argument 1) instead of the neighbouring scene.
 */
class RevealSecretGroveScript extends AdvancedScript[Block] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    getScene.setSceneLink(arg[Direction](0), arg[String](1), true)
  }

}
