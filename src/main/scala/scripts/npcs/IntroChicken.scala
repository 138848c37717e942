package scripts.npcs

import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

import net.dorneto.gameutil.{Direction, Vec2D}
import net.dorneto.inceptus.scripting.NPCScript
import net.dorneto.inceptus.view.Spriter

/**
 * One of the chickens that lead the player from the school to the elder's
 * cave, one per scene along the way. The generator leaves it off the scene;
 * it appears on the floor a few tiles ahead of the player, waits for the
 * player to come near, then clucks and runs off the scene edge in the
 * direction of the next scene (argument 0), and is gone until the scene is
 * entered again.
 */
class IntroChicken extends NPCScript {

  /** How close the player must come before the chicken runs. */
  val startleDistance = 3.0

  def heading: Direction = arg[Direction](0)

  override def initNPC() {
    npc.setSpriter(new Spriter("pet-chicken", 1))
    val ahead = getPlayerMob.getPosition.add(heading.toVec2D.multiply(4))
    npc.setPosition(getFloorTiles.minBy(_.toVec2D.add(0.5, 0.5).distanceTo(ahead))
      .toVec2D.add(0.5, 0.5))
    npc.setDirectionFacing(heading.opposite)
  }

  /** The point on the scene edge straight ahead of the chicken. */
  def edgePoint: Vec2D = {
    val far = npc.getPosition.add(heading.toVec2D.multiply(getScene.getWidth + getScene.getHeight))
    new Vec2D(Math.max(0.5, Math.min(getScene.getWidth - 0.5, far.x)),
              Math.max(0.5, Math.min(getScene.getHeight - 0.5, far.y)))
  }

  override def behavior() {
    initially {
      waitUntil(getPlayerMob.getPosition.distanceTo(npc.getPosition) < startleDistance)
      playSound("chicken-call")
      // Leaping paths over obstacles, so the chicken always reaches the edge.
      leapToWithin(edgePoint, 1)
      moveNPC(heading, 2)
      getScene.removeMob(npc.id)
    }
  }

}
