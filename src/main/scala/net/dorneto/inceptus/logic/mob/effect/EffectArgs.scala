/*
 * Bundles the world, scene, mob and active effect that an effect's tick and apply hooks receive.
 */
package net.dorneto.inceptus.logic.mob.effect

import net.dorneto.inceptus.IWorld
import net.dorneto.inceptus.model.Scene
import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.model.mob.effect.ActiveEffect

case class EffectArgs(world: IWorld, scene: Scene, mob: Mob,
  active: ActiveEffect)
