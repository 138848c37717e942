package scripts.pets

/** Interact script of Pet.Kind.PUMPKIN. */
class PumpkinInteractScript extends PetInteractScript {
  def stringsSection = "pumpkin"
  def pettedSound = "petPumpkinPetted"
}
