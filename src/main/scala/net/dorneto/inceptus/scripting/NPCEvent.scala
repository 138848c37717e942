/*
 * Events a scripted NPC reacts to, passed to the handlers that NPCScript registers.
 */
package net.dorneto.inceptus.scripting

object NPCEvent {
  case class Death() extends NPCEvent
  case class Initial() extends NPCEvent
  case class Passive() extends NPCEvent
  case class Interact() extends NPCEvent
  case class Message(msg: Any) extends NPCEvent
}

abstract class NPCEvent
