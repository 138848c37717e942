package scripts

import scala.util.continuations._

import assets.Strings
import net.dorneto.inceptus.model.mob.PetMob
import net.dorneto.inceptus.player.PlayerData
import net.dorneto.inceptus.scripting.AdvancedScript

/**
 * The onInteract script of an untamed pet (PetMobLogic's wait-for-tame state): asks the player to
 * take the pet along and, on yes, makes it the player's pet. Subclasses name the section of
 * /strings/pets.json that holds "recruitAsk" and "recruited"; both get the pet's name as ${0}.
 */
abstract class RecruitPetScript extends AdvancedScript[PetMob] {

  def stringsSection: String

  def run(): Unit @cps[Unit] = {
    val mob = getAttachedTo
    val name = mob.getPet.getName
    withPlayerFrozen {
      turnPlayerToFace(mob.getPosition)
      if (confirm(Strings.get("pets:" + stringsSection + "/recruitAsk", name))) {
        RecruitPetScript.recruit(mob, getPlayerData)
        dialogue().sayRef("pets:" + stringsSection + "/recruited", name)
      } else cpsPass
    }
  }
}

object RecruitPetScript {
  /**
   * The pet joins the player's pets, owned by the player data as a starting pet is. The mob stays
   * where it is and PetMobLogic moves it on to following; its recruit hook is dropped, because
   * PetMobLogic only installs the interact script on a mob without one.
   */
  def recruit(mob: PetMob, pd: PlayerData) {
    val pet = mob.getPet
    pet.setRecruited(true)
    pet.setParent(pd)
    pd.addPet(pet)
    mob.setOnInteract(null)
  }
}
