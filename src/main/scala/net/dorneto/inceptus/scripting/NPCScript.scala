/*
 * Runs an NPC as a continuation-based script. Subclasses register handlers through when, initially
 * and passively, and start calls initNPC once per mob, then behavior, then setupEvents, before the
 * base script starts. run wraps event handling and the Passive handler in a repeating Action,
 * which defaultTick resumes, and then dispatches Initial. The script is finished once the npc is
 * gone or that Action is dead.
 */
package net.dorneto.inceptus.scripting

import util.continuations._
import net.dorneto.inceptus.model.mob.{NPCMob, Mob}
import net.dorneto.inceptus.persist.Persist
import net.dorneto.inceptus.scripting.behavior._
import net.dorneto.gameutil.{Vec2D, Direction}
import net.dorneto.inceptus.scripting.NPCEvent._

abstract class NPCScript extends AdvancedScript[NPCMob] {

  private var state: NPCEvent = Initial()
  private var handlers: List[Handler] = Nil
  private var passive: Action = null
  
  private type Handler = PartialFunction[NPCEvent,Unit@cpsParam[Unit,Unit]]
  
  def when(handler: PartialFunction[NPCEvent,Unit@cpsParam[Unit,Unit]]) =
    // Handlers are prepended, so a handler registered later wins over an earlier one for the same
    // event at dispatch.
    handlers = handler :: handlers
  def initially(handler: =>Unit@cpsParam[Unit,Unit]) =
  	when { case Initial() => handler }
  def passively(handler: =>Unit@cpsParam[Unit,Unit]) =
    when { case Passive() => handler }

  // Only the first handler that accepts the event is run
  private def dispatchEvent(e: NPCEvent): Unit@cpsParam[Unit,Unit] = {
    def dispatchIter(hs: List[Handler]): Unit@cpsParam[Unit,Unit] = hs match {
      case Nil =>
      case h :: rest =>
        if (h isDefinedAt e) h(e)
        else dispatchIter(rest)
    }
    dispatchIter(handlers)
  }
  
  private def setupEvents() {
    var interact = false
    handlers foreach { h =>
      if (h isDefinedAt Interact()) interact = true
    }
    if (interact) {
      if (npc.getOnInteract == null)
        npc.setOnInteract(new ScriptHook(npc, classOf[NPCInteract]))
      else if (! npc.getOnInteract.isScript(classOf[NPCInteract]))
        throw new RuntimeException("NPC with Interact event defined but "+
            "a different script is attached to the Mob's onInteract!")
    }
  }

  def initNPC()
  def behavior()

  override def isFinished() =
    // passive stays null until run assigns it, so until then the script is finished only if npc is
    // null.
    npc == null || (passive != null && passive.isDead)

  override def start() {
    // initNPC runs only for a mob not yet initialized. It may leave npc null, so the flag is set
    // only if a mob remains.
    if (! npc.isInitialized) {
      initNPC()
      if (npc != null) npc.setInitialized(true)
    }
    if (npc != null) {
      // TODO: this isn't the best place for this...
      npc.setState(Mob.STATE_NORMAL)

      // behavior must run before setupEvents, because setupEvents inspects the handlers that
      // behavior registers.
      behavior()
      setupEvents()
      super.start()
    }
  }

  override private[scripting] def defaultTick() = {
    // Each tick advances the passive Action by one resume, and nothing runs once it is dead.
    if (passive != null && ! passive.isDead) passive.resume
  }

  private var handledDeath = false
  private def handleEvents(): Boolean@cpsParam[Unit,Unit] =
    // Events are checked in the order death, interact, message, and at most one is handled per
    // call; true means one was dispatched.
    if (npc.getState == Mob.STATE_DYING && ! handledDeath) {
      handledDeath = true
      dispatchEvent(Death())
      true
    }
    else if (npc.isInteracted) {
      npc.setInteracted(false)
      dispatchEvent(Interact())
      true
    }
    else if (npc.getMessages.size > 0) {
      val msg = npc.getMessages.remove(0)
      dispatchEvent(Message(msg))
      true
    }
    else false

