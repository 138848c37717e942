/*
 * Builds one composite entity out of several scene mobs, configured from JSON. A MultiSprite
 * script keeps a map of named SpritePart objects, each wrapping an NPCMob added to the scene, with
 * "root" as the reference part. Each part's settings come from its part entry merged with the
 * entry for its current state, and they are reapplied to the mob whenever the state changes. On
 * each update, parts run in updateOrder: they follow an anchor part's position, z and direction,
 * and pass their messages on to the root mob. loadParts must run before root, initialize or
 * updateParts are used, and the root bounds are rebuilt from the other parts' boxes.
 */
package net.dorneto.inceptus.scripting

import scala.collection.JavaConversions.asJavaCollection
import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.JavaConversions.iterableAsScalaIterable
import scala.collection.JavaConversions.seqAsJavaList
import scala.collection.mutable

import java.util.ArrayList

import assets.Assets
import net.dorneto.assets.JSONLoader
import net.dorneto.gameutil.Collidable2D
import net.dorneto.gameutil.CollidableUtil
import net.dorneto.gameutil.Direction
import net.dorneto.gameutil.Poly2D
import net.dorneto.gameutil.Rect2D
import net.dorneto.gameutil.Vec2D
import net.dorneto.inceptus.IWorld
import net.dorneto.inceptus.model.Scene
import net.dorneto.inceptus.model.mob.Action
import net.dorneto.inceptus.model.mob.Mob.Alignment
import net.dorneto.inceptus.model.mob.NPCMob
import net.dorneto.inceptus.model.mob.NPCMob.Physicalness
import net.dorneto.inceptus.player.Player
import net.dorneto.inceptus.scripting.behavior.{Action => BehaviorAction}
import net.dorneto.inceptus.view.ITweakable.AnimKind
import net.dorneto.inceptus.view.Spriter
import net.dorneto.inceptus.view.Spriter.IListener
import net.dorneto.json.JSON
import net.dorneto.json.JSONUtil._

/**
 * Construction order matters: each field is set in turn, the mob is added to the scene, and then
 * reloadState runs, so every field it reads is declared above that call.
 */
