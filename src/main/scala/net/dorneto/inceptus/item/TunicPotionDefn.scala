/*
 * Defines the three ways an effect can be offered: Both as tunic and potion, PotionOnly, or
 * TunicOnly, where the last two may override the name and description shown.
 */
package net.dorneto.inceptus.item

import net.dorneto.inceptus.logic.mob.effect.EffectDefinition

sealed abstract class TunicPotionDefn(val effect: EffectDefinition)
case class Both(_effect: EffectDefinition) extends TunicPotionDefn(_effect)
case class PotionOnly(_effect: EffectDefinition, fixedName: Option[String], fixedDescription: Option[TunicPotionDescription])
  extends TunicPotionDefn(_effect)
case class TunicOnly(_effect: EffectDefinition, fixedName: Option[String], fixedDescription: Option[TunicPotionDescription])
  extends TunicPotionDefn(_effect)
