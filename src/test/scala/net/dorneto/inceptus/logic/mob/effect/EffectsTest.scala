package net.dorneto.inceptus.logic.mob.effect

import java.lang.reflect.{InvocationHandler, Method, Proxy}

import org.junit.Assert._
import org.junit.Test

import net.dorneto.inceptus.IWorld
import net.dorneto.inceptus.model.Scene
import net.dorneto.inceptus.model.mob.FloatyHeartMob
import net.dorneto.inceptus.model.mob.effect.ActiveEffect

class EffectsTest {

  @Test def timedHealingHealsEachTickUpToMaxThenRunsOut(): Unit = {
    var sounds = 0
    // Healing only plays a sound through the world; nothing else may be called.
    val world = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[IWorld]),
      new InvocationHandler {
        def invoke(p: Any, m: Method, args: Array[AnyRef]): AnyRef = {
          assertEquals("playSound", m.getName)
          sounds += 1
          null
        }
      }).asInstanceOf[IWorld]
    val scene = new Scene("scene:test:0,0", 0, 0)
    val mob = new FloatyHeartMob("mob:test:0,0:heart")
    mob.setHearts(0.5)
    val active = new ActiveEffect(Effects.get("Healing"), true, null)
    mob.getEffects.add(active)
    active.apply(world, scene, mob)

    for (_ <- 1 to HealingEffect.duration + 1)
      active.tick(world, scene, mob)

    assertEquals(2.0, mob.getHearts, 0.0)
    // Three half-heart heals reach the mob's 2 hearts; a full mob is not healed again.
    assertEquals(3, sounds)
    assertFalse(mob.getEffects.has(HealingEffect))
  }
}
