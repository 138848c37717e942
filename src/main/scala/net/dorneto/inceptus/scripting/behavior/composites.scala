/*
 * Defines composite behaviour nodes, each passing a closure to Action that drives its child
 * Actions. Sequence, Selector, their shuffled forms, Alternator, RandomOne and Switch each reset a
 * child and run it with runToFinish. The parallel and Dynamic nodes reset children, resume them in
 * passes and call suspend between passes. The factory objects only fix Parallel's two stop flags.
 */
package net.dorneto.inceptus.scripting.behavior
import scala.util.continuations._
import scala.util.Random
import Action._

case class Sequence(children:Action*) extends Action(() => {
  children cforeach { child =>
    child.reset()
    // The first child that runs to false ends the node with false; an empty child list yields
    // true.
    if (!runToFinish(child)) exit(false)
  }
  true
})

case class Selector(children:Action*) extends Action(() => {
  children cforeach { child =>
    child.reset()
    // The first child that runs to true ends the node with true; an empty child list yields false.
    if (runToFinish(child)) exit(true)
  }
  false
})

case class ParallelWhileAnyRunning(children:Action*) extends Action(() => {
  children cforeach {_.reset}
  var anyRunning = true
  while (anyRunning) {
    anyRunning = false
    children cforeach { child =>
      // anyRunning becomes true only while some child is not dead, so the loop ends with true once
      // every child is dead. Some(false) from any child ends the node with false at once.
      if (!child.isDead) {
        anyRunning = true
        child.resume match {
          case Some(true) =>
          case Some(false) => {
            exit(false)
          }
          case None =>
        }
      }
    }
    suspend
  }
  true
})

case class Parallel(stopOnSuccess:Boolean, stopOnFailure:Boolean,
                    children:Action*)
extends Action(() => {
  children cforeach {_.reset}
  while (true) {
    children cforeach { child =>
      // Dead children are reset and resumed again, so with both flags false no exit is reached.
      if (child.isDead) child.reset
      child.resume match {
        case Some(true) => if (stopOnSuccess) exit(true)
        case Some(false) => if (stopOnFailure) exit(false)
        case None =>
      }
    }
    suspend
  }
})

object ParallelUntilSuccess {
  def apply(children:Action*) = {
    new Parallel(true, false, children:_*)
  }
}

object ParallelUntilFailure {
  def apply(children:Action*) = {
    new Parallel(false, true, children:_*)
  }
}

object ParallelWhileRunning {
  def apply(children:Action*) = {
    new Parallel(true, true, children:_*)
  }
}

object ParallelForever {
  def apply(children:Action*) = {
    new Parallel(false, false, children:_*)
  }
}

case class Alternator(index:Slot[Int], children:Action*) extends Action(() => {
  val child = children(index)
  // The index is advanced before the child runs: with three children and index 2, child 2 runs and
  // index becomes 0.
  index := ((index+1) % children.size)
  child.reset()
  runToFinish(child)
})

case class RandomSelector(children:Action*) extends Action(() => {
  val sort = Random.shuffle(children)
  sort cforeach { child =>
    child.reset()
    if (runToFinish(child)) exit(true)
  }
  false
})

case class RandomSequence(children:Action*) extends Action(() => {
  val sort = Random.shuffle(children)
  sort cforeach { child =>
    child.reset()
    if (!runToFinish(child)) exit(false)
  }
  true
})

case class RandomOne(children:Action*) extends Action(() => {
  Random.shuffle(children).headOption match {
    case Some(child) => child.reset(); runToFinish(child)
    case None => false
  }
})

case class Dynamic(children:Action*) extends Action(() => {
  children cforeach { child =>
    child.reset()
  }
  while (!children.isEmpty && !children.last.isDead) {
    var anyRunning = false
    // children after the first still-running one are not resumed this tick
    children cforeach { child =>
      // Once a child returns None, later children are not resumed. Some(false) moves on to the
      // next child, and Some(true) ends the node with true.
      if (!anyRunning) {
        if (child.isDead) child.reset()
        child.resume match {
          case Some(true) => exit(true)
          case None => anyRunning = true
          case _ =>
        }
      }
    }
    suspend
  }
  false
})

case class Switch(children:(Action,Action)*) extends Action(() => {
  children cforeach { pair =>
    val (cond, child) = pair
    cond.reset()
    child.reset()
    // Only the first condition that runs to true selects a child, and the node returns that
    // child's result; if no condition matches, the node returns false.
    if (runToFinish(cond)) exit(runToFinish(child))
  }
  false
})
