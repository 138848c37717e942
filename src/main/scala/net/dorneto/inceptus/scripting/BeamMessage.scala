/*
 * Wraps a JSON config value in a case class, giving it structural equality and pattern matching.
 */
package net.dorneto.inceptus.scripting

import net.dorneto.json.JSON

case class BeamMessage(config: JSON)
