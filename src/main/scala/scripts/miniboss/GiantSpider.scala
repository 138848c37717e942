package scripts.miniboss

import net.dorneto.gameutil.{Rect2D, Vec2D}
import net.dorneto.inceptus.model.mob.{Action, Mob}
import net.dorneto.inceptus.scripting.NPCScript
import net.dorneto.inceptus.view.Spriter

/**
 * The cave miniboss that the cave biomes' "minibosses" name: a giant spider in the
 * prize room of a cave. It waits a moment, then scuttles at the player, and hurts on
 * touch; it is evil, so the room's loot drops only once it is beaten.
 */
class GiantSpider extends NPCScript {

  override def initNPC() {
    npc.setSpriter(new Spriter("smileder", 0))
    npc.getSpriter.setScale(2)
    npc.setAlignment(Mob.Alignment.EVIL)
    npc.setBaseSpeed(0.125)
    npc.setBounds(new Rect2D(-0.75, -0.75, 1.5, 1.5))
    npc.getActions.clear()
    npc.addAction(new Action("touch", npc.getBounds))
    npc.setHearts(5)
  }

  private var restStart = 0L
  private var toPlayer = new Vec2D(0, 0)

  override def behavior() {
    initially {
      restStart = now
    }
    passively {
      // A second's rest, then 0.8 s of scuttling along the line to the player as it was then.
      if (now - restStart > 1800) {
        restStart = now
      } else if (now - restStart < 1000) {
        toPlayer = getPlayerMob.getPosition.subtract(npc.getPosition)
      } else if (npc.getState == Mob.STATE_NORMAL && !toPlayer.isZero) {
        npc.setDirectionFacing(toPlayer.nearestCardinalDirection)
        stepMob(npc, toPlayer)
      }
      nextFrame
    }
  }

}
