package scripts.boss

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Runs when a dungeon's boss dies (argument 0 the dungeon level, argument 1
 * the dungeon's onWin scene or null): the boss goes in a burst. The boss room
 * is mob-locked, so its doors open by themselves once the boss is gone, and
 * the vault's prize carries the player on to onWin or to the win.
 */
class BossDeathScript extends AdvancedScript[Mob] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    val pos = getAttachedToPosition
    if (pos != null) burst(pos)
    ()
  }

}
