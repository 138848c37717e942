/*
 * Base for an effect kind; subclasses supply id, name, description and duration, while overridable
 * defaults need no equipment, allow spawning, skip projectiles, keep the sprite and make tick and
 * apply no-ops.
 */
package net.dorneto.inceptus.logic.mob.effect

import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.util.IIded
import net.dorneto.inceptus.view.ISprite
import net.dorneto.inceptus.view.ISpriteFactory

abstract class EffectDefinition extends IIded[String] {
  val id: String

  def name: String
  def description: String
  def duration: Int

  def requisiteEquipment: String = null
  def naturalSpawning(asPotion: Boolean) = true
  def copyToProjectiles = false
  def modifySprite(mob: Mob, sprite: ISprite, factory: ISpriteFactory) = sprite

  def tick(a: EffectArgs) {}
  def apply(a: EffectArgs) {}
}