  override def run(): Unit@cpsParam[Unit,Unit] = {
    // Handle pending events first; otherwise run the passive handler until death
    passive = new Repeater(
      new Dynamic(
        handleEvents _,
        new Sequence(
          new Inverter(() => handledDeath),
          () => dispatchEvent(Passive())
        )
      )
    )

    // passive is assigned before the Initial handler runs, so isFinished and defaultTick already
    // see it.
    dispatchEvent(Initial())
  }

  def npc = getAttachedTo
  def sprite = npc.getSpriter
  
  def walkToWithin(pos: =>Vec2D, dist: Double): Unit@cpsParam[Unit,Unit] =
    walkToWithin(npc, pos, dist)
  def leapToWithin(pos: =>Vec2D, dist: Double): Unit@cpsParam[Unit,Unit] =
    leapToWithin(npc, pos, dist)
  def walkTo(pos: =>Vec2D): Unit@cpsParam[Unit,Unit] =
    walkTo(npc, pos)
  def leapTo(pos: =>Vec2D): Unit@cpsParam[Unit,Unit] =
    leapTo(npc, pos)

  /**
   * Paths to the nearest exit within distance 1, moves the rest of the way along the nearest
   * cardinal direction, then removes the npc from the current scene, or from the scene for pk if
   * it is given.
   */
  def walkOff(pk: Persist.Kind = null): Unit@cpsParam[Unit,Unit] = {
    val pos = getLogic(npc).getNearestExit(npc.getPosition)
    pathingLoop(npc, NPCMob.STATE_PATHING, pos, 1)
    val disp = pos subtract npc.getPosition
    moveNPC(disp.nearestCardinalDirection, disp.magnitude)
    if (pk == null)
      getScene.removeMob(npc.id)
    else
      getScene(pk).removeMob(npc.id)
  }

  def leapOff(): Unit@cpsParam[Unit,Unit] = {
    val pos = getLogic(npc).getNearestExit(npc.getPosition)
    pathingLoop(npc, NPCMob.STATE_PATHING_LEAP, pos, 1)
    val disp = pos subtract npc.getPosition
    moveNPC(disp.nearestCardinalDirection, disp.magnitude)
    getScene.removeMob(npc.id)
  }

  override def nextFrame(): Unit@cpsParam[Unit,Unit] = {
    // While the world is frozen, the npc's logic is ticked here directly on each frame.
    if (isWorldFrozen && npc != null)
      npc.getLogic.tick(npc, getScene, getWorld)
    super.nextFrame()
  }

  def turn(rot: Rotation, amount: Int = 1): Unit@cpsParam[Unit,Unit] = {
    // Each step rotates the facing once: amount 3 with Clockwise applies nextClockwise three
    // times, and amount 0 or less leaves the facing unchanged.
    for (i <- 0 until amount) rot match {
      case Clockwise() =>
        npc.setDirectionFacing(npc.getDirectionFacing.nextClockwise)
      case Anticlockwise() =>
        npc.setDirectionFacing(npc.getDirectionFacing.nextAnticlockwise)
    }
  }

  def turnToFace(pos: Vec2D) {
    turnMobToFace(npc, pos)
  }

  def moveNPC(dir: Direction, dist: Double): Unit@cpsParam[Unit,Unit] =
    moveMob(npc, dir, dist)

  def stepNPC(dir: Direction): Boolean = stepMob(npc, dir)

  def jump() {
    jump(npc)
  }
  def jumpAndWait(): Unit@cpsParam[Unit,Unit] = jumpAndWait(npc)

  def burst() = super.burst(npc)

  def dropBloodstain() {
    dropBloodstain(npc.getPosition)
  }
  
  def npcDialogueConfig: Option[String] = None
  def npcDialogue(): Dialogue =
    // Uses the named config when a subclass overrides npcDialogueConfig, and the default dialogue
    // otherwise.
    if (npcDialogueConfig.isDefined) dialogue(npcDialogueConfig.get) else dialogue()
}
