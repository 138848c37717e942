/*
 * Builds, for each player, the list of tunics, the list of potions and the description each effect
 * wears. It walks the fixed list all with a Random seeded from the player's tunic-potion seed and
 * hands out descriptions from a shrinking pool. Nothing is cached, so every accessor calls filled
 * again, and results stay consistent only because the seed and the list order are the same on each
 * call. Helpers find a potion by effect or at random, filter out entries that don't spawn
 * naturally or need equipment the player lacks, and copy results into Java collections.
 */
package net.dorneto.inceptus.item

import java.util
import java.util.Random

import net.dorneto.gameutil.RandUtil.uniformChoice
import net.dorneto.inceptus.logic.mob.effect.EffectDefinition
import net.dorneto.inceptus.logic.mob.effect.InvertControlsEffect
import net.dorneto.inceptus.logic.mob.effect.NoEffect
import net.dorneto.inceptus.logic.mob.effect.PoisonEffect
import net.dorneto.inceptus.logic.mob.effect.WeakPoisonEffect
import net.dorneto.inceptus.logic.mob.effect.UrineEffect
import net.dorneto.inceptus.logic.mob.effect.HealingEffect
import net.dorneto.inceptus.logic.mob.effect.BloodEffect
import net.dorneto.inceptus.logic.mob.effect.ExplosionEffect
import net.dorneto.inceptus.logic.mob.effect.UndeadEffect
import net.dorneto.inceptus.logic.mob.effect.BlastProtectionEffect
import net.dorneto.inceptus.logic.mob.effect.FireResistanceEffect
import net.dorneto.inceptus.logic.mob.effect.FireEffect
import net.dorneto.inceptus.logic.mob.effect.FrugalEffect
import net.dorneto.inceptus.logic.mob.effect.CamouflageEffect
import net.dorneto.inceptus.logic.mob.effect.HoverEffect
import net.dorneto.inceptus.logic.mob.effect.GrowthEffect
import net.dorneto.inceptus.logic.mob.effect.StrengthEffect
import net.dorneto.inceptus.logic.mob.effect.DefenseEffect
import net.dorneto.inceptus.logic.mob.effect.SpeedEffect
import net.dorneto.inceptus.logic.mob.effect.HallucinationEffect
import net.dorneto.inceptus.logic.mob.effect.SlowEffect
import net.dorneto.inceptus.item.TunicPotionDescription.Texture
import net.dorneto.inceptus.item.TunicPotionDescription.Color
import scala.collection.JavaConversions._
import net.dorneto.inceptus.player.PlayerData

object TunicsAndPotions {

  /**
   * Order matters here: one description is drawn per entry in this order, so inserting, removing
   * or reordering an entry changes the descriptions of every later entry for existing seeds. Each
   * effect appears once, so descMapping ends up with one key per entry.
   */
  val all = List(
    // just water
    PotionOnly(NoEffect,
        fixedName = Some("Water"),
        fixedDescription = Some(new TunicPotionDescription(Texture.LINEN_RUNNY, Color.BLUE))),
    // only as a potion
    PotionOnly(UrineEffect, None, None),
    // only as a potion
    PotionOnly(BloodEffect,
        fixedName = None,
        fixedDescription = Some(new TunicPotionDescription(Texture.WOOL_VISCOUS, Color.RED))),
    Both(HealingEffect),
    Both(ExplosionEffect),
    Both(PoisonEffect),
    // only as a potion
    PotionOnly(WeakPoisonEffect, None, None),
    Both(UndeadEffect),
    Both(BlastProtectionEffect),
    Both(FireResistanceEffect),
    Both(FireEffect),
    Both(FrugalEffect),
    Both(CamouflageEffect),
    Both(HoverEffect),
    Both(GrowthEffect),
    Both(StrengthEffect),
    Both(DefenseEffect),
    Both(SpeedEffect),
    // only as a potion
    PotionOnly(InvertControlsEffect,
        Some("Beer"), None),
    Both(HallucinationEffect),
    // only as a potion
    PotionOnly(SlowEffect, None, None))

  val normalSnailSlimes = List(
    WeakPoisonEffect
  )
  /**
   * These are 18 effects, so randomRareSnailSlime picks each one with probability 1/18.
   */
  val rareSnailSlimes = List(
    HealingEffect,
    UrineEffect,
    ExplosionEffect,
    PoisonEffect,
    UndeadEffect,
    BlastProtectionEffect,
    FireResistanceEffect,
    FireEffect,
    FrugalEffect,
    CamouflageEffect,
    HoverEffect,
    GrowthEffect,
    StrengthEffect,
    DefenseEffect,
    SpeedEffect,
    InvertControlsEffect,
    HallucinationEffect,
    SlowEffect
  )
  val playerBlood = List(
    BloodEffect
  )

