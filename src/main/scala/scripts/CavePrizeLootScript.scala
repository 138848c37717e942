package scripts

/**
 * Runs on the centre block of a prize-less cave room once its enemies are
 * defeated: an item from the drop pool "cavePrize&lt;tier&gt;" (tier is argument
 * 0) appears there with a burst, as LootScript drops it. The item is seeded by
 * the block, so the room always yields the same one.
 */
class CavePrizeLootScript extends LootScript {

  override protected def pool: String = "cavePrize" + arg[Int](0)

}
