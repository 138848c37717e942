package scripts

import scala.util.continuations._

import assets.Strings
import net.dorneto.inceptus.model.mob.PetMob
import net.dorneto.inceptus.persist.Persist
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
        // The wild mob also leaves the quest's copy, which the map is cloned from again on a
        // return or a load; the pet follows as a player's pet mob, as after a scene change.
        getWorld.getPersist(Persist.Kind.QUEST).removeMob(mob.id)
        getLocalPlayer.recreatePetMobs(getScene, getPlayerData, mob.getPosition)
        dialogue().sayRef("pets:" + stringsSection + "/recruited", name)
      } else cpsPass
    }
  }
}

object RecruitPetScript {
  /**
   * The pet joins the player's pets, owned by the player data as a starting pet is; the wild mob's
   * recruit hook is dropped, because PetMobLogic only installs the interact script on a mob
   * without one.
   */
  def recruit(mob: PetMob, pd: PlayerData) {
    val pet = mob.getPet
    pet.setRecruited(true)
    pet.setParent(pd)
    pd.addPet(pet)
    mob.setOnInteract(null)
  }
}
