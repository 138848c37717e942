package net.dorneto.inceptus.scripting

import java.util.{ArrayList, Random, TreeSet}

import scala.collection.JavaConversions._
import scala.collection.IterableLike
import scala.reflect.{ClassManifest, ClassTag}
import scala.util.continuations._

import assets.{Assets, Strings}
import net.dorneto.assets.JSONLoader
import net.dorneto.gameutil._
import net.dorneto.inceptus.IWorld._
import net.dorneto.inceptus.IWorld
import net.dorneto.inceptus.LocalWorld
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry
import net.dorneto.inceptus.logic.layer._
import net.dorneto.inceptus.scripting.behavior._
import net.dorneto.inceptus.scripting.behavior.Action
import net.dorneto.inceptus.model._
import net.dorneto.inceptus.logic.mob._
import net.dorneto.inceptus.logic.mob.NPCMobLogic.IPathingCallback
import net.dorneto.inceptus.logic.layer.menu._
import net.dorneto.inceptus.model.block.Block
import net.dorneto.inceptus.model.mob._
import net.dorneto.inceptus.model.screeneffect.{ShakeScreenEffect, EffectWithDuration}
import net.dorneto.inceptus.item._
import net.dorneto.inceptus.util.IdUtils
import net.dorneto.inceptus.view.Spriter
import net.dorneto.json.JSON

import platform.PlatformAPI

/**
 * The full-powered version of the scripting language.
 *
 * Contains various methods useful for scripting in-game events.
 */
