/*
 * Marks the attached NPC as interacted with, then finishes at once.
 */
package net.dorneto.inceptus.scripting

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.mob.NPCMob

class NPCInteract extends AdvancedScript[NPCMob] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    getAttachedTo.setInteracted(true)
    ()
  }

}
