package scripts.pets

import scala.util.continuations._

import net.dorneto.inceptus.logic.layer.QuestMessageLayer

/**
 * Interact script of Pet.Kind.LIBRARIAN: Paige is talked to, not petted. She gives her quests as
 * she is talked to: the lost books first, then, when her quest indicator shows
 * (PetLibrarianMobLogic raises it), the marshmallow quest, which the next indicator ends.
 */
class LibrarianInteractScript extends PetInteractScript {
  def stringsSection = "librarian"
  def pettedSound: String = null

  override def run(): Unit @cps[Unit] = {
    val mob = getAttachedTo
    val books = getQuest("find-books")
    if (!books.isStarted) {
      books.start()
      announce(books.id)
    } else cpsPass
    if (mob.getFloatingIcon != null) {
      mob.setFloatingIcon(null)
      val marshmallow = getQuest("marshmallow")
      if (marshmallow.isInProgress) marshmallow.complete() else marshmallow.start()
      announce(marshmallow.id)
    } else cpsPass
    talk()
  }

  /** Called on its own: a super call inside the continuation's closure fails verification. */
  private def talk(): Unit @cps[Unit] = super.run()

  private def announce(quest: String): Unit @cps[Unit] = {
    getEngine.pushLayer(new QuestMessageLayer(getEngine, quest))
    waitUntilTop
  }
}