class SpritePart(val multi: MultiSprite, val mob: NPCMob,
    _partConfig: JSON, val config: JSON) {

  /**
   * Creates a fresh mob whose id comes from the scene instead of reusing an existing one.
   */
  def this(multi: MultiSprite, _partConfig: JSON, config: JSON) =
    this(multi, new NPCMob(multi.getScene().makeMobId),
        _partConfig, config)

  mob.setBlocking(false)

  def now() = multi.getScene().getTime
  /**
   * Scene time is in milliseconds, so 2500 ms after creation gives 2.5.
   */
  def seconds = (now() - creationTime) / 1000d

  val world = multi.getWorld()
  val scene = multi.getScene()
  val player = multi.getPlayer()
  /**
   * When "base" is present, the named entry under config.partBases is overwritten with the part's
   * own fields; otherwise the part entry is used as it is.
   */
  val partConfig = if (_partConfig has "base") {
      val baseConfig = config.get("partBases").get(_partConfig getString "base")
      baseConfig.overwrite(_partConfig)
    } else {
      _partConfig
    }
  val creationTime = now()

  // The mob stays in the scene until kill removes it.
  scene.addMob(mob)

  var offset = new Vec2D(0,0)
  var offsetZ = 0d
  var controller: Option[BehaviorAction] = None

  def state = _state
  /**
   * Reloads only on a real change; transitions call setStateForceReload so that a state can
   * restart itself.
   */
  def state_=(s: String) {
    if (_state != s) {
      setStateForceReload(s)
    }
  }
  def setStateForceReload(s: String) {
    _state = s
    reloadState()
  }
  /**
   * Initialised before the reloadState call in the constructor, so the first reload uses
   * defaultState, or "default" when it is absent.
   */
  private var _state: String = partConfig.getString("defaultState", "default")

  /**
   * Rebuilt on every call: the part entry without its "states" key, overwritten by states[_state].
   * An unknown state gives an empty override, so the part-level values apply.
   */
  def stateConfig = {
    val partStateBase = partConfig remove "states"
    val stateOverrides = partConfig.get("states", JSON.`object`()).get(_state, JSON.`object`())
    partStateBase.overwrite(stateOverrides)
  }

  /* Either a object defined in the part JSON,
   * or a string key specifying a named object defined in the config
   */
  private def namedConfig(named: String, field: String) = {
    // A missing field gives None. A string is looked up in config[named], giving an empty object
    // for an unknown key and None when the table is absent. Any other value is used inline.
    stateConfig.opt(field) match {
      case null => None
      case json => if (json.isString) {
        if (config has named)
          Option(config.get(named).get(json.asString, JSON.`object`()))
        else
          None
      }
      else Some(json)
    }
  }

  protected def defaultDirectional = false
  def directional = stateConfig.getBoolean("directional", defaultDirectional)

  def updateOrder = stateConfig.getInt("updateOrder", 0)

  // This sprite is replaced by the state's sprite in the reloadState call just below.
  if (partConfig has "sprite")
    mob.setSpriter(Spriter.fromJSON(partConfig.get("sprite", JSON.`object`())))

  reloadState()

  private def bobConfig = namedConfig("namedBobs", "bob")
  private def zBobConfig = namedConfig("namedBobs", "zBob")
  private def shakeConfig = namedConfig("namedBobs", "shake")
  /**
   * Missing bounds or hitbox fall back to an empty Poly2D in reloadState.
   */
  private def boundsConfig: Option[Collidable2D] = namedConfig("namedBounds", "bounds") map
      {_.as(cPoly2D)}
  private def hitboxConfig: Option[Collidable2D] = namedConfig("namedBounds", "hitbox") map
      {_.as(cPoly2D)}
  /**
   * Each entry is either an inline action object or a name looked up in config.namedActions.
   */
  private def actionsConfig = {
    stateConfig.getList(JSON.cJSON, "actions", Nil) map { json =>
      if (json.isString) config.get("namedActions").get(json.asString)
      else json
    } toList
  }

  /**
   * Pushes every state-derived setting onto the mob. Any key absent from the state gets the
   * default written here, so no value lingers from the previous state.
   */
  def reloadState() {
    val spr = Spriter.fromJSON(stateConfig.get("sprite", JSON.`object`()))
    mob.setSpriter(spr)
    mob.setDirectional(directional)
    mob.setAnimateRegardless(stateConfig.getBoolean("animateRegardless", true))
    mob.setForceFlashRed(stateConfig.getBoolean("forceFlashRed", false))

    offset = stateConfig.get(cVec2D, "offset", new Vec2D(0,0))
    offsetZ = stateConfig.getDouble("offsetZ", 0d)
    mob.setBounds(boundsConfig getOrElse new Poly2D)
    mob.setDamageBounds(hitboxConfig getOrElse new Poly2D)
    mob.setRenderOrder(stateConfig.getInt("renderOrder", 0))
    mob.setAffectedByGravity(stateConfig.getBoolean("affectedByGravity", false))

    mob.setBlocking(stateConfig.getBoolean("blocking", false))
    mob.setPushThrough(stateConfig.getBoolean("pushThrough", false))
    mob.setLiftable(stateConfig.getBoolean("liftable", false))
    mob.setCanFall(stateConfig.getBoolean("canFall", false))
    mob.setDestroyableThrown(stateConfig.getBoolean("destroyableThrown", false))
    mob.setTall(stateConfig.getBoolean("tall", false))
    mob.setGlitched(stateConfig.getBoolean("glitched", false))
    mob.setOnlyInGlitch(stateConfig.getBoolean("onlyInGlitch", false))

    if (stateConfig has "speed")
      // Speed goes to the root part's mob. While root itself is being built, parts has no "root"
      // yet, so the part's own mob is used.
      multi.parts.get("root").map(_.mob).getOrElse(mob).setBaseSpeed(stateConfig.getDouble("speed"))

    // When the state's animation finishes, the part switches to nextState with a forced reload.
    // Any animation kind other than REVERSE is set to FORWARDS.
    if (stateConfig has "transition") {
      val nextState = stateConfig.getString("transition")
      spr.events.addListener(new IListener {
        override def animationFinished(s: Spriter) = {
          setStateForceReload(nextState)
        }
      })
      if (spr.getAnimationKind != AnimKind.REVERSE)
        spr.setAnimationKind(AnimKind.FORWARDS)
    }

    // Actions are rebuilt from scratch. A string "shape" is replaced in the action JSON by the
    // matching namedBounds entry before the Action is created.
    mob.getActions.clear
    for (ac <- actionsConfig) {
      val actionConfig = if ((ac has "shape") && ac.isString("shape")) {
          val name = ac.getString("shape")
          ac.put("shape", config.get("namedBounds").get(name))
        } else ac
      val action = new Action(actionConfig getString "id", actionConfig)
      mob.getActions.add(action)
    }
  }

  def sprite = mob.getSpriter

  def kill() {
    scene.removeMob(mob)
  }

  /**
   * Uses the part named by "anchor", or root otherwise. An unknown name makes the map lookup
   * throw.
   */
  private def getAnchor(multi: MultiSprite) =
    if (stateConfig has "anchor") {
      multi.parts(stateConfig getString "anchor")
    } else multi.root

  /**
   * Computes amplitude × sin(seconds × frequency + phase), taking the absolute value of the sine
   * when "abs" is set. With frequency 2, phase 0 and amplitude 3, at 0.25 s this gives sin(0.5) ×
   * 3 ≈ 1.44. Without an amplitude the result is 0.
   */
  private def cyclicalOffset(config: Option[JSON]) = {
    config match {
      case Some(js) =>
        val offset = Math.sin(seconds * js.getDouble("frequency", 1d) +
            js.getDouble("phase", 0d))
        if (js.getBoolean("abs", false))
          Math.abs(offset) * js.getDouble("amplitude", 0d)
        else
          offset * js.getDouble("amplitude", 0d)
      case _ => 0d
    }
  }
  /**
   * Shake moves the part along x and bob moves it along y.
   */
  def bobAndShake = new Vec2D(cyclicalOffset(shakeConfig),
      cyclicalOffset(bobConfig))

  def zBob = cyclicalOffset(zBobConfig)

  def independent = stateConfig.getBoolean("independent", false)

  /**
   * While a controller is set, that tick restarts the action if it is dead, resumes it once and
   * clears it, and the part is not repositioned. Otherwise a non-independent part sits at the
   * anchor position plus offset and bob, at the anchor z plus offsetZ and zBob.
   */
  def update() {
    val anchor = getAnchor(multi)

    controller match {
      case Some(action) =>
        if (action.isDead)
          action.reset()
        action.resume()
        controller = None
      case None => if (!independent) {
          mob.setPosition(anchor.position add offset add bobAndShake)
          mob.setZ(anchor.mob.getZ + offsetZ + zBob)
        }
    }

    // Root anchors to itself, so it keeps its own physicalness and alignment. Other parts take
    // them from the state or copy them from the anchor.
    if (mob != anchor.mob)
      mob.setPhysicalness(stateConfig.get(cEnum(classOf[Physicalness]),
          "physicalness", anchor.mob.getPhysicalness))
    // Any physicalness other than PHYSICAL lets the mob jump over obstacles.
    mob.setCanJumpOverObstacles(mob.getPhysicalness !=
        Physicalness.PHYSICAL)

    if (mob != anchor.mob)
      mob.setAlignment(anchor.mob.getAlignment)

    if (stateConfig.getBoolean("inheritDirection", true))
      this.direction = anchor.direction

    mob.setKnockbackable(false)
    // Don't render a shadow for each part
    mob.setShadow(stateConfig.getBoolean("shadow", false))
    mob.setSendHurtMessages(true)

    mob.setHasSoul(false)

    mob.setRenderExclusively(anchor.mob.isRenderExclusively)

    forwardMessages()
  }

  /**
   * Moves a non-root part's messages onto the root mob's queue and empties its own, so the script
   * reads a single queue.
   */
  protected def forwardMessages() {
    if (mob != multi.root.mob) {
      multi.root.mob.getMessages.addAll(mob.getMessages)
      mob.getMessages.clear
    }
  }

  def position = mob.getPosition
  def position_=(pos: Vec2D) = mob.setPosition(pos)
  def z = mob.getZ
  def z_=(z: Double) = mob.setZ(z)
  def direction = mob.getDirectionFacing
  def direction_=(d: Direction) = mob.setDirectionFacing(d)

  /**
   * Gives None for empty bounds; otherwise gives the rectangle around the bounds' vertices.
   */
  def boundBox = {
    if (mob.getBounds.vertices.size == 0)
      None
    else
      Some(Rect2D.boundBox(mob.getBounds))
  }

}

