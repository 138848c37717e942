package scripts

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * A hole under a grave: when the grave is moved off it, the block it stood on
 * opens into a hole, which the player falls into like any other.
 */
class GraveHoleScript extends AdvancedScript[Block] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    burst(getAttachedToPosition)
    getAttachedTo.reset(Block.KIND_HOLE)
  }

}
