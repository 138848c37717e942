package scripts.story

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Runs when the overworld scene holding the entrance of dungeon level
 * argument 0 loads. Having reached the entrance, the player has that dungeon
 * (and, since dungeons are counted in order, every lower one) on the map.
 */
class DungeonExterior extends AdvancedScript[Block] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    val level: Int = arg[Int](0)
    val pd = getPlayerData
    if (pd.getDungeonsMapped <= level)
      pd.setDungeonsMapped(level + 1)
  }

}
