package scripts

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.GameObject
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Runs after the player picks up the prize (argument 0, its item id) of the
 * last dungeon, which has no onWin scene to go on to: the game is won.
 */
class WinScript extends AdvancedScript[GameObject] {

  def run(): Unit @cpsParam[Unit,Unit] = win()

}