// A part whose mob runs a BeamScript
class BeamPart(multi: MultiSprite, mob: NPCMob,
    partConfig: JSON, config: JSON) extends
        SpritePart(multi, mob, partConfig, config) {

  /**
   * The mob is created with a ScriptHook running BeamScript.
   */
  def this(multi: MultiSprite, partConfig: JSON, config: JSON) =
    this(multi, BeamPart.createBeamPart(multi.getScene().makeMobId),
        partConfig, config)

  // Starts the beam script after the parent constructor has added the mob and applied the first
  // state.
  if (mob.getScript != null)
    mob.getScript.startScript(world, scene, null)

  protected override def defaultDirectional = true

  override def reloadState() {
    super.reloadState()
    // After every reload, sends the state's "beam" entry to the beam script.
    mob sendMessage new BeamMessage(stateConfig get "beam")
  }

  /**
   * Keeps messages on the beam mob instead of moving them to root.
   */
  protected override def forwardMessages() { }

}

object BeamPart {
  def createBeamPart(id: String) = {
    val beam = new NPCMob(id)
    beam.setScript(new ScriptHook(beam, classOf[BeamScript]))
    beam
  }
}

/**
 * Must be mixed into an AdvancedScript. Parts are keyed by name from the config's "parts" object.
 */
