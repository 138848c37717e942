/*
 * Abstract base for the turn directions that NPCScript.turn matches on.
 */
package net.dorneto.inceptus.scripting

abstract class Rotation
