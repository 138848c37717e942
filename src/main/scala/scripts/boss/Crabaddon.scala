package scripts.boss

import net.dorneto.gameutil.Direction
import net.dorneto.inceptus.model.mob.CrabKnightMob

/**
 * A giant crab knight. It scuttles sideways to stay level with the
 * player and every few seconds calls up a crab knight to fight beside it, a
 * few at a time (more at deeper levels).
 */
class Crabaddon extends BossScript("crabknight") {

  val summonInterval = 4000L
  val minionTag = "crabaddon-minion"
  def maxMinions = 1 + level / 3

  private var lastSummon = 0L

  override def initNPC() {
    super.initNPC()
    npc.getSpriter.setScale(2)
  }

  def summon() {
    val crab = new CrabKnightMob(getScene.makeMobId)
    crab.setPosition(npc.getPosition)
    crab.setTags(minionTag)
    getScene.addMob(crab)
    burst(crab)
  }

  override def behavior() {
    initially {
      lastSummon = now
    }
    passively {
      if (canAct) {
        if (now - lastSummon > summonInterval && findMobs(minionTag).size < maxMinions) {
          lastSummon = now
          summon()
        } else {
          val dx = getPlayerMob.getX - npc.getX
          if (Math.abs(dx) > npc.getSpeed)
            stepMob(npc, if (dx > 0) Direction.E else Direction.W)
        }
      }
      nextFrame
    }
  }

}
