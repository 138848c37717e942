/*
 * Holds the fixed buff combos for mobs and picks one at random or by level; combos lists all
 * eight, basic first and apocalypse last.
 */
package net.dorneto.inceptus.logic.mob.effect

import java.util.Random

import net.dorneto.gameutil.RandUtil._
import net.dorneto.inceptus.view.Pindxed

object BuffCombos {
  val basicDefenseCombo =
    Combo(new Pindxed(21,325), DefenseEffect)
  val apocalypseCombo = Combo(new Pindxed(5,85),
    GrowthEffect, SpeedEffect, StrengthEffect, UndeadEffect,
    PoisonEffect, FireEffect, FireResistanceEffect,
    ExplosionEffect, BlastProtectionEffect)

  val mediumCombos = List(
    Combo(null, GrowthEffect, SpeedEffect, DefenseEffect),
    Combo(new Pindxed(1297,1331), HoverEffect, HealingEffect, DefenseEffect),
    Combo(new Pindxed(1024,1297), StrengthEffect, DefenseEffect),
    Combo(new Pindxed(528,1056), ExplosionEffect, BlastProtectionEffect,
      DefenseEffect),
    Combo(new Pindxed(305,851), UndeadEffect, PoisonEffect, DefenseEffect),
    Combo(null, FireEffect, FireResistanceEffect, DefenseEffect))

  /**
   * ++ binds tighter than ::, giving basic, then the six mediums, then apocalypse.
   */
  val combos = basicDefenseCombo :: mediumCombos ++ List(apocalypseCombo)

  def randomCombo(r: Random) = uniformChoice(r, combos.toArray)
  /**
   * Only levels 0 and 7 are fixed; any other level, negatives included, gets a random medium
   * combo.
   */
  def minibossBuff(r: Random, level: Int) = level match {
    case 0 => basicDefenseCombo
    case 7 => apocalypseCombo
    case  _=> uniformChoice(r, mediumCombos.toArray)
  }
  /**
   * Ranges are used here, so level 1 gets basic defense, unlike in minibossBuff, and every level
   * from 7 up gets apocalypse.
   */
  def caveMonsterBuff(r: Random, level: Int) = level match {
    case n if n < 2 => basicDefenseCombo
    case n if n >= 7 => apocalypseCombo
    case _ => uniformChoice(r, mediumCombos.toArray)
  }
}
