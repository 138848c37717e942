package scripts.misc

import net.dorneto.inceptus.logic.mob.effect.{FireEffect, FireResistanceEffect}
import net.dorneto.inceptus.model.mob.effect.ActiveEffect
import net.dorneto.inceptus.scripting.NPCScript

/**
 * A fire that never goes out, standing on a glitch-zone block. The NPC has no
 * sprite of its own, only the fire drawn over a burning mob. Fire (not
 * time-limited) keeps it burning with a "fire" action that hurts whatever
 * walks into it; fire resistance stops it burning itself down. Being neutral,
 * nothing can hurt it.
 */
class Permafire extends NPCScript {

  override def initNPC() {
    npc.getSpriter.setBlank(true)
    npc.setKnockbackable(false)
    npc.getEffects.add(new ActiveEffect(FireEffect, false, null))
    npc.getEffects.add(new ActiveEffect(FireResistanceEffect, false, null))
  }

  override def behavior() {}

}