abstract class AdvancedScript[AttachedT<:GameObject]
extends AbstractScript[AttachedT]
{

  import net.dorneto.inceptus.scripting.behavior.Action._

  /**
   * The script body runs as a resumable continuation, so each call to nextFrame inside run()
   * suspends here until the next tick.
   */
  private[scripting] val action: Action = () => run()
  private[scripting] var eachFrameFun: () => Unit = null
  
  override def start() {
    // A script that has already run, or stopped partway, is reset so a second start begins run()
    // from the top instead of continuing from where it stopped.
    if (action.state != NotStarted) action.reset
    action.resume
  }

  protected var stickToPlayer = false

  def run(): Unit @cps[Unit]

  def nextFrame(): Unit @cps[Unit] = suspend()

  def exitScript(): Nothing @cps[Unit] = exit()
  
  def eachFrame(f: () => Unit) {
    eachFrameFun = f
  }

  override def tick() {
    // With no player mob the whole tick is skipped, so neither the per-frame callback nor the
    // script body advances until a player exists.
    if (getPlayerMob == null) return
    
    if (eachFrameFun != null) eachFrameFun()
    
    action.state match {
    // Once run() has completed, ticks fall through to defaultTick, which does nothing here.
    case Dead => defaultTick()
    case _ => action.resume
    }
  }
  
  private[scripting] def defaultTick() {}

  override def isFinished() = (action.state == Dead)
  
  protected def moveScript(scene: Scene) {
    setScene(scene)
    getWorld.startScript(scene, this)
  }

  // Add a version of foreach that can be used with continuations
  implicit def cpsIterable[A,Repr](xs: IterableLike[A,Repr]) = new {
    // The body can suspend, so iteration uses an explicit iterator loop rather than foreach, which
    // cannot carry a continuation.
    def cforeach[B](f: A => B @cps[Unit]): Unit @cps[Unit] = {
      val it = xs.iterator
      while (it.hasNext) f(it.next)
    }
  }
  implicit def cpsIterable[A,Repr](xs: java.util.Collection[A]) = new {
    def cforeach[B](f: A => B @cps[Unit]): Unit @cps[Unit] = {
      val it = xs.iterator
      while (it.hasNext) f(it.next)
    }
  }
  
  // A scala List cannot be treated as a Java list normally, so add a
  // converter.
  def toJavaList[A](ls: List[A]): java.util.List[A] = {
    val result = new ArrayList[A]()
    for (x <- ls) result.add(x)
    result
  }
  
  /**
   * A statement that does nothing at all, but is magically transformed by the
   * continuations plugin into a legitimate continuation-y thing that it can
   * deal with.
   *
   * Useful if you are using continuations-enabled methods inside a control
   * structure but none of the code paths actually execute a continuationy-y
   * statement. The statement <tt>while (cond) { cpsPass }</tt> <i>always</i>
   * gets turned into continuationy-pointy form as expected.
   */
  def cpsPass: Unit @cps[Unit] = {}

  /**
   * Get the arguments as they were passed to this script.
   */
  def args = getArgs

  /**
   * Get a script argument with a specific type, T.
   *
   * Ex: <tt>val n: Int = arg(0)</tt>.
   */
  def arg[T](index: Int)(implicit cls: ClassManifest[T]): T =
    getArg(index, cls.erasure).asInstanceOf[T]

  override def argTypeErr[T](arg: Any, cls: Class[T]): T = {
    // Script arguments may arrive as doubles when an Int is wanted. They are truncated toward
    // zero, so 2.9 becomes 2 and -1.5 becomes -1.
    if (classOf[Int].isAssignableFrom(cls) &&
      classOf[java.lang.Double].isAssignableFrom(arg.getClass))
      return arg.asInstanceOf[java.lang.Double].intValue.asInstanceOf[T]
    // A boxed Integer is accepted where an Int is asked for. Any other mismatch goes to the parent
    // handler.
    if (classOf[Int].isAssignableFrom(cls) &&
      classOf[java.lang.Integer].isAssignableFrom(arg.getClass))
      return arg.asInstanceOf[java.lang.Integer].asInstanceOf[T]
      
    super.argTypeErr(arg, cls)
  }
  
  def now() = getScene.getTime

  /**
   * Wait at least <i>millis</i> milliseconds before continuing.
   */
  def sleep(millis: Long): Unit @cps[Unit] = {
    val startTime = now
    while (now < startTime+millis)
      nextFrame
  }

  /**
   * Wait at least <i>ticks</i> ticks before continuing.
   */
  def sleepTicks(ticks: Int): Unit @cps[Unit] = {
    (0 until ticks) cforeach { _ =>
      nextFrame
    }
  }

  /**
   * Sleep for <i>millis</i> milliseconds, but freeze the player (so they can't,
   * for example, swing their sword or move or anything else).
   */
  def frozenPlayerSleep(millis: Long): Unit @cps[Unit] =
    withPlayerFrozen(sleep(millis))

  /**
   * Show a text box, wait for the player to close it, and then continue.
   */
  def showText(msg: String, style: String = null): Unit @cps[Unit] = {
    val textbox = new TextBoxLayer(getEngine, msg, style)
    getEngine.pushLayer(textbox)
    waitUntilTop
  }

  def inputText(defaultValue: String = null): String @cps[Unit] = {
    // If the input layer is closed without done being called, the default value is returned
    // unchanged.
    var chosenText = defaultValue
    val inputLayer = new InputEntryMenuLayer(getEngine) {
      override def done(text: String) {
        close
        chosenText = text
      }
    }
    getEngine.pushLayer(inputLayer)
    waitUntilTop
    chosenText
  }
  
  /**
   * Wait until cond becomes true.
   */
  def waitUntil(cond: => Boolean): Unit @cps[Unit] = {
    while (!cond) nextFrame
  }

  /**
   * Wait until the engine indicates that layer is on the top of the layer
   * stack, i.e. the player can act. Returns immediately if that is already
   * the case.
   */
  def waitUntilTop(): Unit @cps[Unit] =
    // Waits until the world layer is on top again. This means every layer pushed above it has been
    // removed, not only the one this method's caller pushed.
    waitUntil(getEngine.getTopLayer().isInstanceOf[WorldLayer])

  def ask(msg: String, options: List[String]): Int @cps[Unit] = {
    // Defaults to the last option, so closing the menu without choosing counts as the last entry.
    // In confirm that last entry is "no", which returns false.
    var choice = options.size-1
    val menu = new Menu(msg)
    for ((opt,i) <- options.zipWithIndex)
      menu.add(new MenuItem(opt, new MenuItem.IListener {
        override def onChoose(item: MenuItem) = { choice = i }
      }))
    getEngine.pushLayer(new MenuLayer(getEngine, menu))
    waitUntilTop
    choice
  }

  /**
   * Like showText, but with a choice of "yes" or "no" for the player, which is
   * returned.
   */
  def confirm(msg: String): Boolean @cps[Unit] =
    (ask(msg, List(Strings.get("ui/common:yes"), Strings.get("ui/common:no")))
     == 0)
  
  def confirmRef(msgRef: String): Boolean @cps[Unit] =
    confirm(Strings.get(msgRef))
  
  /**
   * Like showText, but the text box is not full-width and disappears after a
   * certain amount of time.
   */
  def getOverlayText(msg: String, style: String = null,
      modifier: TextBoxLayer => Unit = null) = {
    val textbox = new OverlayTextBoxLayer(getEngine, msg, 1.5, style)
    if (modifier != null) modifier(textbox)
    getEngine.pushLayer(textbox)
    textbox
  }
  
  def overlayText(msg: String, style: String = null,
      modifier: TextBoxLayer => Unit = null) {
    getOverlayText(msg, style, modifier)
  }

  /**
   * Teleport the player to another scene.
   *
   * The <code>sceneInit</code> callback must execute synchronously: it is
   * run when the new scene has loaded, before the transition is shown.
   */
  def teleport(target0: String, pos: Vec2D = null,
      sceneInit: Scene => Unit = null): Unit @cps[Unit] = {

    // Every "*" in the target is replaced by the player's current normalized world name before the
    // id is parsed.
    val target = if (target0.contains("*"))
      target0.replace("*", getPlayerData.getCurrentNormalizedWorldName)
    else
      target0

    // exitScript never returns, so nothing after it runs when there is no player mob.
    if (getPlayerMob == null) exitScript()
    else withPlayerFrozen { doTeleport(target, pos, sceneInit) }
    println("Teleported to " + target)
    println("(After redirects: " + getScene.id + ")")
  }

  private def reviveCompanions() {
    // Revive any dead pets
    for (pet <- getPlayerData.getPets)
      pet.setHearts(pet.getMaxHearts)
    getPlayerData.clearDeathStates
  }

  var fadeTextColor = 0x555
  var fadeColor = 0
  var plainFadeTeleport = false
  var noFadeTeleport = false
  var setSavePointOnTeleport = true
  var offerSaveOnTeleport = false

  private def doTeleport(target0: String, pos: Vec2D = null,
      sceneInit: Scene => Unit = null): Unit @cps[Unit] = {

    var target = target0
    var targetPos = pos
    // A block id is split into its parent scene id and that block's tile position. The explicit
    // pos argument is then ignored.
    if (IdUtils.getIdType(target) != "scene") {
      assert(IdUtils.getIdType(target) == "block")
      val strPos = IdUtils.idLast(target)
      targetPos = IdUtils.idVec2I(strPos).toVec2D
      target = IdUtils.parentSceneId(target)
    }

    var loaded = false
    val thisScript = this
    val oldScene = getScene

    // Each redirect reloads under the new target and recurses. The redirect position and blueprint
    // are applied at every hop, and every scene passed through is marked visited. Only the final
    // scene is entered.
    def followRedirects(l: IWorld.SceneLoadListener) {
      getWorld.loadScene(target, new IWorld.SceneLoadListener {
        override def onLoad(scene: Scene) {
          getPlayerData.setVisited(scene.id)

          if (scene.getRedirect == null) {
            getWorld.gotoScene(getLocalPlayer, target, l)
          } else {
            // target is reassigned here, so the save point set later names the scene actually
            // reached, not the one first requested.
            target = scene.getRedirect
            if (scene.getRedirectPosition != null)
              targetPos = scene.getRedirectPosition
            
            if (scene.getRedirectBlueprint != null)
              scene.getRedirectBlueprint.apply(getWorld)

            followRedirects(l)
          }
        }
      })
    }

    def doSceneMovement() {
      followRedirects(new IWorld.SceneLoadListener {
        override def onLoad(scene: Scene) {
          getPlayerData.setVisited(scene.id)
          if (setSavePointOnTeleport)
            getPlayerData.setSavePointScene(target)
          reviveCompanions()

          for (pm <- scene.getPlayerMobs) {
            if (targetPos != null) {
              pm.setPosition(targetPos)
              pm.setInitialScenePosition(targetPos)
            }
            pm.getActions.remove("push")
          }

          // Without an explicit position the save point takes wherever the scene placed the
          // player, and pets are not recreated.
          if (targetPos == null) {
            if (setSavePointOnTeleport)
              getPlayerData.setSavePointPos(scene.getPlayerMob.getPosition)
          } else {
            getLocalPlayer.recreatePetMobs(scene, getPlayerData, targetPos)
            if (setSavePointOnTeleport)
              getPlayerData.setSavePointPos(targetPos)
          }

          // When stickToPlayer is set, the script is moved into the new scene so it keeps running
          // after the old one is left.
          if (stickToPlayer) moveScript(scene)

          if (sceneInit != null) sceneInit(scene)

          // loaded only becomes true when the transition layer is removed, or immediately when
          // there is no fade. The loop below relies on this to hold the script until the player
          // can see the new scene.
          if (plainFadeTeleport) {
            getEngine.pushLayer(new FadeLayer(getEngine, 0, 0xFFFFFFFF, 1.0) {
              override def onRemoved {
                super.onRemoved
                loaded = true
              }
            })
          } else if (noFadeTeleport) {
            loaded = true
          } else {
            getEngine.pushLayer(new SceneTweenLayer(getEngine, getWorld,
                oldScene, scene.id, Direction.O, fadeColor, fadeTextColor) {
              fadeTransition = true
              override def onRemoved {
                super.onRemoved
                loaded = true
              }
            })
          }

          // Cache management and a collection run once the new scene is loaded, while the
          // transition is still on screen.
          Assets.getInstance.manageCaches()
          System.gc()
        }
      })
    }

    doSceneMovement()
    // Wait until the new scene is loaded and its transition has finished
    while (!loaded) nextFrame

    // The save offer is made only after the transition has finished, and only when the world
    // allows saving.
    if (getWorld.canSave && offerSaveOnTeleport) {
      if (confirm(Strings.get("ui/common:saveAsk"))) {
        getEngine.save(null)
        waitUntilTop
      } else cpsPass
    } else cpsPass
    nextFrame
  }

  def getInventory(): Inventory = getPlayerData.getInventory
  
  /**
   * Make the player obtain an item, with all the usual fanfare, and wait until
   * the fanfare has disappeared.
   */
  def givePlayer(item: GameItem): Unit @cps[Unit] = {
    // Handlers should be called in the following order:
    //   1. onBeforePickUp BEFORE the player obtains the item
    //   2. (player obtains item)
    //   3. onAfterPickUp AFTER the item fanfare disappears
    //   4. (pick up achievement shown if there is one)
    //   5. onPickUp
    //   6. onUse if the item is instant-use
    val logic = item.getScript
    // Runs before the player obtains the item, as the ordering comment requires.
    logic.onBeforePickUp(item, getWorld, getPlayerMob, getPlayerData,
        getPlayerMob.logicCache)
    // Items without a description get no fanfare, so onAfterPickUp runs immediately. Otherwise it
    // is deferred until the fanfare closes, while onPickUp below still runs right away.
    if (item.getDescription == null)
      logic.onAfterPickUp(item, getWorld, getPlayerMob,
          getPlayerData, getPlayerMob.logicCache)
    else
      getLocalPlayer.showNewItem(item, getPlayerMob, getScene, getWorld,
        new Runnable() {
          def run() = logic.onAfterPickUp(item, getWorld, getPlayerMob,
                  getPlayerData, getPlayerMob.logicCache)
        })

    if (item.getAchievement != null)
      PlatformAPI.setAchievement(item.getAchievement)

    logic.onPickUp(item, getWorld, getPlayerMob, getPlayerData,
        getPlayerMob.logicCache)
    if (logic.isInstantUse())
      logic.onUse(item, getWorld, getPlayerMob, getPlayerData,
          getPlayerMob.logicCache, true)

    waitUntilTop // Wait for item fanfare to disappear
  }

  /**
   * Return a pseudo-random number generator that produces a sequence of numbers
   * unique to the attached game object. This is useful when you have some
   * random elements to a scene but you would like it to be consistent between
   * visits.
   *
   * At the moment only the attached object's id is used to seed the random
   * number generator, so if your scripts are running on different objects with
   * the same id (for example constantly recreating an object with the same id
   * when the player enters a location), then this generator will produce the
   * same sequence of numbers.
   */
  def getDeterministicRandom() =
    // Seeded only by the attached object's id, with an empty id when nothing is attached. Every
    // unattached script therefore gets the same sequence.
    RandUtil.deterministicObj(if (getAttachedTo == null) "" else getAttachedTo.id)

  def win(): Unit @cps[Unit] = {
    if (getEngine.getViewService != null)
      getEngine.getViewService.forceRecordTimelapseSegment
    
    val fl = new FadeLayer(getEngine, 0xFFFFFFFF, 0x555, 0.5)

    var gol: GameLayer = null
    // A local permadeath world has its save destroyed on winning unless story mode is on.
    // Permadeath wins also skip the credits layer below.
    if (getWorld.isPermadeath && getWorld.isInstanceOf[LocalWorld]) {
      if (!getEngine.getConfig.isStoryMode) {
        getLocalPlayer.destroySave(getWorld)
      }
      gol = new PermadeathGameOverLayer(getEngine,
          PermadeathGameOverLayer.Kind.WIN)
    } else
      gol = new SaveMenuLayer(getEngine, SaveMenuLayer.Kind.WIN)
    if (getWorld.isPermadeath) {
      getEngine.pushLayer(fl.followedBy(gol))
    } else {
      getEngine.pushLayer(
          fl.followedBy(new CreditsLayer(getEngine)).followedBy(gol))
    }

    nextFrame
  }

  def questFlag(name: String) = getPlayerData.getFlag(name)
  def setQuestFlag(name: String, value: Boolean) =
    if (value) getPlayerData.setFlag(name)
    else getPlayerData.unsetFlag(name)

  def getJournal() = getPlayerData.getJournal
  def getQuest(id: String) = getJournal.getQuest(id)
  
  def giveContactSilently(contactId: String, portraitPath: String) {
    getPlayerData.addPhoneContact(contactId, portraitPath)
  }

  def giveContact(contactId: String, portraitPath: String,
                  forceShowBox: Boolean = false): Unit @cps[Unit] = {
    val hadContact = getPlayerData.hasPhoneContact(contactId)
    giveContactSilently(contactId, portraitPath)
    // An existing contact is added again silently, and the box is shown only for a new contact or
    // when forced.
    if (!forceShowBox && hadContact) ()
    else {
      val portraitConfig = Assets.getInstance.getLoader(classOf[JSONLoader])
        .get(portraitPath)
      val textbox = new NewContactLayer(getEngine, portraitConfig)
      getEngine.pushLayer(textbox)
      waitUntilTop
    }
  }
  
  /**
   * These are nesting counters, not flags. Every freeze must be matched by exactly one unfreeze,
   * and the state counts as frozen while the count is above zero.
   */
  protected[scripting] var worldFrozen = 0
  protected[scripting] var playerFrozen = 0
  
  override def isWorldFrozen() = (worldFrozen > 0)
  
  override def isPlayerFrozen() = (playerFrozen > 0)
  
  def withWorldFrozen(code: => Unit @cps[Unit]): Unit @cps[Unit] = {
    worldFrozen += 1
    code
    worldFrozen -= 1
  }
  
  def freezePlayer() {
    // Only the outermost freeze stops animation and cancels a present or tool swing. Nested
    // freezes just raise the count.
    if (playerFrozen == 0)
      for (pm <- getPlayerMobs) {
        pm.setAnimated(false)
        if (pm.getState == PlayerMob.STATE_PRESENTING ||
            pm.getState == PlayerMob.STATE_SWING_TOOL) {
          pm.setHolding(null)
          pm.setState(Mob.STATE_NORMAL)
          pm.getActions.clear()
        }
      }
    playerFrozen += 1
  }
  
  def unfreezePlayer() {
    playerFrozen -= 1
  }
  
  def withPlayerFrozen(code: => Unit @cps[Unit]): Unit @cps[Unit] = {
    freezePlayer()
    code
    unfreezePlayer()
  }

  def stopPlayerAnimation() {
    for (pm <- getScene.getPlayerMobs) pm.setAnimated(false)
  }
  
  def moveMob(mob: Mob, dir: Direction, dist0: Double): Unit @cps[Unit] = {
    val factory = new MobLogicFactory
    var dist = dist0
    val logic = mob.getLogic(factory, mob.logicCache).asInstanceOf[MobLogic]
    logic.frozenTick(mob, getScene, getWorld)
    while (dist > 0) {
      // Each frame moves at most the mob's speed. For example, a distance of 2.5 at speed 1 moves
      // 1, 1, then 0.5 over three frames. A distance of zero or less moves nothing, but frozenTick
      // still runs once.
      val stepLength = Math.min(dist, mob.getSpeed)
      val step = dir.toVec2D.multiply(stepLength)
      logic.stepBy(mob, getScene, getWorld, step)
      dist -= stepLength
      nextFrame
    }
  }
  
  def stepMob(mob: Mob, dir: Direction) = {
    val factory = new MobLogicFactory
    val logic = mob.getLogic(factory, mob.logicCache).asInstanceOf[MobLogic]
    logic.step(mob, getScene, getWorld, dir)
  }
  
  def stepMob(mob: Mob, dir: Vec2D): Boolean = {
    val factory = new MobLogicFactory
    val logic = mob.getLogic(factory, mob.logicCache).asInstanceOf[MobLogic]
    // The direction is normalized, so only its heading matters and the step length comes from the
    // logic.
    logic.step(mob, getScene, getWorld, dir.unit)
  }
  
  def stepMobBy(mob: Mob, step: Vec2D): Boolean = {
    val factory = new MobLogicFactory
    val logic = mob.getLogic(factory, mob.logicCache).asInstanceOf[MobLogic]
    val result = logic.stepBy(mob, getScene, getWorld, step)
    // The facing is updated even when stepBy returns false.
    mob.setDirectionFacing(step.nearestCardinalDirection)
    result
  }
  
  def movePlayer(dir: Direction, dist: Double, nearest: Boolean = false)
  : Unit @cps[Unit] = {
    stopPlayerAnimation()
    val pm = getPlayerMob(nearest)
    pm.setAnimated(true)
    moveMob(pm, dir, dist)
    pm.setAnimated(false)
  }
  
  def knockBack(mob: Mob, dir: Vec2D) {
    val factory = new MobLogicFactory
    val logic = mob.getLogic(factory, mob.logicCache).asInstanceOf[MobLogic]
    logic.knockBack(mob, getScene, getWorld, dir, 1, false)
  }
  
  def turnMobToFace(mob: Mob, pos: Vec2D) {
    mob.setDirectionFacing(pos.subtract(mob.getPosition).nearestCardinalDirection)
  }
  
  def turnPlayerToFace(pos: Vec2D) {
    turnMobToFace(getPlayerMob, pos)
  }
  
  def getScreenSide(pos: Vec2D): Direction = {
    // The offset from the centre is divided by the scene size so wide scenes don't bias the
    // result. For a 20x10 scene, pos (15,5) gives (5,0)/(20,10) = (0.25,0).
    val dispToCenter = pos.subtract(new Vec2D(getScene.getWidth/2.0, getScene.getHeight/2.0))
    new Vec2D(
        dispToCenter.x / getScene.getWidth,
        dispToCenter.y / getScene.getHeight
    ).nearestCardinalDirection
  }
  
  def forMillis(ms: Long)(block: => Unit @cps[Unit]): Unit @cps[Unit] = {
    val startTime = now
    // The block runs before each suspension. With ms at zero or below it never runs; otherwise it
    // runs at least once.
    while (now-startTime < ms) {
      block
      nextFrame
    }
  }
  
  def forMillisArg(ms: Long)(block: Long => Unit @cps[Unit]): Unit @cps[Unit] = {
    val startTime = now
    while (now-startTime < ms) {
      block(now-startTime)
      nextFrame
    }
  }
  
  def forMillisDt(ms: Long)(block: Long => Unit @cps[Unit]): Unit @cps[Unit] = {
    val startTime = now
    var prev = startTime
    while (now-startTime < ms) {
      // dt is measured against the previous iteration, so the first call receives 0.
      val t = now
      val dt = t-prev
      block(dt)
      prev = t
      nextFrame
    }
  }
  def doWithTimeWhile[T](block: Long => Option[T] @cps[Unit]): T @cps[Unit] = {
    val startTime = now
    var result: Option[T] = None
    // The block runs at least once. After it succeeds a further frame passes before the result is
    // returned.
    while (result.isEmpty) {
      result = block(now-startTime)
      nextFrame
    }
    result.get
  }
  def doWithDtWhile[T](block: Long => Option[T] @cps[Unit]): T @cps[Unit] = {
    var prev = now
    var result: Option[T] = None
    // As in doWithTimeWhile, the first dt passed to the block is 0.
    while (result.isEmpty) {
      val t = now
      result = block(t-prev)
      prev = t
      nextFrame
    }
    result.get
  }
  
  def fadeIn(ms: Long, color: Int = 0x00000000, whenOver: () => Unit = () => {}) {
    val fl = new FadeLayer(getEngine, color, 0xFFFFFFFF, ms/1000.0) {
      override def onRemoved {
        super.onRemoved
        whenOver()
      }
    }
    getEngine.pushLayer(fl)
  }
  def fadeOut(ms: Long, color: Int = 0x00000000, whenOver: () => Unit = () => {}) {
    val fl = new FadeLayer(getEngine, 0xFFFFFFFF, color, ms/1000.0) {
      override def onRemoved {
        super.onRemoved
        whenOver()
      }
    }
    getEngine.pushLayer(fl)
  }
  def fadeInBlocking(ms: Long, color: Int = 0x00000000): Unit @cps[Unit] = {
    var blocked = true
    val fl = fadeIn(ms, color, () => blocked = false)
    while (blocked) nextFrame //TODO waitUntil
  }
  def fadeOutBlocking(ms: Long, color: Int = 0x00000000): Unit @cps[Unit] = {
    var blocked = true
    val fl = fadeOut(ms, color, () => blocked = false)
    while (blocked) nextFrame //TODO waitUntil
  }
  def showBlack(ms: Long, color: Int = 0x00000000, whenOver: () => Unit = () => {}) {
    val bl = new BlackLayer(getEngine, color, ms/1000.0) {
      override def onRemoved {
        super.onRemoved
        whenOver()
      }
    }
    getEngine.pushLayer(bl)
  }
  def showBlackBlocking(ms: Long, color: Int = 0x00000000): Unit @cps[Unit] = {
    var blocked = true
    val bl = showBlack(ms, color, () => blocked = false)
    while (blocked) nextFrame //TODO waitUntil
  }
  def fadeInOut(ms: Long, color: Int = 0x00000000) {
    // The time is split evenly across fade, hold and fade. For example, 900 ms gives 0.3 s per
    // phase.
    getEngine.pushLayer(
      new FadeLayer(getEngine, 0xFFFFFFFF, color, ms/3000.0).followedBy(
      new BlackLayer(getEngine, color, ms/3000.0)).followedBy(
      new FadeLayer(getEngine, color, 0xFFFFFFFF, ms/3000.0)))
  }
  def fadeInOutBlocking(ms: Long, color: Int = 0x00000000): Unit @cps[Unit] = {
    fadeInOut(ms, color)
    waitUntilTop
  }
  
  def earthquakeTeleport(target: String, pos: Vec2D = null,
      beforeWarp: () => Unit @cps[Unit] = null): Unit @cps[Unit] = {
    getWorld.playSound("earthquake", getScene.id)
    getScene.setScreenEffect(new ShakeScreenEffect(getScene, 6, 6))
      
    // The floor tiles are scanned only when the first hole is picked, and the same snapshot is
    // reused for every pick.
    lazy val floorTiles = getFloorTiles
    val playerPosns = getScene.getPlayerMobs map {_.getPosition.floor}
    val r = getDeterministicRandom
    forMillis(1500) {
      val p = RandUtil.uniformChoice(r, floorTiles)
      // Tiles under the players are left solid during the shake and only become holes afterwards,
      // all at once.
      if (!(playerPosns contains p))
        getScene.getBlock(p.x, p.y).reset(Block.KIND_HOLE)
      sleep(100)
    }
    for (p <- playerPosns)
      getScene.getBlock(p.x, p.y).reset(Block.KIND_HOLE)
    
    getScene.setScreenEffect(null)
    
    for (pm <- getScene.getPlayerMobs) {
      // Players are centred on their tile so they fall through the hole directly beneath them.
      pm.setPosition(pm.getPosition.floor.toVec2D.add(0.5, 0.5))
      pm.setState(Mob.STATE_FALLING)
    }
    
    sleep(750)
    
    for (pm <- getScene.getPlayerMobs) {
      pm.setZ(SCENE_HEIGHT)
      pm.setState(Mob.STATE_NORMAL)
    }

    if (beforeWarp != null) beforeWarp() else cpsPass
        
    teleport(target, pos)
    getWorld.playSound("falling", getScene.id)
  }

  def getFloorTiles() = {
    val result = new TreeSet[Vec2I]
    for (x <- 0 until getScene.getWidth; y <- 0 until getScene.getHeight) {
      if (getScene.getBlock(x,y).isFloor) result.add(new Vec2I(x,y))
    }
    result
  }
  
  /**
   * Handy utility class for displaying text that the player has to wait for.
   *
   * Call Dialogue.say(String) to show a text box with that string.
   * <p>
   * Intended to be extended to include more interesting content, e.g. portraits
   * for each character in the dialogue
   */
  abstract protected class Dialogue {
    def say(text: String): Unit @cps[Unit]
    def emoteSay(emote: String, text: String): Unit @cps[Unit]
    
    def sayRef(key: String, args: Object*): Unit @cps[Unit] = {
      // Each line of the string sequence is shown in turn, waiting on every say.
      Strings.getSequence(key, args: _*) cforeach { line =>
        say(line)
      }
    }
    
    def emoteSayRef(emote: String, key: String, args: Object*): Unit @cps[Unit] = {
      Strings.getSequence(key, args: _*) cforeach { line =>
        emoteSay(emote, line)
      }
    }
    
    def emoteSayRandomRef(path: String): Unit @cps[Unit] = {
      // Seeded from the scene id's hash, so the same scene always picks the same entry.
      val r = new Random(getScene.id.hashCode)
      val config = RandUtil.uniformChoice(r, Strings.getJSON(path).asList())
      emoteSay(config.getString(0), config.getString(1))
    }
    
    def emoteSaySeqRef(path: String): Unit @cps[Unit] = {
      val r = new Random(getScene.id.hashCode)
      Strings.getJSON(path).asList() cforeach { config: JSON =>
        emoteSay(config.getString(0), config.getString(1))
      }
    }
  }
  class PlainDialogue extends Dialogue {
    override def say(text: String) = showText(text)
    override def emoteSay(emote: String, text: String) = say(text)
  }
  class PortraitDialogue(
      val config: JSON, val defaultEmote: String = "default")
  extends Dialogue {
    def this(configPath: String) =
      this(Assets.getInstance.getLoader(classOf[JSONLoader]).get(configPath))
    def this(configPath: String, defaultEmote: String) =
      this(Assets.getInstance.getLoader(classOf[JSONLoader]).get(configPath),
          defaultEmote)
    
    var hideName = false
    
    override def say(text: String) = emoteSay(defaultEmote, text)
    def makeLayer(emote: JSON, text: String): DialogueLayer =
      new DialogueLayer(getEngine, emote, text)
    override def emoteSay(emote: String, text: String): Unit @cps[Unit] = {
      val emoteConfig =
        // An unknown emote falls back to the default emote's config, which may itself be absent.
        if (config.has(emote)) config.get(emote)
        else config.opt(defaultEmote)
      val box = makeLayer(emoteConfig, text)
      if (hideName) box.hideName
      getEngine.pushLayer(box)
      // This waits one frame after pushing the box, not until the dialogue is closed.
      nextFrame
    }
  }

  def dialogue(): Dialogue = new PlainDialogue()
  def dialogue(configPath: String) = new PortraitDialogue(configPath)
  def dialogue(configPath: String, defaultEmote: String) =
    new PortraitDialogue(configPath, defaultEmote)
  def dialogue(config: JSON) = new PortraitDialogue(config)
  def dialogue(config: JSON, defaultEmote: String) =
    new PortraitDialogue(config, defaultEmote)

  def overlayDialogue(configPath: String) = new PortraitDialogue(configPath) {
    override def makeLayer(emote: JSON, text: String) = {
      val l = super.makeLayer(emote, text)
      l.setOverlay(true)
      l
    }
  }

  def dropBloodstain(pos: Vec2D) {
    val stain = new BloodstainMob(getScene.makeMobId,
        ((getDeterministicRandom.nextInt(4) + pos.hashCode) % 4 + 4) % 4)
    stain.setPosition(pos.add(0, 0.25))
    getScene.addMob(stain)
  }
  
  def jump(mob: Mob) {
    val logic = mob.getLogic(new MobLogicFactory, mob.logicCache).asInstanceOf[MobLogic]
    if (logic.canJump(getWorld, mob))
      mob.setZVelocity(mob.getJumpVelocity)
  }
  
  def jumpAndWait(mob: Mob): Unit @cps[Unit] = {
    jump(mob)
    val logic = mob.getLogic(new MobLogicFactory, mob.logicCache).asInstanceOf[MobLogic]
    while (!logic.canJump(getWorld, mob)) nextFrame
  }

  protected def getLogic(npc: NPCMob): NPCMobLogic = {
    val logic = npc.getLogic
    logic.set(npc, getScene, getWorld)
    logic
  }
  
  /**
   * Make <i>npc</i> perform <i>state</i> repeatedly until within <i>dist</i> of
   * the position returned by calling <i>pos</i> on each iteration.
   */
  private[scripting] def pathingLoop(npc: NPCMob, state: Int, pos: => Vec2D,
      dist0: Double)
  : Unit @cps[Unit] = {
    // The arrival radius is never less than 1.
    val dist = Math.max(1, dist0)
    var arrived = false
    // If the NPC leaves the pathing state before arriving, a fresh callback is installed and the
    // state is set again.
    while (!arrived) {
      val logic = getLogic(npc)
      logic.setPathingCallback(new IPathingCallback {
        def getTarget = pos
        // pos is re-evaluated on every check, so a moving target is followed.
        def hasArrived = (npc.getPosition distanceTo pos) <= dist
        def onArrival() { arrived = true }
      })
      npc.setState(state)
      while (!arrived && npc.getState == state) nextFrame
    }
  }
  
  /**
   * Make <i>npc</i> walk using its default pathing mode until within <i>dist</i>
   * of the position returned by calling <i>pos</i> on each iteration.
   */
  def walkToWithin(npc: NPCMob, pos: => Vec2D, dist: Double) =
    pathingLoop(npc, NPCMob.STATE_PATHING, pos, dist)
  
  /**
   * Make <i>npc</i> leap to within <i>dist</i> of the position returned by
   * calling <i>pos</i> on each iteration.
   */
  def leapToWithin(npc: NPCMob, pos: => Vec2D, dist: Double) =
    pathingLoop(npc, NPCMob.STATE_PATHING_LEAP, pos, dist)
  
  private def closeDistance(npc: NPCMob, pos: Vec2D): Unit @cps[Unit] = {
    def delta = pos.subtract(npc.getPosition)
    // Steps at the NPC's speed until within one step, then snaps exactly onto the target. The
    // movement ignores collision.
    while (delta.magnitude > npc.getSpeed) {
      val step = delta.unit.multiply(npc.getSpeed)
      npc.moveDelta(step.x, step.y)
      npc.setDirectionFacing(delta.nearestCardinalDirection)
      nextFrame
    }
    npc.setPosition(pos)
  }
  
  /**
   * Make <i>npc</i> walk using its default pathing mode all the way to the position
   * returned by calling <i>pos</i> on each iteration.
   */
  def walkTo(npc: NPCMob, pos: => Vec2D): Unit @cps[Unit] = {
    walkToWithin(npc, pos, 1)
    closeDistance(npc, pos)
  }
  
  /**
   * Make <i>npc</i> leap all the way to the position returned by calling
   * <i>pos</i> on each iteration.
   */
  def leapTo(npc: NPCMob, pos: => Vec2D): Unit @cps[Unit] = {
    leapToWithin(npc, pos, 1)
    closeDistance(npc, pos)
  }
  
  /**
   * Make <i>npc</i> walk using its default pathing mode to the nearest exit of
   * the current scene and then continue in a straight line off the edge.
   */
  def walkOff(npc: NPCMob): Unit @cps[Unit] = {
    // The exit is chosen once, from the NPC's starting position.
    val pos = getLogic(npc).getNearestExit(npc.getPosition)
    pathingLoop(npc, NPCMob.STATE_PATHING, pos, 1)
    val disp = pos.subtract(npc.getPosition)
    moveMob(npc, disp.nearestCardinalDirection, disp.magnitude)
  }

  /**
   * Make <i>npc</i> leap to the nearest exit of the current scene and then
   * continue in a straight line off the edge.
   */
  def leapOff(npc: NPCMob): Unit @cps[Unit] = {
    val pos = getLogic(npc).getNearestExit(npc.getPosition)
    pathingLoop(npc, NPCMob.STATE_PATHING_LEAP, pos, 1)
    val disp = pos.subtract(npc.getPosition)
    moveMob(npc, disp.nearestCardinalDirection, disp.magnitude)
  }

  def movePetTo(pet: PetMob, target: Vec2D): Unit @cps[Unit] = {
    val origState = pet.getState
    pet.setState(PetMob.STATE_SCRIPT_CONTROLLED)

    def pos = pet.getPosition
    def disp = target.subtract(pos)    
    pet.setDirectionFacing(disp.nearestCardinalDirection)
    nextFrame
    // X and Y are stepped separately so sliding along a wall still works. If the X step fails, the
    // Y step is not tried that frame and the pet jumps instead.
    while (target.distanceTo(pet.getPosition) > pet.getSpeed) {
      val step = disp.unit.multiply(pet.getSpeed)
      if (!stepMobBy(pet, new Vec2D(step.x, 0)) || !stepMobBy(pet, new Vec2D(0, step.y))) {
        // can't move, so try jumping
        jump(pet)
      }
      pet.setDirectionFacing(step.nearestCardinalDirection)
      nextFrame
    }
    // The pet is snapped to the exact target and its state before this call is restored.
    pet.setPosition(target)
    pet.setState(origState)
  }
  
  def burst(mob: Mob): ParticleEffectMob = burst(mob.getPosition)
  def burst(pos: Vec2D): ParticleEffectMob = {
    getWorld.playSound(SoundConfigRegistry.usageKey("/scripting/burst"),
        getScene.id)
    val burst = new ParticleEffectMob(getScene.makeMobId,
        ParticleEffectMob.EFFECT_BURST)
    burst.setPosition(pos.add(0, 0.25))
    getScene.addMob(burst)
    burst
  }
  
  def playSound(se: String) = getWorld.playSound(se, getScene.id)
  
  def createNPC[T<:NPCScript](script: Class[T], args: AnyRef*): NPCMob = {
    val npc = new NPCMob(getScene.makeMobId)
    npc.setScript(new ScriptHook(npc, script, args.toArray))
    npc
  }
  def startNPC[T<:NPCScript](script: Class[T], args: AnyRef*) = {
    val npc = createNPC(script, args: _*)
    getScene.addMob(npc)
    npc.getScript.startScript(getWorld, getScene, getActivator)
    npc
  }
  def startNPCAt[T<:NPCScript](script: Class[T], at: Vec2D, args: AnyRef*) = {
    val npc = createNPC(script, args: _*)
    npc.setPosition(at)
    getScene.addMob(npc)
    npc.getScript.startScript(getWorld, getScene, getActivator)
    npc
  }
  
  def startScript[S<:IScript[_<:GameObject]](script: Class[S], args: AnyRef*) {
    val hook = new ScriptHook(getScene, script, args.toArray)
    hook.startScript(getWorld, getScene, getActivator)
  }
  
  def shootFire(npc: NPCMob) = {
    val arrow = new ArrowMob(getScene.makeMobId, npc.getDirectionFacing,
        ArrowMob.Kind.FLAME)
    arrow.setPosition(npc.getPosition)
    arrow.setAlignment(npc.getAlignment)
    getScene.addMob(arrow)
    getWorld.playSound(SoundConfigRegistry.usageKey("/scripting/shootFire"),
        getScene.id)
    arrow
  }
  
  /**
   * Returns a floor tile near the attached game object's position.
   */
  def nearbyFloorPos(): Vec2D = {
    var pos = getAttachedToPosition
    // Tries the four cardinal neighbours anticlockwise from a per-object deterministic start. It
    // returns the attached position when none is an in-bounds floor tile.
    var d = RandUtil.uniformChoice(getDeterministicRandom, Direction.CARDINALS)
    for (_ <- 0 until Direction.CARDINALS.length) {
      val neighbor = getAttachedToPosition.add(d.toVec2D)
      if (neighbor.x >= 0 && neighbor.y >= 0 &&
          neighbor.x < getScene.getWidth && neighbor.y < getScene.getHeight) {
        val n = neighbor.floor
        if (getScene.getBlock(n.x, n.y).isFloor)
          return neighbor
      }
      d = d.nextAnticlockwise
    }
    pos
  }
  
  /**
   * Immediately removes all mobs with <tt>Alignment.EVIL</tt>.
   */
  def clearEnemies() {
    for (mob <- getScene.getMobs) {
      if (mob.getAlignment == Mob.Alignment.EVIL)
        getScene.removeMob(mob.id)
    }
  }
  
  /**
   * Cause the player to attack with their default weapon.
   */
  def playerAttack() {
    val logicFactory = new MobLogicFactory
    val logic = getPlayerMob.getLogic(logicFactory,
        getPlayerMob.logicCache).asInstanceOf[PlayerMobLogic]
    val itemReg = Assets.getInstance.getRegistry(classOf[ItemRegistry])
    val item = itemReg.get(itemReg.getConfig
        .pointer("/scripting/defaultPlayerAttackEquipment").get.asString)
        .generate()
    logic.activateTool(getWorld, getPlayerMob, item, "primaryAction")
  }

  /**
   * Find a mob in the scene that has all the given tags.
   *
   * If there are two or more such mobs, there is no guarantee which one will be
   * returned.
   */
  def findMob(tags: String*): Option[Mob] = {
    for (mob <- getScene.getMobs) {
      // With no tags given, containsAll is true for every mob, so the first mob is returned.
      if (mob.getTags.containsAll(tags))
        return Some(mob)
    }
    None
  }

  /**
   * Find and return a list of all mobs in the current scene that have all the
   * given tags.
   */
  def findMobs(tags: String*): List[Mob] =
    getScene.getMobs.filter(_.getTags.containsAll(tags)).toList

  /**
   * Find a mob with all the given tags and then call the <i>code</i> partial
   * function passing in the mob that it found.
   *
   * Handy for doing something to a mob if it exists in the scene, or doing
   * nothing if it doesn't or if it doesn't match the partial function. Usage
   * would look something like:
   *
   * <pre><code>
   * withMob("someTag") {
   *   case npc: NPCMob =>
   *     // do stuff with this mob that we only want to do if it's NPC...
   * }</code></pre>
   */
  def withMob(tags: String*)(code: PartialFunction[Mob,Unit @cps[Unit]])
  : Unit @cps[Unit] = {
    findMob(tags: _*) match {
      case Some(mob) =>
        if (code.isDefinedAt(mob)) code(mob) else cpsPass
      case None => cpsPass
    }
  }
  
  /**
   * Find the first block in the current scene that has the specified block data
   * id.
   */
  def findBlock(blockId: String): Option[Vec2I] = {
    for (x <- 0 until getScene.getWidth; y <- 0 until getScene.getHeight) {
      if (getScene.getBlock(x,y).blockConfigId == blockId)
        return Some(new Vec2I(x,y))
    }
    None
  }
  
  /**
   * Find all the blocks in the current scene that have the specified block data
   * id.
   */
  def findBlocks(blockId: String): Seq[Vec2I] =
    for (x <- 0 until getScene.getWidth;
         y <- 0 until getScene.getHeight
         if getScene.getBlock(x,y).blockConfigId == blockId)
    yield new Vec2I(x,y)

  def withMusic(music: String)(code: => Unit @cps[Unit]) = {
    val origMusic = getScene.getMusic
    getScene.setMusic(music)
    code
    getScene.setMusic(origMusic)
  }
  
  def withPalette(palette: Scene.PaletteKind)(code: => Unit @cps[Unit]) = {
    val origPalette = getScene.getPaletteKind
    getScene.setPaletteKind(palette)
    code
    getScene.setPaletteKind(origPalette)
  }

  def getVar(name: String) = {
    val gameVar = getWorld.optVar(name)
    // A missing variable and a stored JSON null both come back as None.
    if (gameVar != null && !gameVar.isNull()) Some(gameVar)
    else None
  }
  def setVar(name: String, value: Option[JSON]) {
    // None is stored as null.
    getWorld.setVar(name, value getOrElse null)
  }

  /**
   * Removes all mobs tagged "random".
   */
  def clearRandomTownNPCs() {
    for (mob <- findMobs("random")) getScene.removeMob(mob.id)
  }
  
  /**
   * Enable an earthquake screen effect for a duration of <i>duration</i>
   * milliseconds. Blocks script execution for the duration.
   */
  def earthquake(d: Direction = Direction.E, duration: Long = 1000,
      shouldPlaySound: Boolean = true)
  : Unit @cps[Unit] = {
    if (shouldPlaySound) playSound("earthquake")
    getScene.setScreenEffect(new ShakeScreenEffect(getScene, 16, 10, d))
    sleep(duration)
    getScene.setScreenEffect(null)
  } 
  
  /**
   * Enable an earthquake screen effect for a duration of <i>duration</i>
   * milliseconds. Does not block.
   */
  def nonBlockingEarthquake(d: Direction = Direction.E, duration: Long = 1000,
      shouldPlaySound: Boolean = true) {
    if (shouldPlaySound) playSound("earthquake")
    getScene.setScreenEffect(new EffectWithDuration(duration, getScene,
        new ShakeScreenEffect(getScene, 16, 10, d)))
  } 
  
  /**
   * Evaluates the <code>code</code> block when the Spriter animation finishes
   * playing.
   */
  def onAnimationFinish(sprite: Spriter)(code: => Unit) {
    val listener = new Spriter.IListener {
      def animationFinished(sprite: Spriter) {
        // The listener removes itself before running code, so code runs for one finished animation
        // only.
        sprite.events.removeListener(this)
        code
      }
    }
    sprite.events.addListener(listener)
  }
  
  def select[T](code: (()=>Option[T]@cps[Unit])*): T @cps[Unit] = {
    var result: Option[T] = None
    val actions = code.map(x => Action { () =>
      val r = x()
      // Only a branch that returns Some records its value. result.get assumes at least one branch
      // has succeeded when the runner finishes.
      if (r.isDefined) result = r
      r.isDefined
    }).toArray
    runToFinish(ParallelUntilSuccess(actions: _*))
    result.get
  }

  def join[T](code: (()=>Option[T]@cps[Unit])*)(implicit m: ClassTag[T]): List[T] @cps[Unit] = {
    // Slots for branches that never return Some keep the array default, such as null or 0, in the
    // returned list.
    val result = new Array[T](code.size)
    val actions = code.zipWithIndex.map{case (x,i) =>
      Action { () =>
        val r = x()
        if (r.isDefined) result(i) = r.get
        r.isDefined
      }}.toArray
    runToFinish(new ParallelWhileAnyRunning(actions: _*))
    result.toList
  }

  def isOutsideScene(tolerance: Double, pos0: Vec2D = null) = {
    // The tolerance widens the scene bounds on every side. With no position given, the attached
    // object's position is used.
    val pos = if (pos0 == null) getAttachedToPosition else pos0
    (pos.x < -tolerance
        || pos.y < -tolerance
        || pos.x > getScene.getWidth+tolerance
        || pos.y > getScene.getHeight+tolerance)
  }

  def waitForAnimation(spriter: Spriter): Unit @cps[Unit] = { 
    var done = false
    val l = new Spriter.IListener {
      override def animationFinished(s: Spriter) { done = true }
    }
    spriter.events.addListener(l)
    while (!done) nextFrame
    // The listener stays attached until the first finish after this call, then it is removed.
    spriter.events.removeListener(l)
  }
  
  def resetGlitchiness() = for (pm <- getPlayerMobs) pm.setGlitchiness(0)
}
