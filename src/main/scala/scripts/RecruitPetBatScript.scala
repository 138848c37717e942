package scripts

/** Recruit script of Pet.Kind.BAT; its lines are under "bat" in /strings/pets.json. */
class RecruitPetBatScript extends RecruitPetScript {
  def stringsSection = "bat"
}
