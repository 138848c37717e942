package scripts.pets

/** Interact script of Pet.Kind.BAT. */
class BatInteractScript extends PetInteractScript {
  def stringsSection = "bat"
  def pettedSound = "petBatPetted"
}
