/*
 * Defines the status effects a mob can carry and the registry that holds them. Effects.initialize
 * puts each effect object into that registry. BaseEffectDef gives every effect shared helpers:
 * per-instance data created on first use, a death check, mob logic cached on the mob, and
 * heal/hurt calls that flip sign under Undead. PeriodicEffectDef counts ticks down in an
 * EffectCounter and calls takeEffect once per period. Explosion and Fire remove their time-limited
 * instances on the next tick unless a matching protection effect is present.
 */
package net.dorneto.inceptus.logic.mob.effect

import net.dorneto.gameutil.Vec2D
import net.dorneto.inceptus.model.mob._
import net.dorneto.inceptus.view.ISprite
import net.dorneto.inceptus.view.ISpriteFactory
import net.dorneto.inceptus.view.SpriteTweaks

import net.dorneto.gameutil.CollidableUtil
import net.dorneto.inceptus.logic.mob.MobLogic
import net.dorneto.inceptus.logic.mob.MobLogicFactory
import net.dorneto.inceptus.scripting.ScriptHook
import net.dorneto.inceptus.util.IIded
import net.dorneto.inceptus.util.Registry

protected abstract class AbstractEffects extends Registry[String,EffectDefinition] {
  def instance = this

  override def get(k: String) = super.get(k)
}

object Effects extends AbstractEffects {
  /**
   * Registers each effect object declared in this file in a single varargs call.
   */
  def initialize() {
    this.register(Array[EffectDefinition](NoEffect,
                               HealingEffect,
                               UrineEffect,
                               BloodEffect,
                               ExplosionEffect,
                               PoisonEffect,
                               WeakPoisonEffect,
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
                               ): _*)
  }
}

/**
 * Ticks left until a periodic effect fires next.
 */
protected class EffectCounter(var i: Int = 0) extends EffectData

protected abstract class BaseEffectDef(val id: String) extends EffectDefinition {
  def name = id
  def description: String = null
  def instance = this
  override def toString = id

  /**
   * Creates the instance's data through initData on first access; the cast is unchecked, so any
   * subclass calling data must override initData to return the type it asks for.
   */
  protected def data[T <: EffectData](a: EffectArgs): T = {
    if (!a.active.hasData)
      a.active.setData(initData(a))
    return a.active.data.asInstanceOf[T]
  }

  protected def initData(a: EffectArgs): EffectData = null

  /**
   * The dying state counts as dead for any mob; pets and players use their own DEAD state, and
   * other mobs are dead at zero hearts.
   */
  protected def isDead(mob: Mob) = (mob.getState == Mob.STATE_DYING ||
    (mob match {
      case p: PetMob     => p.getState == PetMob.STATE_DEAD
      case p: PlayerMob  => p.getState == PlayerMob.STATE_DEAD
      case _             => mob.getHearts == 0
    }))

  // Lazily creates and caches the mob's logic
  protected def mobLogic(a: EffectArgs): MobLogic = (a.mob.logicCache match {
    // No cached logic yet, so build it once and store it on the mob for later calls.
    case null =>
      val logic = a.mob.getLogic(new MobLogicFactory, null)
      a.mob.logicCache = logic
      logic
    case ml: MobLogic =>
      ml
  }).asInstanceOf[MobLogic]

  /**
   * A negative amount damages and a positive one heals; Undead flips the sign, so healing 0.5
   * becomes 0.5 damage. Damage applies only if the logic allows it, with a zero knockback vector.
   * Healing happens only below max hearts, and a dead player is first set back to the normal
   * state. An amount of zero takes the healing branch.
   */
  private def healthDelta(a: EffectArgs, amount0: Double, damageType: String) {
    val amount = if (a.mob.getEffects.has(UndeadEffect)) -amount0 else amount0
    if (amount < 0) {
      val logic = mobLogic(a)
      if (logic.canTakeDamageIgnoringFlashing(a.mob, a.scene, a.world))
        logic.takeDamage(a.mob, -amount, damageType,
          new Vec2D(0.0,0.0), a.scene, a.world, null)
    }
    else if (a.mob.getHearts < a.mob.getMaxHearts) {
      a.mob match {
        case p: PlayerMob if p.isDead =>
          p.setState(Mob.STATE_NORMAL)
        case _ =>
      }
      a.mob.heal(amount)
      a.world.playSound("pickup_heart", a.scene.id)
    }
  }
  protected def heal(a: EffectArgs, amount: Double) =
    healthDelta(a, amount, "healing")
  protected def hurt(a: EffectArgs, amount: Double, damageType: String) =
    healthDelta(a, -amount, damageType)

