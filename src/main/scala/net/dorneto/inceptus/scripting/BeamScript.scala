/*
 * Drives a beam-shaped NPC whose length grows or shrinks toward a target, stops at the first
 * impassable tile in its path and turns only once fully retracted. The behavior tree owns the
 * shared slots: a message handler writes the configuration into them, UpdateLength reads them each
 * tick and updates the sprite length, and UpdateActions builds the NPC's action shape from that
 * sprite length. Because the slots start at zero, the beam stays empty until a BeamMessage
 * arrives.
 */
package net.dorneto.inceptus.scripting

import scala.collection.JavaConversions.iterableAsScalaIterable
import scala.collection.JavaConversions.seqAsJavaList
import scala.math.ceil
import scala.math.floor
import scala.math.max
import scala.math.min
import net.dorneto.gameutil.Direction
import net.dorneto.gameutil.Rect2D
import net.dorneto.gameutil.Vec2D
import net.dorneto.inceptus.model.mob.{Action => MobAction}
import net.dorneto.inceptus.scripting.behavior.Action
import net.dorneto.inceptus.scripting.behavior.NPCBehavior
import net.dorneto.inceptus.scripting.behavior.ParallelForever
import net.dorneto.inceptus.scripting.behavior.RSlot
import net.dorneto.inceptus.scripting.behavior.Slot
import net.dorneto.inceptus.scripting.behavior.Succeeder
import net.dorneto.inceptus.scripting.behavior.rslotToValue
import net.dorneto.inceptus.scripting.behavior.slotToRSlot
import net.dorneto.inceptus.scripting.behavior.slotToValue
import net.dorneto.inceptus.scripting.behavior.unitFuncToAction2
import net.dorneto.json.JSONUtil

class BeamScript extends NPCScript with NPCBehavior {

  /**
   * Steps one whole tile at a time along the facing direction; a length under 1 skips the loop and
   * comes back unchanged.
   */
  def collideWalls(length: Double): Double = {
    for (i <- 1 to length.toInt) {
      val pos = npc.getPosition.add(npc.getDirectionFacing.toVec2D.multiply(i))
      if (!getScene.getBlockBounded(pos.floor).getProperties.isPassable)
        return clipLengthToTileEdge(i) // Hit collision
    }
    length
  }
  
  /**
   * E.g. facing E at x=3.3 with intLen 1: frac = 3.3-4 = -0.7, giving 1.2. Facing W at x=3.3: frac
   * = -0.3, giving 0.8.
   */
  def clipLengthToTileEdge(intLen: Double) = {
    val pos = npc.getPosition
    val d = npc.getDirectionFacing
    // Coordinate of v along the facing axis
    def dimension(v: Vec2D) =
      if (d == Direction.E || d == Direction.W) v.x else v.y
    val f = dimension(pos)
    // The frac value is never positive, and it is 0 when the position lies exactly on a tile
    // boundary.
    var frac =
      if (d.x + d.y > 0) f - ceil(f)
      else floor(f) - f
    intLen - frac - 0.5
  }
  
  def UpdateLength(
    length: Slot[Double], lengthSpeed: RSlot[Double],
    targetDirection: RSlot[Direction],
    targetLength0: RSlot[Double]): Action = { () =>
      var targetLength = targetLength0.get
      if (npc.getDirectionFacing != targetDirection.get) {
        // The exact comparison with zero works because the max below clamps the shrinking length
        // to the target of 0.
        if (length.get == 0)
          npc.setDirectionFacing(targetDirection)
        else
          targetLength = 0 
      }
      if (length < targetLength) {
        length := min(targetLength, length + lengthSpeed)
      } else if (length > targetLength) {
        length := max(targetLength, length - lengthSpeed)
      }
      // Wall clipping runs after the speed step, so a wall cuts the beam at once instead of
      // shrinking it gradually.
      length := collideWalls(length)
      if (length.get != sprite.getLength)
        sprite.setLength(length)
    }
  
  private def getBeamAction(): MobAction = {
    // Returns the first action in the NPC's list and creates one named "beam" only when the list
    // is empty, so every tick reuses the same object.
    npc.getActions.foreach { a => return a }
    val newAction = new MobAction("beam")
    npc.getActions.add(newAction)
    newAction
  }
  
  def UpdateActions(width: RSlot[Double]): Action = { () => 
	  val beam = getBeamAction()
	  beam.setDirection(npc.getDirectionFacing)
	  // The box spans from the NPC out to the beam tip, with width/2 on each side. E.g. width 2
	  // and length 5 give a 5 by 2 box.
	  val rect = Rect2D.boundBox(seqAsJavaList(List(
	      npc.getDirectionFacing.nextClockwise.toVec2D.multiply(width/2),
	      npc.getDirectionFacing.nextAnticlockwise.toVec2D.multiply(width/2),
	      npc.getDirectionFacing.toVec2D.multiply(sprite.getLength))))
	  if (!rect.equals(beam.getBaseShape))
	    beam.setBaseShape(rect)
  }

  override def behaviorTree = {
    val length = new Slot(0.0)
    val lengthSpeed = new Slot(0.0)
    val targetLength = new Slot(0.0)
    val width = new Slot(0.0)
    val targetDirection = new Slot(Direction.S)

    ParallelForever(
        Succeeder(ReceivedMessage {
          case m: BeamMessage =>
            val config = m.config
            lengthSpeed := config.getDouble("lengthSpeed")
            targetLength := config.getDouble("length")
            width := config.getDouble("width")
            targetDirection := config.get(JSONUtil.cEnum(classOf[Direction]), "direction")
          }),
        UpdateLength(length, lengthSpeed, targetDirection, targetLength),
        UpdateActions(width),
        ClearMessages
    )
  }

}
