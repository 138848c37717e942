/*
 * Loads the DungeonExterior script by name, runs it against a proxy world that answers only
 * getPlayerData, and checks the player's mapped dungeon count after each entrance.
 */
package scripts.story

import java.lang.reflect.{InvocationHandler, Method, Proxy}

import org.junit.Assert._
import org.junit.Test

import net.dorneto.inceptus.IWorld
import net.dorneto.inceptus.model.GameObject
import net.dorneto.inceptus.player.PlayerData
import net.dorneto.inceptus.scripting.IScript

class DungeonExteriorTest {

  /** Starts the script by the name the dungeon entrance uses, for that level. */
  private def visitEntrance(pd: PlayerData, level: Int) {
    // Only the player data is asked of the world.
    val world = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[IWorld]),
      new InvocationHandler {
        // Any method other than getPlayerData fails the assertion, so the script may use nothing
        // else on the world.
        def invoke(p: Any, m: Method, args: Array[AnyRef]): AnyRef = {
          assertEquals("getPlayerData", m.getName)
          pd
        }
      }).asInstanceOf[IWorld]
    val script = Class.forName("scripts.story.DungeonExterior").newInstance
      .asInstanceOf[IScript[GameObject]]
    script.setWorld(world)
    script.setArgs(Array[AnyRef](Integer.valueOf(level)))
    script.start()
    // The script must finish inside start, with no ticking.
    assertTrue(script.isFinished)
  }

  @Test def reachingAnEntranceMapsItsDungeonButNeverUnmapsOthers(): Unit = {
    val pd = new PlayerData("player:test", null)
    visitEntrance(pd, 2)
    // Level 2 gives a count of 3; visiting level 0 afterwards must leave it at 3, not lower it.
    assertEquals(3, pd.getDungeonsMapped)
    visitEntrance(pd, 0)
    assertEquals(3, pd.getDungeonsMapped)
  }
}
