/*
 * Extends the behavior-tree vocabulary for scripts driving one NPC mob: steps, message matching,
 * player direction and collision tests, jumping, state changes, animation waits and death. The
 * step actions and WaitForAnimation yield with Action.suspend so the tree resumes on a later tick.
 * Kill runs the death sequence in kill() and then throws KilledBehaviorException, which
 * Behavior.run catches to end the repeating tree.
 */
package net.dorneto.inceptus.scripting.behavior

import scala.collection.JavaConversions.asScalaBuffer

import net.dorneto.gameutil.CollidableUtil
import net.dorneto.gameutil.Direction
import net.dorneto.gameutil.Vec2D
import net.dorneto.gameutil.algorithms.Collision2D
import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.model.mob.PickupMob
import net.dorneto.inceptus.model.mob.PlayerMob
import net.dorneto.inceptus.persist.Persist
import net.dorneto.inceptus.scripting.NPCScript
import net.dorneto.inceptus.view.Spriter

trait NPCBehavior extends Behavior {
  this: NPCScript =>
  
  /**
   * Moves once, then yields a tick before reporting the step's result, so a repeated Step advances
   * one step per tick.
   */
  def Step(d: RSlot[Vec2D]): Action = () => {
    val result = stepMob(npc, d)
    Action.suspend()
    result
  }
  def StepBy(v: RSlot[Vec2D]): Action = () => {
    val result = stepMobBy(npc, v)
    Action.suspend()
    result
  }
  def StepDir(d: RSlot[Direction]): Action = () => {
    val result = stepMob(npc, d)
    Action.suspend()
    result
  }
  
  def ReceivedMessage(matcher: PartialFunction[Any, Unit]): Action = () => {
    import scala.collection.JavaConversions._
    // lift applies the matcher, so its body runs for the first matching message. Only that message
    // is removed; later matches stay queued for later runs.
    npc.getMessages().find({ matcher.lift(_).isDefined }) match {
      case Some(message) =>
        npc.getMessages().remove(message)
        true
      case _ => false
    }
  }
  def ClearMessages: Action = () => npc.getMessages().clear()
  
  def GetPlayerDirection(dir: WSlot[Vec2D]): Action =
    () => dir := getPlayerMob().getPosition.subtract(npc.getPosition).unit
  
  /**
   * The slot is created once per call and shared by every run of the returned sequence.
   */
  def GetPlayerDirectionX(dir: WSlot[Direction]) = {
    val dirToPlayer = new Slot(new Vec2D(0,0))
    Sequence(GetPlayerDirection(dirToPlayer),
             () => {
               // If the player is directly above or below (x of 0), this defaults to east.
               // Otherwise y is dropped, so (-0.6, 0.8) becomes (-0.6, 0) and the result lies on
               // the horizontal axis.
               if (dirToPlayer.x == 0) {
                 dir := Direction.E
               } else {
                 dir := new Vec2D(dirToPlayer.x, 0).nearestCardinalDirection
               }
             })
  }
  
  def CollidingWithPlayer: Action = () => {
    // A local method so that return can stop the scan at the first player whose translated bounds
    // collide.
    def check(): Boolean = {
      val bounds = CollidableUtil.translate(npc.getBounds(), npc.getPosition())
      getScene().getMobs() foreach { mob =>
        if (mob.isInstanceOf[PlayerMob]) {
          val mobBounds = CollidableUtil.translate(mob.getBounds(), mob.getPosition())
          if (Collision2D.collide(bounds, mobBounds) != null) {
            return true
          }
        }
      }
      false
    }
    check()
  }
  
  def Jump: Action = () => jump()
  def JumpAndWait: Action = () => jumpAndWait()
  def Grounded: Action = () => npc.isGrounded()
  
  def Damaged: Action = () => npc.setDamaged()
  def Dying: Action = () => npc.setState(Mob.STATE_DYING)
  def SetMusic(music: RSlot[String]): Action = () => npc.setMusic(music.get)
  
  /**
   * The explosion is spawned first, then Kill throws, so nothing after Explode in the tree runs.
   */
  override def Explode: Action = Sequence(super.Explode, Kill)
  
  def Kill: Action = () => {
    kill()
    throw new KilledBehaviorException(); ()
  }
  
  // Suspends until the sprite reports that its animation has finished
  def WaitForAnimation: Action = () => {
    var done = false
    // The listener is registered before the first suspend, so a finish during the first waited
    // tick is still seen. The loop yields every tick until then.
    val listener = new Spriter.IListener {
      override def animationFinished(s: Spriter) { done = true }
    }
    sprite.events().addListener(listener)
    while (!done) {
      Action.suspend()
    }
    sprite.events().removeListener(listener)
  }
  
  def kill() {
    // The death script starts before the drop is created and the NPC is removed.
    if (npc.getOnDeath() != null)
      npc.getOnDeath().startScript(getWorld(), getScene(), getActivator())
    if (npc.getCustomDrop() != null) {
      val drop = npc.getCustomDrop()
      val pickup = new PickupMob(getScene().makeMobId(), drop)
      pickup.setPosition(npc.getPosition())
      pickup.setZ(npc.getZ()+0.25)
      pickup.setIgnoreEvilMobs(true)
      // Important drops go to the quest-persisted scene, others to the scene-persisted one. The
      // pickup sits at the NPC's position, 0.25 higher in z.
      getScene(if (drop.isImportant) Persist.Kind.QUEST else Persist.Kind.SCENE).addMob(pickup)
    }
    getScene(killPersist).removeMob(npc.id)
    if (npc != null)
      getScene().removeMob(npc.id)
  }
  
  /**
   * Subclasses can override this to choose which persisted scene the NPC is removed from.
   */
  protected def killPersist = Persist.Kind.SCENE
  
  def initNPC() {}
  
  def behavior() {}
}
