/*
 * Checks that the tunic and potion looks drawn from a player's seed repeat for the same seed and
 * change with another, while water keeps one fixed look, runny blue linen, which the description
 * map also gives for NoEffect.
 */
package net.dorneto.inceptus.item

import scala.collection.JavaConversions._

import org.junit.Assert._
import org.junit.Test

import net.dorneto.inceptus.item.TunicPotionDescription.{Color, Texture}
import net.dorneto.inceptus.logic.mob.effect.NoEffect
import net.dorneto.inceptus.player.PlayerData

class TunicsAndPotionsTest {

  private def player(seed: Long) = {
    val pd = new PlayerData("player:local", null)
    pd.setTunicPotionSeed(seed)
    pd
  }

  /**
   * Ids of every tunic, then every potion, in order, so two seeds are compared as whole lists.
   */
  private def looks(pd: PlayerData) =
    (TunicsAndPotions.getAllTunics(pd) ++ TunicsAndPotions.getAllPotions(pd)).map(_.id).toList

  @Test def sameSeedGivesSameLooksAndWaterStaysBlue(): Unit = {
    assertEquals(looks(player(1234)), looks(player(1234)))
    assertNotEquals(looks(player(1234)), looks(player(99)))
    val water = TunicsAndPotions.getWater(player(99))
    assertEquals(new TunicPotionDescription(Texture.LINEN_RUNNY, Color.BLUE), water.getDescription)
  }

  @Test def descriptionsNameTheFixedLookOfWater(): Unit = {
    val pd = player(99)
    assertEquals(TunicsAndPotions.getWater(pd).getDescription,
      TunicsAndPotions.getDescriptions(pd).get(NoEffect))
  }
}
