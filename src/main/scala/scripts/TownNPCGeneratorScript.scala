package scripts

import java.util.Random

import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

import assets.{Assets, Strings}
import net.dorneto.assets.JSONLoader
import net.dorneto.gameutil.{Direction, RandUtil, Vec2I}
import net.dorneto.inceptus.model.Scene
import net.dorneto.inceptus.scripting.{AdvancedScript, NPCScript}
import net.dorneto.inceptus.scripting.NPCEvent.Interact
import net.dorneto.inceptus.view.Spriter
import net.dorneto.json.{JSON, JSONUtil}

/**
 * Runs when a town scene (or a scene of a biome that spawns NPCs) loads: the
 * townsfolk from an earlier visit are cleared and "count" new ones (from
 * /npcs/town.json) are put on random floor tiles, tagged "random". The same
 * scene always gets the same places.
 */
class TownNPCGeneratorScript extends AdvancedScript[Scene] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    clearRandomTownNPCs()
    val r = getDeterministicRandom
    val floor = new java.util.ArrayList[Vec2I](getFloorTiles)
    for (_ <- 0 until TownNPCGeneratorScript.config.getInt("count")
         if !floor.isEmpty) {
      val pos = floor.remove(r.nextInt(floor.size))
      val npc = createNPC(classOf[TownNPCGeneratorScript.Townsperson])
      npc.setPosition(pos.toVec2D.add(0.5, 0.5))
      npc.setTags("random")
      // Its script starts with the other mobs' load hooks, which run after this one.
      getScene.addMob(npc)
    }
  }

}

object TownNPCGeneratorScript {

  def config: JSON =
    Assets.getInstance.getLoader(classOf[JSONLoader]).get("/npcs/town.json")

  /**
   * A townsperson with a look drawn from the "sprites" selection of
   * /npcs/town.json. It idles and wanders a tile or two at a time; talked to,
   * it turns to the player and says one entry of the strings selection
   * "npcs/town:chatter" (a line, or a list of lines said in turn).
   */
  class Townsperson extends NPCScript {
    private val rand = new Random

    override def initNPC() {
      npc.setSpriter(Spriter.fromJSON(RandUtil.choice(getDeterministicRandom,
          config.get(JSONUtil.cSelection(JSON.cJSON), "sprites"))))
    }

    override def behavior() {
      passively {
        sleep(1000 + rand.nextInt(2000))
        val dir = RandUtil.uniformChoice(rand, Direction.CARDINALS)
        npc.setDirectionFacing(dir)
        moveNPC(dir, 1 + rand.nextInt(2))
      }
      when {
        case Interact() =>
          turnToFace(getPlayerMob.getPosition)
          Strings.randomSequence("npcs/town:chatter", rand) cforeach { line =>
            showText(line)
          }
      }
    }
  }

}
