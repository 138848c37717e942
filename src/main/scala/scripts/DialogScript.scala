package scripts

import scala.util.continuations.cpsParam

import net.dorneto.inceptus.model.GameObject
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Shows each argument (a string) in its own text box, in order.
 */
class DialogScript extends AdvancedScript[GameObject] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    args.toList cforeach { text =>
      showText(String.valueOf(text))
    }
  }

}