  /**
   * Only time-limited instances are removed; permanent ones stay on the mob.
   */
  protected def removeTransientEffect(a: EffectArgs) {
    if (a.active.isTimeLimited)
      a.mob.getEffects.remove(a.active)
  }
}

protected abstract class PeriodicEffectDef(id: String) extends BaseEffectDef(id) {
  def longPeriod: Int
  def shortPeriod: Int
  /**
   * Time-limited instances fire every shortPeriod ticks, permanent ones every longPeriod.
   */
  private def period(a: EffectArgs) =
    if (a.active.isTimeLimited) shortPeriod
    else longPeriod

  override protected def initData(a: EffectArgs) =
    new EffectCounter(period(a))

  /**
   * The counter starts at the period and drops by one each tick, firing at zero and then
   * resetting. With Healing, a timed instance heals 0.5 every tick and a permanent one every 1000
   * ticks. Players keep ticking while dead, so healing can revive them.
   */
  override def tick(a: EffectArgs) {
    super.tick(a)
    if (!isDead(a.mob) || a.mob.isInstanceOf[PlayerMob]) {
      val counter = data[EffectCounter](a)
      counter.i -= 1
      if (counter.i <= 0) {
        counter.i = period(a)
        takeEffect(a)
      }
    }
  }

  def takeEffect(a: EffectArgs)
}

object NoEffect extends BaseEffectDef("NoEffect") {
  override val name = "No Effect"
  val duration = 0

  /**
   * Applying this effect puts out a burning mob.
   */
  override def apply(a: EffectArgs) {
    if (a.mob.isOnFire)
      a.mob.setOnFire(false)
  }
}

object HealingEffect extends PeriodicEffectDef("Healing") {
  val duration = 20
  override def longPeriod = 1000
  override def shortPeriod = 1
  override def takeEffect(a: EffectArgs) {
    heal(a, 0.5)
  }
}

object UrineEffect extends BaseEffectDef("Urine") {
  val duration = 1
  override def apply(a: EffectArgs) {
    heal(a, 0.5)
  }
}

object BloodEffect extends BaseEffectDef("Blood") {
  val duration = 1
  override def apply(a: EffectArgs) {
    // Evil mobs regain half a heart, all others a full one.
    if (a.mob.getAlignment == Mob.Alignment.EVIL)
      heal(a, 0.5)
    else
      heal(a, 1)
  }
}

object ExplosionEffect extends PeriodicEffectDef("Explosion") {
  val duration = 900
  def longPeriod = 90
  def shortPeriod = 90

  override def requisiteEquipment = "BOMBS"

  /**
   * Applying the effect spawns one explosion at once.
   */
  override def apply(a: EffectArgs) {
    takeEffect(a)
  }

  override def takeEffect(a: EffectArgs) {
    val expl = new ExplosionMob(a.scene.makeMobId())
    // The explosion spawns offset by -0.0625 on the y axis from the mob's position.
    expl.setPosition(a.mob.getPosition.add(0,-0.0625))
    a.scene.addMob(expl)
  }

  override def tick(a: EffectArgs) {
    // A timed instance without BlastProtection is removed on its first tick. Otherwise it explodes
    // every 90 ticks.
    if (a.active.isTimeLimited && !a.mob.getEffects.has(BlastProtectionEffect))
      removeTransientEffect(a)
    else
      super.tick(a)
  }
}

class BasePoisonEffect(id: String, val duration: Int) extends PeriodicEffectDef(id) {
  override def longPeriod = 120
  override def shortPeriod = 120
  override def takeEffect(a: EffectArgs) {
    // While the mob flashes red, a timed poison ends instead of hurting; a permanent one just
    // skips that firing. Otherwise it deals 0.5 poison damage every 120 ticks.
    if (a.mob.isFlashingRed)
      removeTransientEffect(a)
    else
      hurt(a, 0.5, "poison")
  }
}

