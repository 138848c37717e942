package scripts.pets

/** Interact script of Pet.Kind.LIBRARIAN: Paige is talked to, not petted. */
class LibrarianInteractScript extends PetInteractScript {
  def stringsSection = "librarian"
  def pettedSound: String = null
}
