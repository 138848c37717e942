package scripts.boss

import net.dorneto.gameutil.Rect2D
import net.dorneto.inceptus.model.mob.{Action, Mob}
import net.dorneto.inceptus.scripting.NPCScript
import net.dorneto.inceptus.view.Spriter

/**
 * Turns the attached NPC into a dungeon boss drawn from row 0 of the given
 * sheet, set up the way the built-in bosses are: evil, a boss (hurt only once
 * it has moved, counted as a boss kill), once per quest, boss music, a large
 * box that hurts on touch. Argument 0 is the dungeon level; the boss has 4
 * hearts plus half a heart per level. Damage, death and the room's on-death
 * script are left to the NPC's mob logic.
 */
abstract class BossScript(sheet: String) extends NPCScript {

  def level: Int = arg[Int](0)

  override def initNPC() {
    npc.setSpriter(new Spriter(sheet, 0))
    npc.setAlignment(Mob.Alignment.EVIL)
    npc.setBoss(true)
    npc.setOncePerQuest(true)
    npc.setMusic("boss")
    npc.setBaseSpeed(0.0625)
    npc.setBounds(new Rect2D(-0.9375, -0.5625, 1.875, 1.875))
    npc.getActions.clear()
    npc.addAction(new Action("touch", npc.getBounds))
    npc.setHearts(4 + level / 2.0)
  }

  /** True while the boss is free to act (not stunned, dying, falling...). */
  def canAct = npc.getState == Mob.STATE_NORMAL

}
