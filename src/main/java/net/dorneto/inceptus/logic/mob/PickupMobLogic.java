/*
 * Runs each tick of a dropped item on the ground. The tick first maps state -102 to 0 and runs the
 * common logic. It then picks the nearest player as an attraction target when the item does not
 * resist wealth and the inventory holds "POWER2". An item with an explicit velocity is stepped
 * along it, and an unimportant item fades after FADE_TIME. Once grounded, the item may be swapped
 * out when heart containers are disabled, and it is steered toward the target. The gravity
 * overrides keep the item hovering while evil mobs remain, then make it bounce on landing.
 */
package net.dorneto.inceptus.logic.mob;

import assets.Assets;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class PickupMobLogic extends MobLogic {
    public static final int FADE_TIME = 10000; // ms
    public static final int DEATH_DURATION = 2500; // ms

    /**
     * Caps the magnitude of the blended velocity in the attraction step. It is public and
     * non-final, so other code can change it at runtime.
     */
    public static double MAX_ATTRACTION_SPEED = 0.5;
    public static double ATTRACTION_ACCELERATION = 0.015625;

    /**
     * Held on the logic object, not on the mob. It is rewritten on every tick and is non-null only
     * while attraction applies and the mob has no explicit velocity. canFall and canSink read it,
     * so they see the value from the latest tick.
     */
    private Vec2D attractionTarget = null;

    /**
     * A landing with z-velocity below -0.2 bounces. BOUNCE_FACTOR flips the sign and scales the
     * speed, so -0.5 becomes 0.2 upward.
     */
    private static final double MAX_BOUNCE_VEL = -0.2;
    private static final double BOUNCE_FACTOR = -0.4;

    @Override
    protected boolean allowPathCorrect() {
        return false;
    }

    /**
     * Important items, and items with a pickup hook, never fade, fall or sink.
     */
    protected boolean isImportant(PickupMob mob) {
        return mob.getItem().isImportant() ||
               mob.getOnPickUp() != null;
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        PickupMob m = (PickupMob)mob;

        if (m.getState() == -102)
            m.setState(0);

        tickCommon(m, scene, world);

        if (!m.isResistWealth() &&
                world.getPlayerData().getInventory().contains("POWER2")) {
            PlayerMob target = scene.getNearestPlayer(mob.getPosition());
            if (target != null)
                attractionTarget = target.getPosition();
            else
                attractionTarget = null;
        }
        else
            attractionTarget = null;

        // While a velocity is set, the item moves by it each tick until canJump is true, then the
        // velocity is cleared. In either case, attraction is suppressed for that tick.
        if (m.getVelocity() != null) {
            if (canJump(world, m))
                m.setVelocity(null);
            else
                stepBy(m, scene, world, m.getVelocity());
            attractionTarget = null;
        }

        // After more than 10000 ms in its current state, an unimportant item enters state -1.
        if (!isImportant(m) && m.getStateDuration() > FADE_TIME) {
            m.setState(-1);
        }

        if (m.isGrounded()) {
            boolean toolBanned = false;

            toolBanned |=
                    !world.getPlayer().getEngine().getConfig()
                            .isHeartContainersEnabled();

            ItemRegistry ir = Assets.getInstance().getRegistry(ItemRegistry.class);
            JSON c = ir.getConfig();
            // This sub-table is keyed by item id, and each listed id maps to a selection of
            // replacement ids. It is consulted only while heart containers are disabled.
            c = c.get("whenHeartContainersBanned");

            if (toolBanned)
                if (c.has(m.getItem().id())) {
                    Selection<String> result = c.get(JSONUtil.cSelection(JSON.cString), m.getItem().id());
                    // The item is replaced with a random pick from the selection. It is raised by
                    // 0.25 with zero z-velocity so that it falls and lands again, with a smash
                    // particle and a break sound.
                    m.setItem(ir.get(RandUtil.choice(randomObject(m), result)).generate());
                    m.setZ(m.getZ()+0.25);
                    m.setZVelocity(0.0);

                    ParticleEffectMob smash = new ParticleEffectMob(mob.id + "-smash", 0);
                    smash.setPosition(mob.getPosition());
                    scene.addMob(smash);


                    world.playSound(SoundConfigRegistry.usageKey("/mobs/heartContainerBreak"), scene.id);
                }

            if (attractionTarget != null) {
                // Each tick adds a unit vector toward the target, scaled by 0.015625, to the
                // current velocity. From rest, the speed grows by that step each tick. Past 0.5,
                // the vector is rescaled to length 0.5 and keeps its direction.
                Vec2D attraction = attractionTarget.subtract(m.getPosition()).unit();
                Vec2D blend = m.getPhysics().velocity().add(
                        attraction.multiply(ATTRACTION_ACCELERATION));
                if (blend.magnitude() > MAX_ATTRACTION_SPEED)
                    blend = blend.multiply(MAX_ATTRACTION_SPEED / blend.magnitude());

                m.setPhysics(m.getPhysics().setVelocity(blend));
            }
        }
    }

    @Override
    public int getDeathDuration(Mob mob) {
        return DEATH_DURATION;
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        return false;
    }

    @Override
    protected boolean canFall(Mob mob) {
        ((PickupMob)mob).getItem();
        // Falling is also blocked while attraction is active.
        return !isImportant(((PickupMob)mob)) && (attractionTarget == null);
    }

    @Override
    protected boolean canSink(Mob mob) {
        ((PickupMob)mob).getItem();
        return !isImportant(((PickupMob)mob)) && (attractionTarget == null);
    }

    @Override
    protected void handleGravity(Mob mob, Scene scene, IWorld world) {
        PickupMob item = (PickupMob)mob;
        // While the item is above ground, has not yet been released, and any evil mob is present,
        // gravity is skipped and the shadow is hidden. Otherwise ignoreEvilMobs is latched true,
        // so the hold never happens again for this item. Showing the shadow marks the release, and
        // the falling sound plays once if the item is airborne above 0.3.
        if (item.getZ() > 0 && !item.isIgnoreEvilMobs() &&
                scene.getAlignedMobs(Mob.Alignment.EVIL).size() > 0) {
            if (item.hasShadow())
                item.setShadow(false);
            return;
        } else {
            item.setIgnoreEvilMobs(true);
            if (!item.hasShadow()) {
                item.setShadow(true);
                if (!item.isGrounded() && item.getZ() > 0.3)
                    world.playSound(SoundConfigRegistry.usageKey(
                            "/mobs/itemFalling"), scene.id);
            }
        }

        super.handleGravity(mob, scene, world);
    }

    @Override
    protected void handleGravityGrounded(Mob mob, Scene scene, IWorld world) {
        if (mob.getZ() != 0)
            mob.setZ(0);
        // Small downward speeds are zeroed instead of bouncing. A speed of -0.1 stops silently,
        // while an upward speed above 0.05 still plays the bounce sound.
        if (mob.getZVelocity() < MAX_BOUNCE_VEL) {
            mob.setZVelocity(mob.getZVelocity() * BOUNCE_FACTOR);
            world.playSound(SoundConfigRegistry.usageKey(
                    "/mobs/itemFallingBounce"), scene.id);
        }
        else if (mob.getZVelocity() != 0) {
            if (mob.getZVelocity() > 0.05)
                world.playSound(SoundConfigRegistry.usageKey(
                        "/mobs/itemFallingBounce"), scene.id);
            mob.setZVelocity(0);
        }
    }
}
