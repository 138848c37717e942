package scripts

import scala.util.continuations.cpsParam

import assets.Assets
import net.dorneto.inceptus.item.DropPoolRegistry
import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.model.mob.PickupMob
import net.dorneto.inceptus.persist.Persist
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * Runs on the centre block of a prize-less cave room once its enemies are
 * defeated: an item from the drop pool "cavePrize&lt;tier&gt;" (tier is argument
 * 0) appears there with a burst. The pool's probability gate may give nothing.
 */
class CavePrizeLootScript extends AdvancedScript[Block] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    val tier: Int = arg[Int](0)
    // Seeded by the block, so the room always yields the same item.
    val item = Assets.getInstance.getRegistry(classOf[DropPoolRegistry])
      .chooseOne(getContext, getDeterministicRandom, "cavePrize" + tier)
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
