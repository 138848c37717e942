package scripts.pets

/** Interact script of Pet.Kind.PHOENIX. */
class PhoenixInteractScript extends PetInteractScript {
  def stringsSection = "phoenix"
  def pettedSound = "petPhoenixPetted"
}
