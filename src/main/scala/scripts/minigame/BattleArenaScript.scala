package scripts.minigame

import scala.collection.JavaConversions._
import scala.util.continuations._

import net.dorneto.inceptus.generator.dungeon.DungeonMonster
import net.dorneto.inceptus.model.mob.PlayerMob
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Started on a player by the hallucination effect in each scene the player enters (its argument is
 * that ActiveEffect): the player is set upon by a wave of monsters bursting out of the floor, away
 * from the players. Nothing happens in a boss's scene.
 */
class BattleArenaScript extends AdvancedScript[PlayerMob] {

  private val Wave = List(DungeonMonster.SLIME, DungeonMonster.BAT, DungeonMonster.SKELETON)
  private val MinDistance = 3

  def run(): Unit @cps[Unit] = {
    if (!getScene.hasBoss) {
      val r = getDeterministicRandom
      val spots = getFloorTiles.toBuffer.filter { t =>
        getPlayerMobs.forall(_.getPosition.distanceTo(t.toVec2D.add(0.5, 0.5)) >= MinDistance)
      }
      for (kind <- Wave) if (spots.nonEmpty) {
        val pos = spots.remove(r.nextInt(spots.size)).toVec2D.add(0.5, 0.5)
        burst(pos)
        val monster = kind.create(getScene, false)
        monster.setPosition(pos)
        getScene.addMob(monster)
      }
    }
  }
}
