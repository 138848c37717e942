package scripts.pets

/** Interact script of Pet.Kind.CHICKEN. */
class ChickenInteractScript extends PetInteractScript {
  def stringsSection = "chicken"
  def pettedSound = "petChickenPetted"
}
