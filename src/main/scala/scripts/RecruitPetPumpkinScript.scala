package scripts

/** Recruit script of Pet.Kind.PUMPKIN; its lines are under "pumpkin" in /strings/pets.json. */
class RecruitPetPumpkinScript extends RecruitPetScript {
  def stringsSection = "pumpkin"
}
