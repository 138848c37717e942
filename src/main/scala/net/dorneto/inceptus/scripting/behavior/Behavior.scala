/*
 * Mixes behavior-tree support into an advanced script: a subclass supplies behaviorTree, and run
 * suspends once and then drives that tree inside a Repeater until a KilledBehaviorException
 * unwinds it. The other members wrap script operations as Action values so they can be composed
 * into the tree, including sleeping, sound, spawning mobs, scene-bounds tests, screen shake and
 * earthquakes. Mobs are built from String => Mob factories that receive a fresh id from the scene.
 * spawn then positions each mob, adds it to the scene and starts its scene-load script.
 */
package net.dorneto.inceptus.scripting.behavior

import scala.util.continuations._

import net.dorneto.gameutil.Direction
import net.dorneto.gameutil.Vec2D
import net.dorneto.inceptus.model.mob.BatMob
import net.dorneto.inceptus.model.mob.ExplosionMob
import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.model.mob.NPCMob
import net.dorneto.inceptus.model.mob.ParticleEffectMob
import net.dorneto.inceptus.model.mob.SlimeMob
import net.dorneto.inceptus.model.screeneffect.EffectWithDuration
import net.dorneto.inceptus.model.screeneffect.ShakeScreenEffect
import net.dorneto.inceptus.scripting.AdvancedScript
import net.dorneto.inceptus.scripting.NPCScript
import net.dorneto.inceptus.scripting.ScriptHook

/**
 * Thrown from inside a running tree to unwind it; run catches it, so the Repeater stops instead of
 * starting the tree again.
 */
class KilledBehaviorException extends Exception

trait Behavior {
  this: AdvancedScript[_] =>
  
  def behaviorTree: Action
  
  def runBehaviorTree = behaviorTree
  
  // Evaluates the given continuation-passing block in place
  private def protectTry[T](code: => Unit @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] =
    code
  
  // Runs the behavior tree repeatedly until the behavior is killed
  override def run(): Unit @cpsParam[Unit, Unit] = {
    Action.suspend()
    protectTry {
      try {
        Action.runToFinish(Repeater(runBehaviorTree)); ()
      } catch {
        case kbe: KilledBehaviorException => Action.pass
      }
    }
  }
  
  /**
   * The slot is read each time the action runs rather than when the tree is built, so a changed
   * slot value affects later sleeps.
   */
  def Sleep(millis: RSlot[Int]): Action = () => sleep(millis.get)
  def SleepTicks(ticks: RSlot[Int]): Action = () => sleepTicks(ticks.get)
  
  /**
   * Runs a sleep of the given length alongside the Failer-wrapped action under
   * ParallelUntilSuccess.
   */
  def RepeatMillis(millis: RSlot[Int], a: Action): Action = 
    ParallelUntilSuccess(Sleep(millis), Failer(a))
  
  def PlaySound(sound: RSlot[String]): Action = () => playSound(sound)
  
  /**
   * With no position given, the mob appears at the position this script is attached to.
   */
  def spawn(factory: String => Mob, position: Option[Vec2D] = None) = {
    val mob = RSlot(factory).get(getScene().makeMobId())
    mob.setPosition(position map { RSlot(_).get } getOrElse getAttachedToPosition())
    getScene().addMob(mob)
    // The scene-load script is started only after the mob has been added, so the script finds it
    // in the scene. A null hook is skipped.
    val onSceneLoad = mob.getOnSceneLoad()
    if (onSceneLoad != null) {
      onSceneLoad.startScript(getWorld(), getScene(), getActivator())
    }
    mob
  }
  
  def Spawn(factory: RSlot[String => Mob], position: Option[RSlot[Vec2D]] = None): Action = () => {
    spawn(factory, position map { _.get })
    cpsPass
  }
  
  /**
   * Tolerance widens the scene on every side: with width 320 and tolerance 16, x = 330 is still
   * inside, and x = 337 or x = -17 is outside.
   */
  def isOutsideScene(tolerance: Double): Boolean = {
    val pos = getAttachedToPosition()
    (pos.x < -tolerance || pos.y < -tolerance ||
     pos.x > getScene().getWidth()+tolerance ||
     pos.y > getScene().getHeight()+tolerance)
  }
  def IsOutsideScene(tolerance: RSlot[Double]): Action =
    () => isOutsideScene(tolerance)
  
  /**
   * Curried: supplying script and args first yields a String => Mob factory for spawn.
   */
  def npcFactory[T <: NPCScript](script: Class[T], args: AnyRef*)(id: String) = {
    val mob = new NPCMob(id)
    mob.setScript(new ScriptHook(mob, script, args:_*))
    mob
  }
  
  def batFactory: String => Mob = { s: String => new BatMob(s) }
  def slimeFactory: String => Mob = { s: String => new SlimeMob(s) }
  def explosionFactory: String => Mob = { s: String => new ExplosionMob(s) }
  
  def deathCloudFactory: String => Mob = { id: String => {
    val m = new ParticleEffectMob(id, ParticleEffectMob.EFFECT_DEATH)
    m.setRenderOrder(1)
    m
  } }
  
  def Explode = Spawn(explosionFactory)
  
  def shakeScreen(d: Direction = Direction.E, duration: Long = 100) {
    // A new shake is installed only when no screen effect is active, so a call made during another
    // effect is ignored rather than replacing it.
    if (getScene().getScreenEffect() == null) {
      getScene().setScreenEffect(new EffectWithDuration(duration, getScene(),
          new ShakeScreenEffect(getScene(), 16, 10d, d)))
    }
  }
  
  def ShakeScreen(d: Direction = Direction.E, duration: Long = 100): Action =
    shakeScreen(d, duration)

  /**
   * Defaults to a 1000 ms duration with sound, ten times the default length of ShakeScreen.
   */
  def Earthquake(d: Direction = Direction.E, duration: Long = 1000,
                 shouldPlaySound: Boolean = true): Action =
    earthquake(d, duration, shouldPlaySound)
  
  def NonBlockingEarthquake(d: Direction = Direction.E, duration: Long = 1000,
                            shouldPlaySound: Boolean = true): Action =
    nonBlockingEarthquake(d, duration, shouldPlaySound)
}
