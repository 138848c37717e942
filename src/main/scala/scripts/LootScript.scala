package scripts

import scala.util.continuations.cpsParam

import assets.Assets
import net.dorneto.inceptus.item.DropPoolRegistry
import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.model.mob.PickupMob
import net.dorneto.inceptus.persist.Persist
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Hidden loot on a block: runs when the block is looted (cut, lifted, dug, dived
 * on) or when the scene's enemies are defeated. An item from the drop pool named
 * by argument 0 appears on the block with a burst; the pool's probability gate
 * may give nothing. Defeating the enemies drops it once per quest.
 */
class LootScript extends AdvancedScript[Block] {

  /** The drop pool's id. */
  protected def pool: String = arg[String](0)

  def run(): Unit @cpsParam[Unit,Unit] = {
    // BlockLogic clears a spent enemies-defeated trigger on the live scene only; the quest's
    // copy, which a return or a load clones the scene from again, forgets it too.
    val stored = getWorld.getPersist(Persist.Kind.QUEST).getBlock(getAttachedTo.id)
    if (stored.getOnEnemiesDefeated != null)
      stored.setOnEnemiesDefeated(null)
    val item = Assets.getInstance.getRegistry(classOf[DropPoolRegistry])
      .chooseOne(getContext, getDeterministicRandom, pool)
    if (item != null) {
      val pos = getAttachedToPosition
      burst(pos)
      val pickup = new PickupMob(getScene.makeMobId, item)
      pickup.setPosition(pos)
      pickup.setZ(0.25)
      // Important items are kept by the quest, like a boss's drop.
      getScene(if (item.isImportant) Persist.Kind.QUEST else Persist.Kind.SCENE)
        .addMob(pickup)
    }
  }

}