trait MultiSprite { this: AdvancedScript[_] =>

  def getScene(): Scene
  def getWorld(): IWorld
  def getPlayer(): Player

  def config = _config
  private var _config = JSON.`object`()
  val parts = mutable.Map[String,SpritePart]()
  /**
   * Throws until loadParts has created the parts.
   */
  def root = parts("root")

  def position = root.mob.getPosition
  def position_=(pos: Vec2D) = root.mob.setPosition(pos)

  /**
   * Gives the root's bounds in scene coordinates, shifted by the root position.
   */
  def boundBox = CollidableUtil.translate(root.mob.getBounds, root.position)

  private def jsonLoader =
    Assets.getInstance.getLoader(classOf[JSONLoader])

  // If no path, only executes createParts() to create root part,
  // which will inherit custom properties from the attached mob
  def loadParts(path: Option[String]) { path match {
      // With no path, the config is empty, so only root is created, from the attached mob when
      // there is one.
      case Some(f) => loadParts(f)
      case None =>
        _config = JSON.`object`()
        createParts()
    }
  }
  def loadParts(path: String) {
    // The config is read through the asset JSON loader, and then the parts are rebuilt.
    _config = jsonLoader.get(path)
    createParts()
  }

  protected def createPart(partConfig: JSON) = {
    // "type" picks the class and defaults to "part". Any other value throws.
    partConfig.getString("type", "part") match {
      case "part" => new SpritePart(this, partConfig, config)
      case "beam" => new BeamPart(this, partConfig, config)
      case s => throw new RuntimeException("Invalid SpritePart type: "+s)
    }
  }

