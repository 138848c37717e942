/*
 * Builds an NPC script whose body is a set of named sprite parts, and offers actions that set part
 * states, pin frames, install controllers, wait for animations and toggle gravity on the root.
 * initNPC loads parts from initialParts and calls initialize only when some were given.
 * runBehaviorTree runs the behavior tree, message clearing and part updates in parallel forever.
 * kill removes the parts before the base kill.
 */
package net.dorneto.inceptus.scripting

import net.dorneto.inceptus.scripting.behavior._
import net.dorneto.inceptus.view.Spriter

abstract class AdvancedNPCScript(initialParts :Option[String])
extends NPCScript with MultiSprite with NPCBehavior {

  def SetState(states :(String,String)*) :Action = () => {
    setPartStates(states:_*)
  }

  def SetStateDynamic(states :(String,RSlot[String])*) :Action = () => {
    // RSlot values are read when the action runs, not when it is built.
    setPartStates(states.map(pair => (pair._1, pair._2.get)):_*)
  }

  def ReloadState(partName :String) :Action = () => {
    val part = parts(partName)
    part.setStateForceReload(part.state)
  }

  def SetFixedFrame(partName :String, frame :Integer) :Action = () => {
    parts(partName).sprite.setFixedFrame(frame)
  }

  /** Keeps the given controller installed on the part, forever. */
  def ControlPart(partName :String, controller :SpritePart => Action) :Action = () => {
    val part = parts(partName)
    val c = controller(part)
    // The loop never exits, so this action never finishes. Setting the controller again after each
    // suspend puts c back if anything replaced it meanwhile.
    while (true) {
      part.controller = Some(c)
      Action.suspend()
    }
  }

  def WaitForAnimation(partName :String) :Action = () => {
    var done = false
    val l = new Spriter.IListener {
      override def animationFinished(s :Spriter) { done = true }
    }
    val part = parts(partName)
    // The first animationFinished event sets done. The listener is removed once the loop ends.
    part.sprite.events.addListener(l)
    while (!done) {
      Action.suspend()
    }
    part.sprite.events.removeListener(l)
  }

  override def Damaged :Action = () => {
    for (part <- parts.values)
      part.mob.setDamaged()
  }

  /** Enables gravity on the root object. */
  def EnableGravity :Action = () => {
    root.mob.setAffectedByGravity(true)
  }

  /** Resets gravity on the root object according to the initial config. */
  def ResetGravity :Action = () => {
    // Falls back to true when the config has no affectedByGravity entry.
    root.mob.setAffectedByGravity(
      initConfig.getBoolean("affectedByGravity", true))
  }

  override def initNPC() {
    loadParts(initialParts)
    if (initialParts.isDefined)
      initialize()
  }
  
  override def runBehaviorTree :Action = ParallelForever(behaviorTree,
    ClearMessages,
    () => updateParts()
  )
  
  override def kill() {
    // Parts whose mob is the npc itself are skipped here, and super.kill() runs last.
    for (part <- parts.values if part.mob != npc)
      part.kill()
    super.kill()
  }
}