object PoisonEffect     extends BasePoisonEffect("Poison", 900)
object WeakPoisonEffect extends BasePoisonEffect("WeakPoison", 240) {
  override def name = "Weak Poison"
}

object UndeadEffect extends BaseEffectDef("Undead") {
  override def description = "It swaps the effect of healing and poison!"
  val duration = 900
}

object BlastProtectionEffect extends BaseEffectDef("BlastProtection") {
  override def name = "Blast Protection"
  val duration = 900
}

object FireResistanceEffect extends BaseEffectDef("FireResistance") {
  override def name = "Fire Resistance"
  val duration = 900
}

object FireEffect extends BaseEffectDef("Fire") {
  val duration = 900

  override def requisiteEquipment = "LIGHTER"

  /**
   * Sets the mob on fire and adds a "fire" action whose shape is the base shape scaled by 1.5. The
   * has check means the action is added only once; tmp exists only to read the base shape.
   */
  def takeEffect(a: EffectArgs) {
    if (!a.mob.isOnFire)
      a.mob.setOnFire(true)
    if (!a.mob.getActions.has("fire")) {
      val tmp = new Action("fire")
      val shape = CollidableUtil.scale(tmp.getBaseShape(),1.5)
      a.mob.getActions.add(new Action("fire", shape))
    }
  }

  override def apply(a: EffectArgs) = takeEffect(a)

  override def tick(a: EffectArgs) {
    // A timed instance without FireResistance is removed; otherwise the mob is kept burning on
    // every tick.
    if (a.active.isTimeLimited && !a.mob.getEffects.has(FireResistanceEffect))
      removeTransientEffect(a)
    else
      takeEffect(a)
  }
}

object FrugalEffect extends BaseEffectDef("Frugal") {
  override def description = "It gives you a chance of finding extra money!"
  val duration = 900
}

object CamouflageEffect extends BaseEffectDef("Camouflage") {
  val duration = 900
  override def modifySprite(mob: Mob, sprite: ISprite, factory: ISpriteFactory) = {
    // Adds a transparency tweak to the sprite each time the sprite is modified.
    sprite.addTweak(SpriteTweaks.transparent())
    sprite
  }
}

object HoverEffect extends BaseEffectDef("Hover") {
  val duration = 900

  override def requisiteEquipment = "SPRING"

  /**
   * Hover never spawns naturally, whether as a potion or not.
   */
  override def naturalSpawning(asPotion: Boolean) = false
}

object GrowthEffect extends BaseEffectDef("Growth") {
  val duration = 900

  override def copyToProjectiles = true

  override def modifySprite(mob: Mob, sprite: ISprite, factory: ISpriteFactory) = {
    sprite.addTweak(SpriteTweaks.scale(2))
    sprite
  }
}

object StrengthEffect extends BaseEffectDef("Strength") {
  val duration = 900
}

object DefenseEffect extends BaseEffectDef("Defense") {
  val duration = 900
}

object SpeedEffect extends BaseEffectDef("Speed") {
  val duration = 900
}

object InvertControlsEffect extends BaseEffectDef("InvertControls") {
  override def name = "Invert Controls"
  val duration = 900
}

class StringData(var s: String) extends EffectData
object HallucinationEffect extends BaseEffectDef("Hallucination") {
  val duration = 1

  /**
   * Spawns naturally only as a potion.
   */
  override def naturalSpawning(asPotion: Boolean) = asPotion

  override def initData(a: EffectArgs) = new StringData(null)
  /**
   * Fires once per scene change, because StringData remembers the last scene id. It starts as
   * null, so the first tick fires too. Players start the arena script; other mobs take 1 poison
   * damage, which Undead turns into healing.
   */
  override def tick(a: EffectArgs) {
    if (data[StringData](a).s != a.scene.id) {
      data[StringData](a).s = a.scene.id
      if (a.mob.isInstanceOf[PlayerMob]) {
        // XXX this is really minigame-specific...
        val hook = new ScriptHook(a.mob, "scripts.minigame.BattleArenaScript", a.active)
        hook.startScript(a.world, a.scene, a.mob.asInstanceOf[PlayerMob])
      }
      else
        hurt(a, 1, "poison")
    }
  }
}

object SlowEffect extends BaseEffectDef("Slow") {
  val duration = 900

  override def copyToProjectiles = true
}
