package scripts

/** Recruit script of Pet.Kind.LIBRARIAN; its lines are under "librarian" in /strings/pets.json. */
class RecruitLibrarianScript extends RecruitPetScript {
  def stringsSection = "librarian"
}
