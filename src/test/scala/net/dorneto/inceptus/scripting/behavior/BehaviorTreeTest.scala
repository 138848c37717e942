package net.dorneto.inceptus.scripting.behavior

import scala.collection.mutable.ArrayBuffer

import org.junit.Assert._
import org.junit.Test

class BehaviorTreeTest {

  /** Resumes once per game tick until the action ends; gives its result and the ticks taken. */
  private def runTicks(a: Action): (Option[Boolean], Int) = {
    var ticks = 0
    while (!a.isDead) {
      a.resume()
      ticks += 1
    }
    (a.result, ticks)
  }

  @Test def sequenceRunsSuspendingChildrenInOrderOverSeveralTicks(): Unit = {
    val log = ArrayBuffer[String]()
    def step(name: String): Action = () => {
      log += name + " starts"
      Action.suspend()
      log += name + " ends"
      ()
    }
    val (result, ticks) = runTicks(Sequence(step("a"), step("b")))
    assertEquals(Some(true), result)
    assertEquals(List("a starts", "a ends", "b starts", "b ends"), log.toList)
    // Each child suspends once; the sequence goes on at once when a child ends.
    assertEquals(3, ticks)
  }

  @Test def failedSequenceMakesSelectorTryTheNextChildAndStopAtSuccess(): Unit = {
    val ran = ArrayBuffer[String]()
    def mark(name: String): Action = () => { ran += name; true }
    val tree = Selector(
        Sequence(Success, Failure, mark("after failure")),
        Inverter(Failure),
        mark("after success"))
    assertEquals((Some(true), 1), runTicks(tree))
    assertEquals(Nil, ran.toList)
  }

  @Test def repeatNRunsItsChildNTimesSuspendingAfterEach(): Unit = {
    var runs = 0
    val (result, ticks) = runTicks(RepeatN(3, () => { runs += 1 }))
    assertEquals(Some(true), result)
    assertEquals(3, runs)
    assertEquals(4, ticks)
  }
}
