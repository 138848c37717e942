/*
 * Runs coroutine-style actions on Scala delimited continuations: an Action wraps a body that can
 * pause itself with shift and later continue from that point when resumed. Implicit wrappers turn
 * plain or CPS-annotated Boolean and Unit code into an ActionFuncType whose run yields a Boolean,
 * with Unit bodies counting as true. resume starts or continues the body inside a reset and moves
 * the state through NotStarted, Running, Suspended and Dead. A thread-local holds the action being
 * resumed so that Action.suspend and Action.exit reach it. Slot, RSlot and WSlot are read and
 * write cells that actions such as True and False can consult when they run.
 */
package net.dorneto.inceptus.scripting

import scala.util.continuations._

package object behavior {

  sealed trait ActionState
  case object NotStarted extends ActionState
  case object Running extends ActionState
  case object Suspended extends ActionState
  case object Dead extends ActionState

  type action = cps[Unit]

  /**
   * cforeach uses a while loop rather than foreach because foreach cannot take a CPS-annotated
   * function, so each element's body may suspend.
   */
  implicit def cpsIterable[A,Repr](xs : scala.collection.IterableLike[A,Repr]) = {
    new {
      def cforeach[B](f: A => B @cpsParam[Unit,Unit]): Unit @cpsParam[Unit,Unit] = { val it = xs.iterator; while (it.hasNext) { f(it.next) } }
    }
  }

  sealed abstract class ActionFuncType {
    def run(): Boolean@cpsParam[Unit,Unit]
  }
  implicit class BoolActionCode(func: => Boolean@cpsParam[Unit,Unit]) extends ActionFuncType {
    override def run() = func
  }
  implicit class BoolActionFunc(func: ()=> Boolean@cpsParam[Unit,Unit]) extends ActionFuncType {
    override def run() = func()
  }
  implicit class BoolCode(func: => Boolean) extends ActionFuncType {
    override def run() = func
  }
  implicit class BoolFunc(func: ()=> Boolean) extends ActionFuncType {
    override def run() = func()
  }
  implicit class UnitActionCode(func: => Unit@cpsParam[Unit,Unit]) extends ActionFuncType {
    override def run() = { func; true }
  }
  implicit class UnitActionFunc(func: ()=> Unit@cpsParam[Unit,Unit]) extends ActionFuncType {
    override def run() = { func(); true }
  }
  implicit class UnitCode(func: => Unit) extends ActionFuncType {
    override def run() = { func; true }
  }
  implicit class UnitFunc(func: ()=> Unit) extends ActionFuncType {
    override def run() = { func(); true }
  }
  
  object Action {
    
    private val tl = new ThreadLocal[Action]
    /**
     * Saves and restores the previous action, so after a nested resume returns or throws, the
     * outer action is current again.
     */
    private def setCurrentActionDuring[T](a:Action)(code: =>T) : T = {
      val old = tl.get
      try {
        tl.set(a)
        return code
      } finally {
        tl.set(old)
      }
    }
    
    def currentAction = tl.get
    /**
     * Works only while some action is being resumed on this thread; otherwise currentAction is
     * null.
     */
    def suspend(): Unit@cpsParam[Unit,Unit] = currentAction.suspend()
    def exit(result: Boolean = false) = currentAction.exit(result)
    def pass: Unit@cpsParam[Unit,Unit] = {}
    
    /**
     * Steps the child once per resume of the caller and suspends the caller while the child is
     * still alive. For example, a child that suspends twice and then returns true makes the caller
     * suspend twice and yield true on its third resume; a missing result gives false.
     */
    def runToFinish(a: Action): Boolean@cpsParam[Unit,Unit] = {
      while (!a.isDead) {
        a.resume()
        if (a.isDead) { pass } else { suspend }
      }
      a.result.getOrElse(false)
    }
    
    def apply(func: ActionFuncType) = new Action(func)
  
  }
  
  class Action(val func: ActionFuncType) {
    
    private var _state: ActionState = NotStarted
    /**
     * Continuation captured at the last suspend; calling it runs the rest of the body up to the
     * next suspend or the end of the reset.
     */
    private var k: Unit=>Unit = null
    private var _result: Option[Boolean] = None
    
    def result = _result
    def state = _state
    def isDead = _state==Dead
    def isRunning = _state==Running
    def isSuspended = _state==Suspended
    def isStarted = _state!=NotStarted
    
    /**
     * When the body suspends, reset returns at once with the state still Running, and runningWhile
     * then turns that into Suspended.
     */
    private def start(): Unit = scala.util.continuations.reset {
      _result = Some(func.run)
      _state = Dead
    }
    
    /**
     * On an exception the action becomes Dead and the exception is rethrown; a Dead state set by
     * start or exit is left as it is.
     */
    private def runningWhile[T](code: =>T): T = {
      try {
        _state = Running
        Action.setCurrentActionDuring(this) { code }
      } catch {
        case e: Throwable => {
            _state = Dead
            throw e
        }
      } finally {
        if (_state == Running)
          _state = Suspended
      }
    }
    
    private def suspend(): Unit@cpsParam[Unit,Unit] = shift { k1: (Unit=>Unit) =>
      k = k1
    }
    /**
     * k1 is never called, so the rest of the body is dropped and reset returns with the given
     * result.
     */
    private def exit(result: Boolean = false) = shift { k1: (Nothing=>Unit) =>
      _state = Dead
      k = null
      this._result = Some(result)
    }
    
    /**
     * Returns None after a suspension and Some once the body has finished or exited.
     */
    def resume() = {
      if (_state == NotStarted) {
        runningWhile { start }
      } else if (_state == Suspended) {
        runningWhile { k() }
      } else if (_state == Running) {
        throw new RuntimeException("Cannot resume a running coroutine")
      } else { //_state == Dead
        throw new RuntimeException("Cannot resume a dead coroutine")
      }
      result
    }
    
    /**
     * The next resume runs func again from its beginning.
     */
    def reset() {
      if (_state == Running) throw new RuntimeException("Cannot reset a running coroutine")
      _state = NotStarted
      k = null
      _result = None
    }
    
    def cancel(result: Boolean = false) {
      if (_state == Running) throw new RuntimeException("Cannot cancel a running coroutine")
      _state = Dead
      k = null
      _result = Some(result)
    }
  }
  
  implicit def boolFuncToAction(func: ()=>Boolean@cpsParam[Unit,Unit]) = Action(new BoolActionFunc(func))
  implicit def unitFuncToAction(func: ()=>Unit@cpsParam[Unit,Unit]) = Action(new UnitActionFunc(func))
  implicit def boolCodeToAction(func: =>Boolean@cpsParam[Unit,Unit]) = Action(new BoolActionFunc(func _))
  implicit def unitCodeToAction(func: =>Unit@cpsParam[Unit,Unit]) = Action(new UnitActionFunc(func _))
  implicit def boolFuncToAction2(func: ()=>Boolean) = Action(new BoolFunc(func))
  implicit def unitFuncToAction2(func: ()=>Unit) = Action(new UnitFunc(func))
  implicit def boolCodeToAction2(func: =>Boolean) = Action(new BoolCode(func))
  implicit def unitCodeToAction2(func: =>Unit) = Action(new UnitCode(func))
  
  /**
   * Suspends once and finishes with true on the following resume; being one object, its state is
   * shared by every use.
   */
  case object Suspend extends Action(new UnitActionFunc(() => Action.suspend))
  case object Success extends Action(new BoolFunc(() => true))
  case object Failure extends Action(new BoolFunc(() => false))
  
  case class Slot[T](var value: T) {
    def get = value
    def put(value: T) { this.value = value }
    
    def :=(value: T) { put(value) }
    
    /**
     * The new RSlot applies f to this slot's current value on each get.
     */
    def map[S](f: T=>S) = new RSlot[S](f(get))
  }
  
  /**
   * reader is by-name, so each get evaluates it afresh.
   */
  implicit class RSlot[T](reader: =>T) {
    
    def this(slot : Slot[T]) = this(slot.get)
    
    def get = reader
    def map[S](f: T=>S) = new RSlot[S](f(get))
  }
  
  implicit class WSlot[T](writer: T=>Unit) {
    
    def this(slot: Slot[T]) = this(slot.put _)
    
    def put(value: T) = writer(value)
    
    def :=(value: T) { put(value) }
    
    /**
     * Converts an S with f before writing it through this writer.
     */
    def map[S](f: S=>T) = new WSlot[S](put _ compose f)
  }
  
  implicit def rslotToValue[T](slot: RSlot[T]) = slot.get
  implicit def slotToValue[T](slot: Slot[T]) = slot.get
  implicit def slotToWSlot[T](slot: Slot[T]) = new WSlot[T](slot)
  implicit def slotToRSlot[T](slot: Slot[T]) = new RSlot[T](slot)
  
  /**
   * The slot is read when the action runs, not when it is built.
   */
  case class True(slot: RSlot[Boolean]) extends Action(new BoolFunc(() => slot.get))
  case class False(slot: RSlot[Boolean]) extends Action(new BoolFunc(() => !slot.get))
}