  /**
   * Kills and removes the old parts first. Root is built before the others so that their anchors
   * and speed settings can find it, and one update then places everything.
   */
  private def createParts() {
    for (part <- parts.values)
      part.kill()

    parts.clear
    val scene = getScene()

    val rootConfig = config.get("parts", JSON.`object`()).get("root", JSON.`object`())
    parts("root") = getAttachedTo match {
      case npcMob: NPCMob => new SpritePart(this, npcMob, rootConfig, config)
      case _ => new SpritePart(this, rootConfig, config)
    }

    for (pair <- config.get("parts", JSON.`object`()).iterateObject) {
      if (pair.getKey != "root") {
        val part = createPart(pair.getValue)
        parts(pair.getKey) = part
      }
    }

    updateParts()
  }

  def updateParts() {
    // Sorting is ascending, so a part with updateOrder -1 updates before one with 0. This lets
    // anchors move before the parts that follow them.
    val sortedParts = parts.values.toList.sortWith {
        _.updateOrder < _.updateOrder }

    for (part <- sortedParts) {
      part.update()
    }
  }

  /**
   * Takes the union of the non-root parts' boxes, each shifted by its offset, giving bounds
   * relative to root. Root is left out because its bounds are set to this result.
   */
  def computeBounds() = {
    val boundParts = for ((key, part) <- parts if key != "root" &&
        part.boundBox.isDefined) yield part
    Rect2D.boundBoxShapes(new ArrayList(
        asJavaCollection(boundParts map {part =>
          CollidableUtil.translate(part.boundBox.get, part.offset)
        })
    ))
  }

  def setPartStates(states: (String, String)*) {
    for ((key,state) <- states) {
      parts(key).state = state
    }
    // Changing states alters the part bounds and offsets, so the root bounds are recomputed.
    root.mob.setBounds(computeBounds())
  }

  def initConfig = config.get("initialState", JSON.`object`())
  /**
   * Falls back to the current position when initialState gives none.
   */
  def initPosition = initConfig.get(cVec2D, "position", position)

  /**
   * Applies initialState to the root mob, with defaults of direction S, ETHEREAL, gravity on and
   * the current speed and alignment. A gravityMultiplier scales the existing gravity, so 10 with
   * 0.5 becomes 5. The parts are then updated and the root bounds rebuilt.
   */
  def initialize() {
    position = initPosition
    root.direction = initConfig.get(cEnum(classOf[Direction]),
        "direction", Direction.S)
    root.mob.setBaseSpeed(initConfig.getDouble("speed",
        root.mob.getBaseSpeed))
    root.mob.setPhysicalness(initConfig.get(cEnum(classOf[Physicalness]),
        "physicalness", Physicalness.ETHEREAL))
    root.mob.setWalkThroughGlitch(initConfig.getBoolean("walkThroughGlitch",
        false))
    root.mob.setWalkThrough(initConfig.optList(JSON.cInt, "walkThrough"))
    root.mob.setAlignment(initConfig.get(cEnum(classOf[Alignment]),
        "alignment", root.mob.getAlignment))
    root.mob.setCombineStepResultBoth(initConfig.getBoolean(
        "combineStepResultBoth", false))

    root.mob.setAffectedByGravity(initConfig.getBoolean("affectedByGravity",
        true))
    if (initConfig has "gravityMultiplier")
      root.mob.setPhysics(root.mob.getPhysics.setGravity(
          root.mob.getPhysics.gravity * initConfig.getDouble("gravityMultiplier")))

    if (initConfig has "tags")
      root.mob.setTags(initConfig.getList(JSON.cString, "tags"))

    updateParts()
    root.mob.setBounds(computeBounds())

  }

  def setDamaged() {
    // Marks every part's mob, so the whole composite shows the damage.
    parts.values.foreach(_.mob.setDamaged)
  }

}