  /**
   * Returns the tuple (tunics, potions, effect-to-description map). Both lists are built by
   * prepending, so they come out in the reverse order of all.
   */
  private def filled(pd: PlayerData) = {

    val rand = new Random(pd.getTunicPotionSeed)
    // This is the pool of descriptions not yet assigned. A TreeSet keeps its order independent of
    // hashing, so the same seed picks the same entries.
    val unusedDescs = new util.TreeSet[TunicPotionDescription](
      TunicPotionDescription.all)
    var tunics: List[TunicPotion] = Nil
    var potions: List[TunicPotion] = Nil
    var descMapping = Map[EffectDefinition, TunicPotionDescription]()

    def newDesc() = {
      // Every entry draws one description, so the pool must still hold at least one at each draw.
      assert (unusedDescs.size > 0)
      uniformChoice(rand, unusedDescs)
    }

    def useDesc(desc: TunicPotionDescription) = {
      // Removing a used description stops two entries from sharing it. A drawn description that is
      // replaced by a fixed one is not removed here, so it can still be drawn later.
      unusedDescs.remove(desc)
      desc
    }

    all.foreach(tpDefn => {
      // Drawn even when a fixed description is used, so later entries see the same random
      // sequence. The map records the description actually used.
      val tpDefnDesc = newDesc()
      descMapping += tpDefn.effect -> (tpDefn match {
        case TunicOnly(_, _, Some(d)) => d
        case PotionOnly(_, _, Some(d)) => d
        case _ => tpDefnDesc
      })
      // No entry in all is TunicOnly, so tunics come only from Both entries.
      tpDefn match {
        case TunicOnly(effect, fixedName, fixedDesc) => {
          tunics ::= new  TunicPotion(effect,
              fixedName.getOrElse(effect.name),
              useDesc(fixedDesc.getOrElse(tpDefnDesc)))
        }
        case PotionOnly(effect, fixedName, fixedDesc) => {
          potions ::= new TunicPotion(effect,
              fixedName.getOrElse(effect.name),
              useDesc(fixedDesc.getOrElse(tpDefnDesc)))
        }
        // The same TunicPotion object goes into both lists, so the tunic and the potion for an
        // effect share one name and one description.
        case Both(effect) => {
          val tp = new TunicPotion(effect,
              effect.name,
              useDesc(tpDefnDesc))
          tunics ::= tp
          potions ::= tp
        }
      }
    })

    (tunics, potions, descMapping)
  }

  /**
   * Picks an effect uniformly and then resolves it through the seeded lists. The Random r affects
   * only which effect is chosen, not which descriptions are assigned.
   */
  private def findPotion(effects: List[EffectDefinition], pd: PlayerData, r: Random): TunicPotion = {
    val effect = uniformChoice(r, effects.toArray)
    findPotion(effect, pd)
  }
  /**
   * Searches only the potions list, so an effect that is not offered as a potion yields null.
   */
  def findPotion(effect: EffectDefinition, pd: PlayerData): TunicPotion =
    filled(pd)._2.find(_.getEffect == effect).orNull

  def randomNormalSnailSlime(pd: PlayerData, r: Random) =
    findPotion(normalSnailSlimes, pd, r)
  def randomRareSnailSlime(pd: PlayerData, r: Random) =
    findPotion(rareSnailSlimes, pd, r)
  def randomPlayerBlood(pd: PlayerData, r: Random) =
    findPotion(playerBlood, pd, r)
  def getWater(pd: PlayerData) =
    findPotion(NoEffect, pd)

  private def has(pd: PlayerData, eq: String) =
    // A null requisiteEquipment means the effect has no equipment requirement.
    eq == null || pd.getInventory.contains(eq)

  /**
   * The asPotion flag lets naturalSpawning answer separately for the potion form and the tunic
   * form of the same effect.
   */
  private def available(pd: PlayerData, ls: List[TunicPotion], asPotion: Boolean) =
    ls.filter(tp => tp.getEffect.naturalSpawning(asPotion) &&
      has(pd, tp.getEffect.requisiteEquipment))

  /**
   * Copies the elements into a new ArrayList, so callers can change the result without affecting
   * the Scala list.
   */
  private def javaify[T](ls: List[T]) = {
    val result = new util.ArrayList[T]()
    ls.foreach(result.add(_))
    result
  }
  
  def getAllTunics(pd: PlayerData) = javaify(filled(pd)._1)
  def getAllPotions(pd: PlayerData) = javaify(filled(pd)._2)
  
  def getAvailableTunics(pd: PlayerData) =
    javaify(available(pd, filled(pd)._1, asPotion = false))
  def getAvailablePotions(pd: PlayerData) =
    javaify(available(pd, filled(pd)._2, asPotion = true))

  /**
   * Like getAvailableTunics, but also drops tunics whose item form the player already holds.
   */
  def getUnownedTunics(pd: PlayerData) = {
    javaify(
      available(pd, filled(pd)._1, asPotion = false)
        .filter(t => !pd.getInventory.contains(t.asTunicItem))
    )
  }

  /**
   * These are the Scala-typed counterparts of the get* methods, and each one still rebuilds
   * everything through filled.
   */
  def allTunics(pd: PlayerData) = filled(pd)._1
  def allPotions(pd: PlayerData) = filled(pd)._2
  def availableTunics(pd: PlayerData) =
    available(pd, filled(pd)._1, asPotion = false)
  def availablePotions(pd: PlayerData) =
    available(pd, filled(pd)._2, asPotion = true)
  def descriptions(pd: PlayerData) = filled(pd)._3

  /**
   * Copies the map into a new HashMap for Java callers. An entry with a fixed description maps to
   * that description, not to the one drawn for it.
   */
  def getDescriptions(pd: PlayerData): util.Map[EffectDefinition, TunicPotionDescription] = {
    val result = new util.HashMap[EffectDefinition, TunicPotionDescription]()
    descriptions(pd).foreach(pair => result.put(pair._1, pair._2))
    result
  }

}
