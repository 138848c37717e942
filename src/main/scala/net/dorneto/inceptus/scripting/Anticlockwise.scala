/*
 * Declares a field-less Rotation case class, so any two instances compare equal.
 */
package net.dorneto.inceptus.scripting

case class Anticlockwise() extends Rotation
