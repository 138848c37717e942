package scripts.boss

/**
 * A stand-in boss: a big slime that crawls straight at the player.
 */
class Placeholder extends BossScript("slime-boss") {

  override def behavior() {
    passively {
      val toPlayer = getPlayerMob.getPosition.subtract(npc.getPosition)
      if (canAct && !toPlayer.isZero) {
        npc.setDirectionFacing(toPlayer.nearestCardinalDirection)
        stepMob(npc, toPlayer)
      }
      nextFrame
    }
  }

}
