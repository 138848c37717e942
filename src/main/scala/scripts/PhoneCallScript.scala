package scripts

import scala.collection.JavaConversions._
import scala.util.continuations._

import assets.Assets
import net.dorneto.assets.JSONLoader
import net.dorneto.inceptus.logic.layer.TwineLayer
import net.dorneto.inceptus.model.GameObject
import net.dorneto.inceptus.scripting.AdvancedScript
import net.dorneto.json.JSON

/**
 * The script of a telephone contact (a file of /telephone): PhoneHelper passes the dialled number
 * first, then come the contact's own arguments, its id and the path of its dialogue config. The
 * config holds the contact's "name" and "portrait" (what NewContactLayer and the telephone page
 * read), the "default" emote of its DialogueLayer and the "lines" said on the call; an optional
 * "ask" is a yes/no question answered by the "yes" or "no" line, and an optional "story"
 * ([Twine file, story name]) is told after the lines. A first call adds the contact.
 */
class PhoneCallScript extends AdvancedScript[GameObject] {

  def run(): Unit @cps[Unit] = {
    val contactId = arg[String](1)
    val path = arg[String](2)
    val config = Assets.getInstance.getLoader(classOf[JSONLoader]).get(path)
    val d = dialogue(config)
    config.getList(JSON.cString, "lines").toList cforeach { line => d.say(line) }
    if (config.has("ask")) {
      if (confirm(config.getString("ask"))) d.say(config.getString("yes"))
      else d.say(config.getString("no"))
    } else cpsPass
    if (config.has("story")) {
      val story = config.getList(JSON.cString, "story")
      getEngine.pushLayer(new TwineLayer(getEngine, Assets.getResource(story(0)), story(1)))
      waitUntilTop
    } else cpsPass
    giveContact(contactId, path)
  }
}
