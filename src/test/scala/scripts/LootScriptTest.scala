/*
 * Starts the shipped game on a new save, finds the first block in the overworld-west quest map
 * whose enemies-defeated trigger is a LootScript, goes to that block's scene and kills its evil
 * mobs. It waits until that trigger is cleared from the scene persist and no LootScript is still
 * active. It then checks that the map persist lost the trigger too, saves, pops the layer and
 * opens a fresh world from the same file to check the quest persist also lacks it.
 */
package scripts

import java.util.concurrent.Callable

import scala.collection.JavaConversions._

import org.junit.Assert._
import org.junit.Test

import libloader.ShippedGame
import net.dorneto.inceptus.LocalWorld
import net.dorneto.inceptus.logic.layer.LocalWorldLayer
import net.dorneto.inceptus.model.mob.Mob
import net.dorneto.inceptus.persist.Persist
import net.dorneto.inceptus.util.IdUtils

class LootScriptTest {

  @Test def lootForDefeatedEnemiesDropsOncePerQuestAlsoAfterALoad(): Unit = {
    val engine = ShippedGame.startEngine()
    val saves = engine.getSaveSystem
    val name = saves.newUnusedName()
    val layer = ShippedGame.startStory(engine, saves.createFile(name))
    val world = layer.getWorld
    // Ticks the engine until the by-name condition is true, re-evaluating it on each call; the
    // label names what is being waited for.
    def until(what: String)(done: => Boolean) =
      ShippedGame.tickUntil(engine, what, new Callable[java.lang.Boolean] { def call = done })
    // GoodiesPhase hides loot for defeated enemies on floor in the overworld.
    val blockId = (for (s <- world.getPersist(Persist.Kind.QUEST)
        .getMap("map:testland-overworld-west").getScenes;
      x <- 0 until s.getWidth; y <- 0 until s.getHeight; b = s.getBlock(x, y)
      if b.getOnEnemiesDefeated != null && b.getOnEnemiesDefeated.isScript(classOf[LootScript])
    ) yield b.id).head
    val sceneId = IdUtils.parentSceneId(blockId)
    // Reads the block's enemies-defeated script from the given persist; null means the loot has
    // already dropped there.
    def trigger(persist: Persist) = persist.getBlock(blockId).getOnEnemiesDefeated

    world.gotoScene(engine.getPlayer, sceneId)
    until("the loot's scene") { layer.isLoaded && world.getScene(sceneId) != null }
    val scene = world.getScene(sceneId)
    for (m <- scene.getAlignedMobs(Mob.Alignment.EVIL)) world.killMob(m)
    until("the loot") { trigger(world.getPersist(Persist.Kind.SCENE)) == null &&
      !scene.getActiveScripts.exists(_.isInstanceOf[LootScript]) }
    // A return clones the scene from the map's copy, and the map's from the quest's, which a save
    // keeps.
    assertNull(trigger(world.getPersist(Persist.Kind.MAP)))
    // A one-element array lets the anonymous Runnable set a flag that the wait below can read.
    val saved = Array(false)
    engine.save(new Runnable { def run() { saved(0) = true } })
    until("the save") { saved(0) }
    engine.popLayer(layer)
    // Building a new LocalWorld from the saved file means the quest check sees only what the save
    // kept.
    val loaded = new LocalWorld(engine, saves.getFile(name), LocalWorldLayer.defaultGenerator(engine))
    assertNull(trigger(loaded.getPersist(Persist.Kind.QUEST)))
  }
}
