/*
 * Passes its effect definition unchanged to the TunicPotionDefn constructor, adding no fields of
 * its own.
 */
package net.dorneto.inceptus.item

import net.dorneto.inceptus.logic.mob.effect._

case class Both(_effect: EffectDefinition) extends TunicPotionDefn(_effect)
