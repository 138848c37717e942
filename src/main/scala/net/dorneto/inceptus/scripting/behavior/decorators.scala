/*
 * Decorators wrap one child Action, reset it, run it with runToFinish, then either repeat it with
 * a suspend between runs or map its Boolean outcome to a fixed or inverted result.
 */
package net.dorneto.inceptus.scripting.behavior

import Action.pass
import Action.exit
import Action.suspend
import Action.runToFinish

case class RepeatN(n: RSlot[Int], child: Action) extends Action(UnitActionCode {
  // A zero or negative n gives an empty range, so the child never runs.
  0 until n cforeach { _ =>
    child.reset
    runToFinish(child)
    suspend
  }
})

case class Succeeder(child: Action) extends Action(BoolActionCode {
  child.reset
  runToFinish(child)
  true
})

case class Failer(child: Action) extends Action(BoolActionCode {
  child.reset
  runToFinish(child)
  false
})

case class Inverter(child: Action) extends Action(BoolActionCode {
  child.reset
  !runToFinish(child)
})

case class RepeatUntilSuccess(child: Action) extends Action(UnitActionCode {
  while (true) {
    child.reset
    // The loop ends only when the child returns true, with no retry limit.
    if (runToFinish(child)) exit(true)
    else pass
    suspend
  }
})

case class RepeatUntilFailure(child: Action) extends Action(UnitActionCode {
  while (true) {
    child.reset
    if (!runToFinish(child)) exit(true)
    else pass
    suspend
  }
})

case class Repeater(child: Action) extends Action(UnitActionCode {
  while (true) {
    child.reset
    runToFinish(child)
    suspend
  }
})
