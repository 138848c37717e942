/*
 * Adds each listed effect to a mob as a new ActiveEffect, plus one NoEffect that carries the
 * combo's colour.
 */
package net.dorneto.inceptus.logic.mob.effect

import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.model.mob.effect.ActiveEffect
import net.dorneto.inceptus.view.Pindxed

case class Combo(color: Pindxed, powerups: EffectDefinition*) {
  def applyTo(mob: Mob) {
    powerups.foreach(ef => mob.getEffects.add(new ActiveEffect(ef, false, null)))
    // NoEffect carries the combo's color onto the mob
    mob.getEffects.add(new ActiveEffect(NoEffect, false, color))
    // Raises hearts to at least 1.0, so a mob at 0.5 ends at 1.0.
    mob.setHearts(math.max(mob.getHearts, 1.0))
  }
}
