package scripts.pets

import scala.util.continuations._

import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry
import net.dorneto.inceptus.model.mob.{Mob, PetMob, PlayerMob}
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * The onInteract script that PetMobLogic gives a recruited pet while no enemies are about: the
 * player pets it and it answers with its sound, then its lines are shown. Subclasses name the
 * section of /strings/pets.json whose "interact" holds the lines (the pet's name is ${0}) and the
 * sound usage key under /mobs.
 */
abstract class PetInteractScript extends AdvancedScript[PetMob] {

  def stringsSection: String
  /** Null for a pet that is talked to, not petted. */
  def pettedSound: String

  def run(): Unit @cps[Unit] = {
    val mob = getAttachedTo
    val pm = getPlayerMob
    withPlayerFrozen {
      turnPlayerToFace(mob.getPosition)
      if (pettedSound != null) {
        // Freezing stops the player's animation; the petting one has to play.
        pm.setState(PlayerMob.STATE_PETTING)
        pm.setAnimated(true)
        playSound(SoundConfigRegistry.usageKey("/mobs/" + pettedSound))
        sleep(1000)
        pm.setAnimated(false)
        pm.setState(Mob.STATE_NORMAL)
      } else cpsPass
      dialogue().sayRef("pets:" + stringsSection + "/interact", mob.getPet.getName)
    }
  }
}
