package scripts

/** Recruit script of Pet.Kind.CHICKEN and PHOENIX; its lines are under "chicken" in /strings/pets.json. */
class RecruitPetChickenScript extends RecruitPetScript {
  def stringsSection = "chicken"
}
