/*
 * Base for serializable per-effect state, copied by passing itself to SerialClone.clone.
 */
package net.dorneto.inceptus.logic.mob.effect

import net.dorneto.gameutil.SerialClone

abstract class EffectData extends java.io.Serializable {
  def copy(): EffectData = SerialClone.clone(this)
}
