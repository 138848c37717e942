/*
 * Drives each tick of a player-controlled mob. tick re-enables scene changes and runs
 * localPlayerTick, which does push-lifting, common ticking, button hints, bleeding, bound-item
 * ticks and ledge-jump entry before it dispatches on the mob's integer state to a handler. Most
 * handlers pass through handleNormalState, which reads this player's controls and fires
 * interaction scripts, item scripts and normalMovement; each per-direction step there can fire
 * push or touch scripts on blocks. Tools, shields, lifting, dashes and lightning are modelled as
 * named Action entries that are added to and removed from the mob. The fields canChangeScene,
 * usingShieldThisTick, bloodCounter and sprinting belong to this logic object, not to the mob, so
 * every player mob ticked through the same instance shares them.
 */
package net.dorneto.inceptus.logic.mob;

import assets.Assets;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IGameControls.IPlayerControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.logic.item.IItemLogic;
import net.dorneto.inceptus.logic.mob.effect.InvertControlsEffect;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Actions;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.BulletMob;
import net.dorneto.inceptus.model.mob.DungeonMapPickupMob;
import net.dorneto.inceptus.model.mob.LiftableBlock;
import net.dorneto.inceptus.model.mob.LiftableObject;
import net.dorneto.inceptus.model.mob.LiftablePotion;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerActionSlots;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.model.mob.TeslaCoilMob;
import net.dorneto.inceptus.model.mob.ThrownLiftableMob;
import net.dorneto.inceptus.model.screeneffect.EffectWithDuration;
import net.dorneto.inceptus.model.screeneffect.ShakeScreenEffect;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class PlayerMobLogic extends DirectionalMobLogic {
    /**
     * Hearts lost in fallDeath after the player is put back at its reset position.
     */
    public static final double FALL_DAMAGE = .5;
    /**
     * Hearts lost in handleStateDiving each time diving air drops to -0.5 or below.
     */
    public static final double DROWNING_DAMAGE = .5;
    public static final int DURATION_TUNGSTEN_LIGHTNING = 400;
    /**
     * Length of dash state 14 in getStateDuration units. handleDashState stops the forward
     * acceleration after half of it (250) and returns to normal state after all of it.
     */
    public static final int DURATION_DASH = 500;
    /**
     * How long the "push" action must have run before handlePushes keeps the push-through timer
     * full and may lift a liftable mob in front.
     */
    public static final int MOB_PUSHTHROUGH_DELAY = 150;
    /**
     * Value handlePushes loads into the push-through timer. While the timer is above zero,
     * walkable lets the player pass blocking mobs marked push-through. Once pushing stops, it
     * counts down by one per tick.
     */
    public static final int PUSHTHROUGH_TICKS = 25;
    /**
     * Height a ledge jump lifts the mob to. In a ledge-jumpable scene, walkable treats jumpable
     * blocks as open once z reaches this value.
     */
    public static final double LEDGE_JUMP_Z = 1;

    /**
     * bleed runs once bloodCounter goes past this many consecutive flashing-red ticks. bleed
     * resets the counter only when it actually spills, so away from puddles a player who keeps
     * flashing bleeds once every 101 ticks.
     */
    protected static final int BLOOD_THRESHOLD = 100;
    public static final double BLEED_DAMAGE = 1 / 8d;
    /**
     * Once bleeding duration passes this value, each bleed heals half a heart instead of playing
     * the bleed sound.
     */
    public static final int BLEEDING_HEAL_TIME = 15000;

    /**
     * Scene changes through testStepOffScene happen only while this is true. Ledge-jump movement
     * and checkForDamage clear it for the length of their calls, and tick sets it back to true at
     * the start of every tick.
     */
    protected boolean canChangeScene = true;
    /**
     * triggerItemScripts clears this before running item scripts, and setUseShield sets it. If the
     * flag is still false when triggerItemScripts ends, the shield action is removed, so a shield
     * stays up only while setUseShield is called again each tick.
     */
    protected boolean usingShieldThisTick = false;
    /**
     * Consecutive ticks the mob has been flashing red. localPlayerTick zeroes it as soon as the
     * flashing stops.
     */
    protected int bloodCounter = 0;
    /**
     * localPlayerTick clears this at the start of each tick, and normalMovement sets it when it
     * picks the fast water speed. The value is passed to controlStamina at the end of the tick.
     */
    protected boolean sprinting = false;

    /**
     * Picks the control set at this mob's player index, so each player mob reads only its own
     * input.
     */
    protected IPlayerControls getControls(LocalPlayer player,
            PlayerMob pmob) {
        return player.getControls().getPlayerControls().get(
                    pmob.getPlayerIndex());
    }

    /**
     * Paired with the empty stun override below, so stunning has no effect on a player mob.
     */
    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    /**
     * Knockback tuning is read from the playerKnockback entry of the shared action constants.
     */
    @Override
    protected JSON knockbackConstants() {
        return actionConstants().get("playerKnockback");
    }

    @Override
    protected boolean everythingWalkableWithHover() {
        return false;
    }

    /**
     * If any active action has invulnerableDir and the nearest cardinal direction of opVec is the
     * opposite of the facing direction, the hit is dropped before any damage or side effect.
     */
    @Override
	public void takeDamage(Mob mob, double amount, String type, Vec2D opVec,
	        Scene scene, IWorld world, Mob attacker) {
        for (Action action : mob.getActions()) {
            if (action.config().getBoolean("invulnerableDir", false)) {
                Direction dir = opVec.nearestCardinalDirection();
                if (dir == mob.getDirectionFacing().opposite())
                    return;
            }
        }

        PlayerMob pmob = (PlayerMob)mob;

        // Under the extra-damage config every hit is doubled before the base class applies it; for
        // example, a 0.5 hit becomes 1.0.
        double multiplier = 1;
        if (world.getPlayer().getEngine().getConfig().isExtraDamage())
            multiplier = 2;

	    super.takeDamage(mob, multiplier * amount, type, opVec, scene, world, attacker);

        PlayerData pdata = world.getPlayerData();
        // Any damage that reaches this point clears glitchiness. That also turns off
        // glitchWalkable and the edge wrapping in testStepOffScene for this player, because
        // isGlitchyAt uses glitchiness as its radius.
        if (pmob.getGlitchiness() > 0) {
            pmob.setGlitchiness(0);
            world.playSound("unglitch", scene.id);
        }
	}

    /**
     * Returns false while hearts remain or when the amount is zero or negative. Otherwise it
     * applies the amount to the mob directly and starts dying; the setStateDying override throws
     * anything held first.
     */
    @Override
    protected boolean checkDeath(Mob mob, Scene scene, IWorld world, double amount) {
        if (mob.getHearts() > 0 || amount <= 0)
            return false;
        mob.takeDamage(amount);
        setStateDying(mob, scene, world);
        return true;
    }

    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
    }

    @Override
    protected boolean isFlammable() {
        return true;
    }

    @Override
    protected double getYCorrection() {
        return .25;
    }

    /**
     * Every tile counts as glitch-walkable for this mob while its glitchiness is above zero,
     * whatever x and y are.
     */
    @Override
    protected boolean glitchWalkable(IWorld world, Scene scene, Mob m, int x,
            int y) {
        return (((PlayerMob)m).getGlitchiness() > 0);
    }

    /**
     * Same as the overload below, with an empty override object.
     */
    public void activateTool(IWorld world, PlayerMob mob, GameItem item,
            String key) {
        activateTool(world, mob, item, key, JSON.object());
    }

    /**
     * Builds the action config from the item's entry for key, merged with overrides, then merged
     * again with any sub-object named after the lowercased facing direction. It adds the action
     * and sets the mob state from the config's "state": "swing" gives 1, "bow" gives 8 and
     * "dash_windup" gives 13, and localPlayerTick dispatches each of these. After that come the
     * optional shake, dash impulse, achievement, clink check and sound.
     */
    public void activateTool(IWorld world, PlayerMob mob, GameItem item,
            String key, JSON overrides) {
        JSON config = item.getConfig().get(key).overwrite(overrides);
        if (config.has(mob.getDirectionFacing().name().toLowerCase()))
            config = config.overwrite(config.get(
                        mob.getDirectionFacing().name().toLowerCase()));
        String id = config.getString("id");
        Action action = new Action(id, config,
                mob.getDirectionFacing());
        action.setEquipment(item);
        mob.getActions().add(action);

        if ("swing".equals(config.optString("state"))) {
            // Movement during a swing is allowed only if the mob was not already in state 1 and
            // the item allows it. Starting a swing while already swinging turns movement off, and
            // controlsLocked then blocks input.
            if (mob.getState() != 1 &&
                    item.isAllowsMoveDuringUse())
                mob.setMoveDuringSwing(true);
            else
                mob.setMoveDuringSwing(false);
            mob.setState(1);
        }
        else if ("bow".equals(config.optString("state")))
            mob.setState(8);
        else if ("dash_windup".equals(config.optString("state")))
            mob.setState(13);

        // A shake is added only when no screen effect is active, so quick repeated tool uses do
        // not stack shakes.
        if (action.config().getBoolean("shake", false)) {
            Scene scene = world.getScene(IdUtils.parentSceneId(mob.id));
            if (scene.getScreenEffect() == null)
                scene.setScreenEffect(new EffectWithDuration(64L, scene,
                            new ShakeScreenEffect(scene, 8, 10,
                                mob.getDirectionFacing())));
        }

        // A dash sets velocity along the facing direction, scaled by dashSpeed, with friction from
        // dashFriction (0.5 by default). For example, dashSpeed 0.3 facing east gives a velocity
        // of magnitude 0.3 along +x.
        if (action.config().has("dashSpeed")) {
            mob.setPhysics(mob.getPhysics().setVelocity(mob.
                        getDirectionFacing().toVec2D().
                        multiply(action.config()
                            .getDouble("dashSpeed")))
                    .setFriction(action.config().getDouble("dashFriction",
                            .5)));
        }

        String sound = action.config().optString("sound");
        String achievement = action.config().optString("achievement");
        if (achievement != null)
            PlatformAPI.setAchievement(achievement);
        String id2 = IdUtils.parentSceneId(mob.id);
        Scene scene2 = world.getPersist(
                Persist.Kind.SCENE).getScene(id2);
        // Checks the tile one step ahead. If that block clinks and either this action's id is not
        // one of its breaking actions or the action sets noBreaking, the block's clink sound, if
        // it has one, replaces the action sound. The player is then knocked back by 0.5 along the
        // cardinal direction pointing from the tile centre to the player.
        if (action.config().getBoolean("clinks", false)) {
            Vec2I p = mob.getPosition().add(mob.getDirectionFacing()).floor();
            Block block = scene2.getBlockBounded(p);
            if (block.getProperties().clinks() && (
                        !block.getProperties().breakingActions().contains(id)
                        || action.config().getBoolean("noBreaking", false))) {
                String s = block.getProperties().optSound("clink");
                if (s != null)
                    sound = s;
                Vec2D dpos = new Vec2D(p).add(.5, .5);
                Direction dir = mob.getPosition().subtract(dpos).
                        nearestCardinalDirection();
                knockBack(mob, scene2, world, dir.toVec2D(), .5, false);
            }
        }
        if (sound != null)
            world.playSound(sound, id2);
    }

    /**
     * Removes the action by the "id" in the item's base entry for key. It does not look at
     * overrides or direction sub-objects, so the id that activateTool used must match that base
     * id.
     */
    public void deactivateTool(IWorld world, PlayerMob mob, GameItem item,
            String key) {
        String id = item.getConfig().get(key).getString("id");
        mob.getActions().remove(id);
    }

    /**
     * Plays the raise sound only when no shield action exists yet. It then replaces every action
     * with a fresh "shield" action built from shieldAction and marks the shield as used this tick,
     * which triggerItemScripts needs in order to keep it.
     */
    public void setUseShield(IWorld world, PlayerData pdata, PlayerMob mob,
            GameItem item) {
        Actions actions = mob.getActions();

        if (!actions.has("shield")) {
            world.playSound("ice_clink", pdata.getCurrentScene());
        }
        actions.clear();
        JSON config = item.getConfig().get("shieldAction", JSON.object());
        Action action = new Action("shield", config,
                mob.getDirectionFacing());
        action.setEquipment(item);
        actions.add(action);
        usingShieldThisTick = true;
    }

    /**
     * Throws any held object in place (Direction.O) before the base reset. throwLiftedObject
     * clears holding before it calls back into this method, so the recursion stops after one
     * level. After the reset every action is cleared except a shield, so a raised shield survives
     * state changes.
     */
    @Override
    public void setStateNormal(Mob mob, Scene scene, IWorld world) {
        if (mob.getHolding() != null)
            throwLiftedObject((PlayerMob)mob, scene, world, Direction.O);
        super.setStateNormal(mob, scene, world);
        Action saved = mob.getActions().get("shield");
        mob.getActions().clear();
        if (saved != null)
            mob.getActions().add(saved);
    }

    /**
     * Throws anything held, faces south and enters state 5. localPlayerTick returns the mob to
     * normal once that state has lasted more than 3000.
     */
    public void setStateFainted(Mob mob, Scene scene, IWorld world) {
        if (mob.getHolding() != null)
            throwLiftedObject((PlayerMob)mob, scene, world, Direction.O);

        mob.setDirectionFacing(Direction.S);
        mob.setState(5);
    }

    /**
     * No pickups in state 2, which handleStatePresenting handles, or in state 4, which
     * setStateDead sets.
     */
    @Override
    protected boolean canPickup(Mob mob, Scene scene, IWorld world) {
        return mob.getState() != 2 && mob.getState() != 4;
    }

    /**
     * Runs the item-script hooks in order: onBeforePickUp, onAfterPickUp (now, or deferred),
     * onPickUp, then onUse if the item is used instantly. After that it merges map data, marks the
     * scene looted for important items and removes the pickup from whichever persist holds it.
     */
    @Override
    protected void doPickup(Mob mob, Scene scene, IWorld world,
            final PickupMob pk) {
        PlayerMob pmob = (PlayerMob)mob;
        LocalPlayer player = world.getPlayer();
        final GameItem item = pk.getItem();

        // With heart containers disabled, items listed under whenHeartContainersBanned are ignored
        // completely: no script runs and the pickup mob is not removed.
        if (!player.getEngine().getConfig().isHeartContainersEnabled()) {
            JSON items = Assets.getInstance().getRegistry(ItemRegistry.class)
                .getConfig().get("whenHeartContainersBanned");
            if (items.has(item.id()))
                return;
        }

        PlayerData pdata = world.getPlayerData();
        pdata.getInventory();

        final IItemLogic logic = item.getScript();
        logic.onBeforePickUp(item, world, mob, pdata, this);

        // For an item with a description, onAfterPickUp runs in the callback given to showNewItem,
        // while onPickUp and onUse below run immediately, so they may run before onAfterPickUp.
        // Without a description every hook runs now, in order.
        if (item.getDescription() != null)
            player.showNewItem(item, pmob, scene, world, new Runnable() {
                        public void run() {
                            logic.onAfterPickUp(item, world, mob, pdata,
                                    PlayerMobLogic.this);
                        }
                    });
        else
            logic.onAfterPickUp(item, world, mob, pdata, this);

        if (pk.getOnPickUp() != null)
            pk.getOnPickUp().startScript(world, scene, pmob);

        if (item.getAchievement() != null)
            PlatformAPI.setAchievement(item.getAchievement());

        logic.onPickUp(item, world, mob, pdata, this);
        if (logic.isInstantUse())
            logic.onUse(item, world, mob, pdata, this, false);

        // Map pickups add their mapping data, but any key the player already has keeps its current
        // value.
        if (pk instanceof DungeonMapPickupMob) {
            DungeonMapPickupMob mapmob = (DungeonMapPickupMob)pk;
            Set<String> keys = mapmob.getMappingData().keySet();
            for (String key: keys) {
                if (pdata.getMappingData(key) == null)
                    pdata.addMappingData(key,
                            mapmob.getMappingData().get(key));
            }
        }

        Persist pers = null;

        // The scene is marked looted only when no other pickup mob in it carries an important
        // item. The picked mob is skipped explicitly because it is still in the scene's mob list
        // at this point.
        if (item.isImportant()) {
            pers = world.getPersist(Persist.Kind.QUEST);
            boolean unlooted = true;
            for (Mob m: scene.getMobs()) {
                if (m == pk)
                    continue;
                if (!(m instanceof PickupMob))
                    continue;
                PickupMob pk2 = (PickupMob)m;
                if (pk2.getItem().isImportant()) {
                    unlooted = false;
                    break;
                }
            }
            if (unlooted)
                pdata.setLooted(scene.id);
        }
        // Removal first tries the quest persist (only for important items), then the map persist,
        // then the scene persist. It moves on whenever the current one has no object with the
        // pickup's id; the scene persist is used last without that check.
        if (pers == null || pers.getObject(pk.id) == null)
            pers = world.getPersist(Persist.Kind.MAP);
        if (pers == null || pers.getObject(pk.id) == null)
            pers = world.getPersist(Persist.Kind.SCENE);
        assert pers != null;
        pers.removeMob(pk.id);
    }

    /**
     * Once the presenting state has lasted more than 10000, the held item is cleared before
     * setStateNormal, so it is dropped instead of thrown as a ThrownLiftableMob.
     */
    public void handleStatePresenting(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > 10000) {
            mob.setHolding(null);
            setStateNormal(mob, scene, world);
        }
    }

    @Override
    protected String getDeathSound(Mob mob) {
        return SoundConfigRegistry.usageKey("/mobs/playerDeath");
    }

    /**
     * Rebuilds the button hints from scratch every tick. In states -5 and -6 the action keys show
     * dash, dive or nothing. CONFIRM1 shows the first reachable interaction script's icon, or a
     * generic interact hint if it has none. Other methods compare these slots against Kind.ITEM to
     * decide whether an item may use a key.
     */
    protected void updateActionSlots(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        PlayerActionSlots aslots = mob.getActionSlots();
        aslots.reset();
        if (mob.getState() == -5 || mob.getState() == -6) {
            aslots.setSlot(Key.ACTION_SWORD, PlayerActionSlots.Kind.DASH);
            aslots.setSlot(Key.ACTION_SHIELD, PlayerActionSlots.Kind.DIVE);
            aslots.setSlot(Key.ACTION_X, PlayerActionSlots.Kind.DASH);
            aslots.setSlot(Key.ACTION_Y, PlayerActionSlots.Kind.NOTHING);
            aslots.setSlot(Key.ACTION_B, PlayerActionSlots.Kind.DIVE);
        }
        List<ScriptHook> hooks = findInteractionScripts(mob, player, scene,
                world);
        if (hooks.size() > 0) {
            if (hooks.get(0).icon() != null) {
                aslots.setSlot(Key.CONFIRM1,
                        new PlayerActionSlots.CustomKind(
                            hooks.get(0).icon()));
            }
            else {
                aslots.setSlot(Key.CONFIRM1, PlayerActionSlots.Kind.INTERACT);
            }
        }
    }

    /**
     * True as soon as any mob with an opposing alignment is closer than 5 units.
     * findMobInteractionScript uses it to ignore pets while enemies are near.
     */
    protected boolean enemiesNearby(Scene scene, PlayerMob mob) {
        for (Mob m: scene.getMobs()) {
            if (!mob.getAlignment().opposes(m.getAlignment()))
                continue;
            if (mob.getPosition().distanceTo(m.getPosition()) < 5)
                return true;
        }
        return false;
    }

    /**
     * Does nothing while any potion puddle lies within 1 unit. In that case bloodCounter keeps its
     * value, so the attempt repeats every tick until the player moves away. Otherwise it resets
     * the counter and spills a particle burst and a puddle of the player's blood potion under the
     * player.
     */
    protected void bleed(PlayerMob pmob, Scene scene, IWorld world) {
        for (Mob m: scene.getMobs()) {
            if (!(m instanceof PotionPuddleMob))
                continue;
            if (m.getPosition().distanceTo(pmob.getPosition()) < 1)
                return;
        }

        bloodCounter = 0;
        ParticleEffectMob particles = new ParticleEffectMob(scene
                .makeMobId(), 66);
        particles.setPosition(pmob.getPosition().add(0, .5));
        scene.addMob(particles);

        Random rand = new Random();
        TunicPotion potion = TunicsAndPotions.randomPlayerBlood(
                world.getPlayerData(), rand);
        PotionPuddleMob puddle = new PotionPuddleMob(scene.makeMobId(),
                potion, true, false);
        puddle.setPosition(pmob.getPosition().add(0, .25));
        puddle.setAlignment(pmob.getAlignment());
        scene.addMob(puddle);

        // Past BLEEDING_HEAL_TIME of bleeding, each bleed heals half a heart, for a mob with
        // positive max hearts, instead of playing the bleed sound.
        if (pmob.getBleedingDuration() > BLEEDING_HEAL_TIME &&
                pmob.getMaxHearts() > 0) {
            heal(world, scene, pmob, .5);
            pmob.changed();
            world.playSound("pickup_heart", scene.id);
        }
        else
            world.playSound(SoundConfigRegistry.usageKey(
                    "/mobs/playerBleed"), scene.id);
    }

    /**
     * While the push action has run at least MOB_PUSHTHROUGH_DELAY, the push-through timer is
     * refilled every tick. If the mob is not already lifting (state 3) and the inventory holds
     * AMULET_OF_STRENGTH, the liftable mob that overlaps the push shape and is closest to the
     * player is lifted.
     */
    protected void handlePushes(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        Action action = mob.getActions().get("push");
        if (action != null && action.getDuration() >= MOB_PUSHTHROUGH_DELAY) {
            mob.setPushThroughTimer(PUSHTHROUGH_TICKS);

            if (mob.getState() == 3)
                return;

            if (!world.getPlayerData().getInventory().contains(
                    "AMULET_OF_STRENGTH"))
                return;

            Collidable2D acShape = CollidableUtil.translate(action.getShape(
                        mob), mob.getPosition());
            // Starting minimum; only a mob closer than this can be chosen.
            double minDist = 100000;
            Mob nearest = null;
            for (Mob m: scene.getMobs()) {
                if (!m.isLiftable())
                    continue;
                Collidable2D mobShape = CollidableUtil.translate(m.getBounds(),
                        m.getPosition());
                if (Collision2D.collide(acShape, mobShape) == null)
                    continue;
                double dist = m.getPosition().distanceTo(mob.getPosition());
                if (dist < minDist) {
                    minDist = dist;
                    nearest = m;
                }
            }
            if (nearest != null) {
                // The lifted mob is reset to state 0. Pets instead get state -102 and lose
                // swimming and their target. It is then marked lifted, held, taken out of the
                // scene, and the player enters the lifting state.
                nearest.setState(0);
                if (nearest instanceof PetMob) {
                    nearest.setState(-102);
                    ((PetMob)nearest).setSwimming(false);
                    ((PetMob)nearest).setTargetPos(null);
                }
                nearest.setLifted(true);
                mob.setHolding(nearest);
                scene.removeMob(nearest);
                setStateLifting(mob, scene, world);
            }
        }
        else {
            // Without a long enough push, the timer counts down one per tick and stops at zero.
            mob.setPushThroughTimer(Math.max(0, mob.getPushThroughTimer()-1));
        }
    }

    /**
     * Shown when a mob with a nonzero player index enters play from state -102, and when one is
     * removed because its controls went inactive.
     */
    protected void player2EnterLeaveEffect(PlayerMob mob, Scene scene,
            IWorld world) {
        ParticleEffectMob particles = new ParticleEffectMob(scene
                .makeMobId(), 69);
        particles.setPosition(mob.getPosition());
        scene.addMob(particles);
        world.playSound("p2enter", scene.id);
    }

    protected void localPlayerTick(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        // Cleared every tick, so stamina drains only if normalMovement chooses sprint speed during
        // this tick.
        sprinting = false;

        // A mob in state -102 becomes normal once, with the join effect for any player other than
        // index 0.
        if (mob.getState() == -102) {
            mob.setState(0);
            if (mob.getPlayerIndex() != 0)
                player2EnterLeaveEffect(mob, scene, world);
        }

        // A pending scene request stays only while the mob is on the tile where testStepOffScene
        // created it; leaving that tile cancels it.
        if (mob.getSceneRequest() != null) {
            if (!mob.getPosition().floor().equals(
                        mob.getSceneRequest().validAtPosition))
                mob.setSceneRequest(null);
        }

        // Push handling comes before the state switch, so a lift started here (state 3) is handled
        // by handleLiftingState in the same tick.
        handlePushes(mob, player, scene, world);

        tickCommon(mob, scene, world);
        updateActionSlots(mob, player, scene, world);

        // While the scene freezes the player, stamina and diving air are pinned at 1 and the rest
        // of the tick is skipped. Pushes, common ticking and button hints above still run.
        if (scene.isPlayerFrozen()) {
            mob.setStamina(1);
            mob.setDivingAir(1);
            return;
        }

        // A mob with a nonzero player index is removed once its controls go inactive, after
        // throwing what it holds, but only while player 0 and this mob are both alive.
        if (mob.getPlayerIndex() != 0 && !world.getPlayerData().isDead(0)
                && !mob.isDead()) {
            if (!player.getControls().getPlayerControls().get(
                        mob.getPlayerIndex()).isActive()) {
                if (mob.getHolding() != null)
                    throwLiftedObject(mob, scene, world, Direction.O);
                scene.removeMob(mob.id);
                player2EnterLeaveEffect(mob, scene, world);
                return;
            }
        }

        // Counts flashing-red ticks. Bleeding is skipped in state -5 but the count keeps growing
        // there, so bleeding can start on the first tick after leaving that state.
        if (mob.isFlashingRed()) {
            ++bloodCounter;
            if (mob.getState() != -5 &&
                    bloodCounter > BLOOD_THRESHOLD)
                bleed(mob, scene, world);
        }
        else
            bloodCounter = 0;

        final PlayerData pdata = world.getPlayerData();
        // Each non-null bound item gets onBoundTick every unfrozen tick, before the state handler
        // runs.
        for (GameItem item: pdata.getInventory().getBoundItems())
            if (item != null)
                item.getScript().onBoundTick(item, world, mob,
                        pdata, this);

        // Start a ledge jump when moving over a jumpable ledge while in phase
        Block block = scene.getBlockBounded((int)mob.getX(), (int)mob.getY());
        // Starting the jump also needs the biome to allow ledge jumps and the mob to be moving,
        // and it does not happen in states -1 or 4. All actions are cleared, so no swing or push
        // carries into the jump.
        if (mob.isInPhase() && block.getProperties().doubleJumpable() &&
                    sceneIsLedgeJumpable(scene) && mob.getDirectionMoving() != null &&
                    mob.getState() != -1 &&
                    mob.getState() != 4) {
            mob.setState(9);
            mob.getActions().clear();
        }

        // States without a case here, including every negative state and state 7, get no handler
        // from this switch.
        switch (mob.getState()) {
            case 0:
                handleNormalState(mob, player, scene, world);
                break;
            case 1:
                handleSwingToolState(mob, player, scene, world);
                break;
            case 2:
                handleStatePresenting(mob, scene, world);
                break;
            case 3:
                handleLiftingState(mob, player, scene, world);
                break;
            case 4:
                handleStateDead(mob, player, scene, world);
                break;
            case 5:
                if (mob.getStateDuration() > 3000)
                    setStateNormal(mob, scene, world);
                break;
            case 6:
                handleStateBicycling(mob, scene, world);
                break;
            case 8:
                handleBowState(mob, player, scene, world);
                break;
            case 9:
                handleStateLedgeJumping(player, mob, scene, world);
                break;
            case 13:
            case 14:
                handleDashState(mob, player, scene, world);
                break;
        }

        // Breathing control receives whether the state is anything other than -6. Stamina control
        // receives whether normalMovement chose sprint speed this tick.
        mob.controlBreathing(mob.getState() != -6);
        mob.controlStamina(sprinting);
    }

    /**
     * Runs every tick of state 9. It turns the movement to follow the block's direction, raises
     * the mob while the path ahead stays jumpable, moves it one speed step, and then lets the
     * player steer without being able to change scenes.
     */
    protected void handleStateLedgeJumping(LocalPlayer player, PlayerMob mob,
            Scene scene, IWorld world) {
        Block block = scene.getBlockBounded(mob.getPosition().floor());
        assert mob.getDirectionMoving() != null;
        BlockConfig cfg = block.blockConfig();
        // On a jumpable block with a fixed direction, moving sideways to it is turned into that
        // direction. Moving along it or against it is left unchanged.
        if (block.getProperties().doubleJumpable()) {
            Direction dir = cfg.getDirection();
            if (dir != Direction.O && mob.getDirectionMoving() != dir &&
                    mob.getDirectionMoving().opposite() != dir)
                mob.setDirectionMoving(dir);
        }

        // Example: moving east at speed 0.09375 from x 4.95 gives a destination x of 5.04375, so
        // the next tile is one column to the east.
        Vec2D dest = mob.getPosition().add(mob.getDirectionMoving().toVec2D()
                .multiply(mob.getSpeed()));
        Vec2I destTile = dest.floor();
        Block nextBlock = scene.getBlockBounded(destTile);

        // The jump continues only while the tile ahead is jumpable and the current block has a
        // direction; otherwise the mob returns to normal state.
        if (nextBlock.getProperties().doubleJumpable() &&
                cfg.getDirection() != Direction.O) {
            if (mob.getZ() < LEDGE_JUMP_Z)
                mob.setZ(LEDGE_JUMP_Z);
        }
        else
            setStateNormal(mob, scene, world);

        // If the step fails and no scene change is pending, the mob is still placed at the
        // destination, so it keeps moving across the ledge.
        if (!step(mob, scene, world, mob.getDirectionMoving())) {
            if (mob.getSceneRequest() == null)
                mob.setPosition(dest);
        }

        // Scene changes are off during the player's own steering and are restored in finally, even
        // if movement throws.
        boolean prevCanChange = canChangeScene;
        canChangeScene = false;
        try {
            normalMovement(mob, scene, world, getControls(player, mob));
        }
        finally {
            canChangeScene = prevCanChange;
        }
    }

    /**
     * After 750 the ride ends at z 0.5 in normal state. Until then the mob moves 1/32 unit per
     * tick along its facing.
     */
    protected void handleStateBicycling(PlayerMob mob, Scene scene,
            IWorld world) {
        if (mob.getStateDuration() > 750) {
            mob.setZ(.5);
            setStateNormal(mob, scene, world);
            return;
        }

        Vec2D dispV = new Vec2D(mob.getDirectionFacing().x / 32.,
                mob.getDirectionFacing().y / 32.);
        Vec2D oldPos = mob.getPosition();
        Vec2D newPos = oldPos.add(dispV);

        Block oldBlock = scene.getBlockBounded((int)oldPos.x, (int)oldPos.y);
        Block newBlock = scene.getBlockBounded((int)newPos.x, (int)newPos.y);

        // A plain floor tile accepts the move. A floor that may depend on a script accepts it only
        // when old and new positions map to the same Block object, compared by reference, so the
        // mob never rolls onto a new script-dependent tile.
        if (newBlock.isFloor() || (newBlock.isFloorMaybeScripted() &&
                oldBlock == newBlock))
            stepBy(mob, scene, world, dispV);
    }

    /**
     * Water adds interaction and item scripts plus steering on top of the base swim physics.
     */
    @Override
    protected void handleStateSwimming(Mob mob, Scene scene, IWorld world) {
        super.handleStateSwimming(mob, scene, world);
        PlayerMob pmob = (PlayerMob)mob;
        LocalPlayer player = world.getPlayer();
        triggerInteractionScripts(pmob, player, scene, world);
        triggerItemScripts(pmob, player, scene, world);
        normalMovement(pmob, scene, world, getControls(player, pmob));
    }

    /**
     * Aiming a bow moves and acts exactly like the normal state.
     */
    public void handleBowState(PlayerMob mob, LocalPlayer player, Scene scene,
            IWorld world) {
        handleNormalState(mob, player, scene, world);
    }

    /**
     * State 13 waits until the dash_windup action flashes, then switches to 14 with a swing_fire
     * action and a push along the facing direction. State 14 leaves flames, cuts thrust late or on
     * rebound, and ends after DURATION_DASH. handleNormalState skips steering in 14, so physics
     * alone moves the mob.
     */
    public void handleDashState(PlayerMob mob, LocalPlayer player, Scene scene,
            IWorld world) {
        handleNormalState(mob, player, scene, world);

        if (mob.getState() == 13) {
            if (mob.getActions().get("dash_windup").flashing()) {
                mob.getActions().remove("dash_windup");
                mob.getActions().add(new Action("swing_fire", null, mob.getDirectionFacing()));
                mob.setState(14);

                world.getPlayer().playSound("quiet_whoosh");
                // Velocity and acceleration are both set to speed along the facing direction, with
                // bounciness 0.5 and no friction, so the dash keeps speeding up until it is cut
                // off below.
                mob.setPhysics(mob.getPhysics()
                        .setVelocity(mob.getDirectionFacing()
                            .toVec2D().multiply(mob.getSpeed()))
                        .setAcceleration(mob.getDirectionFacing()
                            .toVec2D().multiply(mob.getSpeed()))
                        .setBounciness(.5)
                        .setFriction(0));
            }
        }
        else if (mob.getState() == 14) {
            dropFire(mob, world);

            // Dot product of velocity and facing. For example, facing east with velocity (-0.02,
            // 0) gives -0.02, so a bounce back counts as not forward and stops the thrust at once.
            boolean forward = mob.getPhysics().velocity().dot(
                    mob.getDirectionFacing().toVec2D())>0;

            // Once the thrust is cut, friction 0.1 lets the dash coast down.
            if (mob.getStateDuration() > DURATION_DASH / 2 || !forward)
                mob.setPhysics(mob.getPhysics().setAcceleration(
                            Vec2D.ZERO).setFriction(.1));

            if (mob.getStateDuration() > DURATION_DASH)
                setStateNormal(mob, scene, world);

            // Touch scripts of the tile under the mob fire on every dash tick, because steering,
            // and with it normalStateStep, is skipped in this state.
            Vec2I position = mob.getPosition().floor();
            triggerTouchScript(mob, scene, world, position);
        }
    }

    /**
     * Flames are placed on a half-unit grid: the position is doubled and floored, so (3.3, 4.8)
     * gives cell (6, 9). The id is built from the mob id and that cell, and if a mob with that id
     * is already in the scene nothing is dropped, which limits each mob to one flame per cell
     * while it lasts.
     */
    public void dropFire(Mob mob, IWorld world) {
        Scene scene = world.getPersist(
                Persist.Kind.SCENE).getScene(mob.getParent().id);
        Vec2I grid = mob.getPosition().multiply(2).floor();
        String id = scene.makeMobId(mob.id + "-dash-flame-"+grid.x+"-"+grid.y);
        if (scene.getMob(id) != null)
            return;

        ArrowMob pmob = new ArrowMob(id, Direction.O, ArrowMob.Kind.FLAME);
        pmob.setZ(mob.getZ());
        pmob.setPosition(mob.getPosition());
        pmob.setAlignment(mob.getAlignment());
        copyEffectsToProjectile(mob, pmob);
        scene.addMob(pmob);
        pmob.setState(-1);

        world.playSound(SoundConfigRegistry.usageKey(
                "/mobs/playerCastFire"), scene.id);
    }

    /**
     * Only actions that carry equipment are timed. When one has run longer than its duration (200
     * by default), the mob returns to normal once per call. If a key bound to that item is still
     * down and hasSecondary is not false, the item's onHold runs.
     */
    public void handleSwingToolState(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        if (mob.isMoveDuringSwing())
            handleNormalState(mob, player, scene, world);

        PlayerData pdata = world.getPlayerData();
        boolean changed = false;
        for (Action action: mob.getActions().actionList()) {
            GameItem equipment = action.getEquipment();
            if (equipment != null && action.getDuration() > action.config()
                    .getLong("duration", 200L)) {
                if (!changed) {
                    setStateNormal(mob, scene, world);
                    changed = true;
                }

                if (keyStillDown(mob, player, world, equipment) &&
                        action.config().getBoolean("hasSecondary", true))
                    equipment.getScript().onHold(equipment, world, mob, pdata,
                            this);
            }
        }
        // If no actions are left, the swing ends as well.
        if (mob.getActions().size() == 0)
            setStateNormal(mob, scene, world);
    }

    /**
     * True when any of the five action keys is bound to this exact item, compared by reference,
     * and is down on this player's controls.
     */
    public boolean keyStillDown(PlayerMob mob, LocalPlayer player,
            IWorld world, GameItem equipment) {
        IPlayerControls controls = getControls(player, mob);
        Inventory inv = world.getPlayerData().getInventory();
        for (Key key : new Key[] {
                    Key.ACTION_SWORD,
                    Key.ACTION_SHIELD,
                    Key.ACTION_X,
                    Key.ACTION_Y,
                    Key.ACTION_B
                })
            if (inv.getBinding(key) == equipment && controls.isControlDown(key))
                return true;
        return false;
    }

    /**
     * On a blocked step, the push script of the tile ahead fires if the mob changed tile during
     * the attempt or no push action exists yet. A push action is added only when facing the step
     * direction. Holding against a wall therefore fires the script once, while strafing sideways
     * into it fires it on every blocked step.
     */
    protected void normalStateStep(PlayerMob mob, Scene scene, IWorld world,
            Direction dir, IPlayerControls controls) {
        Vec2I oldpos = mob.getPosition().floor();
        Actions actions = mob.getActions();
        if (!step(mob, scene, world, dir)) {
            if (!mob.getPosition().floor().equals(oldpos) ||
                    actions.get("push") == null) {
                Vec2I p = mob.getPosition().add(dir.toVec2D()).floor();
                triggerPushScript(mob, scene, world, p);
            }
            if (actions.get("push") == null &&
                    mob.getDirectionFacing() == dir) {
                actions.add(new Action("push", dir));
            }
        }
        else {
            // A successful step ends any push and fires a touch script only when the mob enters a
            // new tile.
            if (actions.get("push") != null)
                actions.remove("push");
            if (!mob.getPosition().floor().equals(oldpos))
                triggerTouchScript(mob, scene, world, mob.getPosition().floor());
        }
    }

    /**
     * Holding STRAFE makes the mob non-directional; otherwise the base rule decides.
     */
    @Override
    public boolean isDirectional(Mob mob, Scene scene, IWorld world) {
        PlayerMob pmob = (PlayerMob)mob;
        if (getControls(world.getPlayer(), pmob).isControlDown(
                    Key.STRAFE))
            return false;
        return super.isDirectional(mob, scene, world);
    }

    /**
     * The thrown mob's id includes random(mob), so repeated throws get different ids. It always
     * has GOOD alignment, starts at z 0.5 and moves in dir; Direction.O is used for drops in
     * place.
     */
    public void throwLiftedObject(PlayerMob mob, Scene scene, IWorld world,
            Direction dir) {
        ThrownLiftableMob tmob = new ThrownLiftableMob(mob.id +
                "-thrown-" + Double.toString(random(mob)), mob.getHolding(), dir);
        tmob.setAlignment(Mob.Alignment.GOOD);
        tmob.setPosition(mob.getPosition());
        tmob.setZ(.5);
        // A held player mob gets the thrower's initial scene position.
        if (mob.getHolding() instanceof PlayerMob) {
            ((PlayerMob)mob.getHolding()).setInitialScenePosition(
                    mob.getInitialScenePosition());
        }
        copyEffectsToProjectile(mob, tmob);
        scene.addMob(tmob);
        // Holding is cleared before setStateNormal, so that call does not try to throw again.
        mob.setHolding(null);

        setStateNormal(mob, scene, world);
        world.playSound(SoundConfigRegistry.usageKey(
                "/mobs/playerThrow"), scene.id);
    }

    /**
     * Ends lifting if nothing is held. Otherwise the mob can interact and walk, and then the
     * action keys are checked in a fixed order: an item whose combined use succeeds consumes the
     * held object, and otherwise the first key pressed this tick throws it.
     */
    public void handleLiftingState(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        if (mob.getHolding() == null) {
            setStateNormal(mob, scene, world);
            return;
        }
        triggerInteractionScripts(mob, player, scene, world);
        IPlayerControls controls = getControls(player, mob);
        normalMovement(mob, scene, world, controls);
        // While CONFIRM1 is down and its slot is not an item slot, action keys are ignored, so a
        // held interaction press cannot also throw.
        if (mob.getActionSlots().slot(Key.CONFIRM1) !=
                PlayerActionSlots.Kind.ITEM &&
                controls.isControlDown(Key.CONFIRM1))
            return;

        PlayerData pdata = world.getPlayerData();
        Inventory inv = pdata.getInventory();
        for (Key key : new Key[] {
                    Key.ACTION_SWORD,
                    Key.ACTION_SHIELD,
                    Key.ACTION_X,
                    Key.ACTION_Y,
                    Key.ACTION_B
                }) {
            boolean key_down = controls.isControlDown(key);
            boolean key_changing = controls.isControlChanging(key);
            GameItem item = inv.getBinding(key);
            // onCombinedUse receives whether the key was just pressed. When it returns true, the
            // held object is cleared instead of thrown and no later keys are checked.
            if (item != null && controls.isControlDown(key) &&
                    item.getScript().hasCombinedUse() &&
                    item.getScript().onCombinedUse(item, world, mob, pdata,
                        this, key_changing)) {
                mob.setHolding(null);
                setStateNormal(mob, scene, world);
                break;
            }
            else if (key_down && key_changing) {
                // Throws along the facing direction if an arrow key moved the mob this tick
                // (animated), otherwise in place with Direction.O.
                throwLiftedObject(mob, scene, world, mob.isAnimated() ?
                        mob.getDirectionFacing() : Direction.O);
                return;
            }
        }
    }

    /**
     * Chooses the base speed from phase, burden and water state, switches between swimming and
     * diving, runs water loot scripts, then takes one step per held arrow key and updates the
     * animated flag and push action.
     */
    protected void normalMovement(PlayerMob mob, Scene scene, IWorld world,
            IPlayerControls controls) {
        // Out of phase, speed is 0.25 regardless of state.
        if (!mob.isInPhase()) {
            mob.setBaseSpeed(0.25);
        }
        else {
            boolean burdened = mob.getState() == -2;
            if (!burdened) {
                for (Action action : mob.getActions()) {
                    if (action.config().getBoolean("burdenUser", false)) {
                        burdened = true;
                        break;
                    }
                }
            }
            // Burdened (state -2, or any action with burdenUser) means 0.046875. In states -5 and
            // -6, holding SWORD or X with canSwim true and stamina not overspent gives 0.09375 and
            // turns on sprint; otherwise 0.046875. Everywhere else it is 0.09375, so sprinting in
            // water matches land speed.
            if (burdened) {
                mob.setBaseSpeed(0.046875);
            } else if (mob.getState() == -6 ||
                    mob.getState() == -5) {
                if (canSwim(mob, scene, world) && (
                            controls.isControlDown(Key.ACTION_SWORD) ||
                            controls.isControlDown(Key.ACTION_X)) &&
                        !mob.isStaminaOverspent()) {
                    mob.setBaseSpeed(0.09375);
                    sprinting = true;
                }
                else
                    mob.setBaseSpeed(0.046875);
            }
            else {
                mob.setBaseSpeed(0.09375);
            }
        }

        // Taken together: in state -6 with neither SHIELD nor B down the mob is set to swimming,
        // and in state -5 with either key down and diving air above zero it is set to diving. Both
        // need canSwim.
        if (canSwim(mob, scene, world)) {
            if (!((controls.isControlDown(Key.ACTION_SHIELD) ||
                    controls.isControlDown(Key.ACTION_B)) &&
                    mob.getState() == -5 &&
                    mob.getDivingAir() > 0) && 
                    !(controls.isControlDown(Key.ACTION_SHIELD) ||
                    controls.isControlDown(Key.ACTION_B)) &&
                    mob.getState() == -6)
                setStateSwimming(mob, scene, world);
            else if ((controls.isControlDown(Key.ACTION_SHIELD) ||
                    controls.isControlDown(Key.ACTION_B))
                    && mob.getState() == -5 &&
                    mob.getDivingAir() > 0)
                setStateDiving(mob, scene, world);
        }

        // In state -6 the tile's on-loot script starts and is then removed, unless its script name
        // contains "Teleport", in which case it stays on the block.
        if (mob.getState() == -6) {
            Vec2I pos = mob.getPosition().floor();
            Block block = scene.getBlockBounded(pos.x, pos.y);
            if (block.getOnLoot() != null) {
                block.getOnLoot().startScript(world, scene, mob);
                if (!block.getOnLoot().getScriptName().contains("Teleport"))
                    block.setOnLoot(null);
            }
        }

        // During a ledge jump with no pending scene change, input opposite the jump direction is
        // ignored.
        Direction norun = null;
        if (mob.getState() == 9 &&
                mob.getDirectionMoving() != null && mob.getSceneRequest() ==
                null)
            norun = mob.getDirectionMoving().opposite();

        boolean animate = false;
        // Each arrow key gets its own step, so UP and RIGHT together take a north step and then an
        // east step in the same tick. mobDir reverses each one under InvertControlsEffect.
        if (!controlsLocked(scene, mob)) {
            if (controls.isControlDown(Key.UP) && norun != Direction.N) {
                normalStateStep(mob, scene, world, mobDir(mob, Direction.N),
                        controls);
                animate = true;
            }
            if (controls.isControlDown(Key.DOWN) && norun != Direction.S) {
                normalStateStep(mob, scene, world, mobDir(mob, Direction.S),
                        controls);
                animate = true;
            }
            if (controls.isControlDown(Key.RIGHT) && norun != Direction.E) {
                normalStateStep(mob, scene, world, mobDir(mob, Direction.E),
                        controls);
                animate = true;
            }
            if (controls.isControlDown(Key.LEFT) && norun != Direction.W) {
                normalStateStep(mob, scene, world, mobDir(mob, Direction.W),
                        controls);
                animate = true;
            }
        }

        // Animated means at least one arrow key was acted on this tick, even if every step was
        // blocked.
        if (animate != mob.isAnimated()) {
            mob.setAnimated(animate);
        }

        // A push is dropped once the mob no longer faces the push direction.
        Action pushAction = mob.getActions().get("push");
        if (pushAction != null) {
            if (pushAction.getDirection() != mob.getDirectionFacing())
                mob.getActions().remove("push");
        }
    }

    /**
     * Negative diving air, which handleStateDiving allows down to -0.5, is raised back to zero on
     * entering the swimming state.
     */
    @Override
    protected void setStateSwimming(Mob mob, Scene scene, IWorld world) {
        super.setStateSwimming(mob, scene, world);
        PlayerMob pmob = (PlayerMob)mob;
        pmob.setDivingAir(Math.max(0, pmob.getDivingAir()));
    }

    /**
     * Applies every swimming behaviour, then deals DROWNING_DAMAGE and resets air to 0 whenever
     * air has fallen to -0.5 or below. The damage therefore repeats each time the air runs down
     * again.
     */
    @Override
    protected void handleStateDiving(Mob mob, Scene scene, IWorld world) {
        handleStateSwimming(mob, scene, world);
        if (((PlayerMob)mob).getDivingAir() <= -.5) {
            takeDamage(mob, DROWNING_DAMAGE, "drowning", new Vec2D(0, 0),
                    scene, world, null);
            ((PlayerMob)mob).setDivingAir(0);
        }
    }

    /**
     * Input is locked during a swing that does not allow movement, and while a kamikaze bomb owned
     * by this mob's player index is in the scene.
     */
    protected boolean controlsLocked(Scene scene, PlayerMob mob) {
        if (mob.getState() == 1 &&
                !mob.isMoveDuringSwing())
            return true;
        for (Mob m: scene.getMobs())
            if (m instanceof BombMob) {
                BombMob bomb = (BombMob)m;
                if (bomb.getKind() == BombMob.Kind.KAMIKAZE &&
                        bomb.getOwner() != null &&
                        bomb.getOwner() == mob.getPlayerIndex())
                    return true;
            }
        return false;
    }

    /**
     * Under InvertControlsEffect every input direction is reversed; for example, UP steps south.
     */
    protected Direction mobDir(Mob mob, Direction dir) {
        if (mob.getEffects().has(InvertControlsEffect.instance()))
            return dir.opposite();
        return dir;
    }

    /**
     * The probe zone is the mob's bounds shifted by one bounding-box width or height toward the
     * facing direction; a 0.5 by 0.5 box facing north shifts by (0, -0.5). Among overlapping mobs
     * that have an interact script, the one nearest by centre distance, and closer than 100, wins.
     * Pets are skipped while enemies are nearby.
     */
    public ScriptHook findMobInteractionScript(PlayerMob mob,
            LocalPlayer player, Scene scene, IWorld world) {
        Rect2D bbox = Rect2D.boundBox(mob.getBounds());
        Direction dir = mob.getDirectionFacing();
        Vec2D ofs = new Vec2D(bbox.w * dir.x, bbox.h * dir.y);
        Collidable2D zone = CollidableUtil.translate(mob.getBounds(),
                mob.getPosition().add(ofs));
        boolean danger = enemiesNearby(scene, mob);
        ScriptHook script = null;
        double nearest = 100;
        mobs:for (Mob m: scene.getMobs())
        {
            if (m instanceof PetMob && danger)
                continue mobs;
            if (Collision2D.collide(CollidableUtil.translate(
                            m.getBounds(), m.getPosition()), zone) == null)
                continue;
            if (m.getOnInteract() == null)
                continue;
            ScriptHook script2 = m.getOnInteract();
            double dist = m.getPosition().subtract(mob.getPosition()).magnitude();
            if (dist < nearest) {
                script = script2;
                nearest = dist;
            }
        }
        return script;
    }

    /**
     * Tries the block ahead, then the block underfoot, then the nearest mob, and stops at the
     * first hit. The list therefore holds at most one hook and is empty when none is found.
     */
    public List<ScriptHook> findInteractionScripts(
            PlayerMob mob, LocalPlayer player, Scene scene, IWorld world) {
        List<ScriptHook> list = new ArrayList();
        Vec2I pos = mob.getPosition().floor();
        Vec2I fpos = pos.add(mob.getDirectionFacing());

        ScriptHook onPlayerInteract = scene.getBlockBounded(fpos.x, fpos.y)
            .getOnPlayerInteract();
        if (onPlayerInteract != null) {
            list.add(onPlayerInteract);
            return list;
        }

        onPlayerInteract = scene.getBlockBounded(pos.x, pos.y)
            .getOnPlayerInteract();
        if (onPlayerInteract != null) {
            list.add(onPlayerInteract);
            return list;
        }

        onPlayerInteract = findMobInteractionScript(mob, player, scene, world);
        if (onPlayerInteract != null) {
            list.add(onPlayerInteract);
            return list;
        }

        return list;
    }

    public void triggerInteractionScripts(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        IPlayerControls controls = getControls(player, mob);

        // Fires only on the press of CONFIRM1 (down and changing), so holding the button does not
        // run scripts again each tick.
        if (controls.isControlDown(Key.CONFIRM1) &&
                controls.isControlChanging(Key.CONFIRM1)) {
            for (ScriptHook hook: findInteractionScripts(mob, player, scene,
                        world)) {
                hook.startScript(world, scene, mob);
            }
        }
    }

    public void triggerItemScripts(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        IPlayerControls controls = getControls(player, mob);
        // Cleared before the item scripts run, so only a setUseShield call during this pass keeps
        // the shield up.
        usingShieldThisTick = false;
        Action shieldAction = mob.getActions().get("shield");
        boolean dashing = mob.getState() == 13 ||
            mob.getState() == 14;
        PlayerData pdata = world.getPlayerData();
        Inventory inv = pdata.getInventory();

        // When CONFIRM1 is held and its slot is not an item slot, CONFIRM1 belongs to interaction
        // and no item key is processed at all this tick, releases included.
        if (mob.getActionSlots().slot(Key.CONFIRM1) ==
                PlayerActionSlots.Kind.ITEM ||
                !controls.isControlDown(Key.CONFIRM1)) {
            for (Key key : inv.getBoundKeys()) {
                boolean key_down = controls.isControlDown(key);
                boolean key_changing = controls.isControlChanging(key);
                GameItem item = inv.getBinding(key);
                if (item == null)
                    continue;
                // With a shield up, only the shield's own item and items flagged useWithShield are
                // used or released.
                if (shieldAction != null && shieldAction.getEquipment() !=
                        item && !item.getConfig().getBoolean(
                            "useWithShield", false))
                    continue;

                if (key_down) {
                    // A use needs three things: not dashing, unless the item has useWithDash;
                    // state 0, state -5 or a dash state; and the key's slot showing an item, or
                    // the item being usableInWater. In state -5, updateActionSlots puts non-item
                    // hints on every action key, so only usableInWater items fire there.
                    if ((!dashing ||
                                item.getConfig().getBoolean(
                                "useWithDash", false)) &&
                            (mob.getState() == 0 ||
                             mob.getState() == -5 ||
                             dashing) && (
                            mob.getActionSlots().slot(key) ==
                                PlayerActionSlots.Kind.ITEM ||
                            item.getConfig().getBoolean("usableInWater",
                                false)))
                    {
                        item.getScript().onUse(item, world, mob, pdata, this,
                                key_changing);
                    }
                }
                else
                    item.getScript().onRelease(item, world, mob, pdata, this);
            }
        }

        // Drop the shield unless an item script kept it up this tick
        if (!usingShieldThisTick && mob.getActions().get("shield") != null)
            mob.getActions().remove("shield");
    }

    /**
     * Starts the onPlayerPush script of the block at pos, if it has one.
     */
    public void triggerPushScript(PlayerMob mob, Scene scene, IWorld world,
            Vec2I pos) {
        LocalPlayer player = getLocalPlayer(mob, world);
        ScriptHook onPlayerPush = scene.getBlockBounded(pos.x, pos.y)
            .getOnPlayerPush();
        if (onPlayerPush != null)
            onPlayerPush.startScript(world, scene, mob);
    }

    /**
     * Starts the onPlayerTouch script of the block at pos, if it has one.
     */
    public void triggerTouchScript(PlayerMob mob, Scene scene, IWorld world,
            Vec2I pos) {
        LocalPlayer player = getLocalPlayer(mob, world);
        ScriptHook onPlayerTouch = scene.getBlockBounded(pos.x, pos.y)
            .getOnPlayerTouch();
        if (onPlayerTouch != null)
            onPlayerTouch.startScript(world, scene, mob);
    }

    public LocalPlayer getLocalPlayer(PlayerMob mob, IWorld world) {
        return world.getPlayer();
    }

    /**
     * Interaction scripts run before item scripts. Steering is skipped in states 7 and 14; in
     * state 14 the dash physics move the mob. A push is dropped if no arrow key was acted on.
     */
    public void handleNormalState(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
        IPlayerControls controls = getControls(player, mob);
        triggerInteractionScripts(mob, player, scene, world);
        triggerItemScripts(mob, player, scene, world);

        if (mob.getState() != 7 && mob.getState() !=
                14)
            normalMovement(mob, scene, world, controls);

        if (!mob.isAnimated() && mob.getActions().get("push") != null)
            mob.getActions().remove("push");
    }

    /**
     * A reduced tick that reads no controls. After common ticking it only times out presenting, or
     * in state 0, while animated and facing a real direction, keeps stepping along the facing.
     */
    public void predictTick(PlayerMob mob, Player player, Scene scene,
            IWorld world) {
        tickCommon(mob, scene, world);

        if (mob.getState() == 2)
            handleStatePresenting(mob, scene, world);
        else if (mob.getState() == 0 && mob.isAnimated()
                && mob.getDirectionFacing() != Direction.O)
            step(mob, scene, world, mob.getDirectionFacing());
    }

    /**
     * Every tick starts with scene changes allowed, whatever value an earlier call left in
     * canChangeScene.
     */
    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        PlayerMob pmob = (PlayerMob)mob;
        LocalPlayer player = world.getPlayer();

        this.canChangeScene = true;
        localPlayerTick(pmob, player, scene, world);
    }

    /**
     * Horizontal movement takes priority: dx -0.1 with dy 0.3 gives W, and zero for both gives O.
     */
    private static Direction getDirection(double dx, double dy) {
        if (dx < 0)
            return Direction.W;
        else if (dx > 0)
            return Direction.E;
        else if (dy < 0)
            return Direction.N;
        else if (dy > 0)
            return Direction.S;
        else
            return Direction.O;
    }

    @Override
    protected boolean offSceneStepResult() {
        return false;
    }

    /**
     * Checks pos against each player mob's position and against copies shifted by one scene width
     * or height in each cardinal direction, using that player's glitchiness as the radius. In a 20
     * by 15 scene, a player at (19.5, 7) with glitchiness 2 also covers (-0.5, 7), so (0.5, 7), 1
     * away, matches. Glitchiness of zero never matches.
     */
    private boolean isGlitchyAt(Scene scene, Vec2D pos) {
        Vec2D sceneSize = new Vec2D(scene.getWidth(), scene.getHeight());
        for (PlayerMob pmob : scene.getPlayerMobs()) {
            for (Direction dir : Direction.CARDINALS_WITH_O)
                if (pmob.getPosition().add(
                            dir.toVec2D().piecewiseMultiply(sceneSize)).
                        distanceTo(pos) < pmob.getGlitchiness())
                    return true;
        }
        return false;
    }

    @Override
    protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world,
            double dx, double dy) {
        if (super.testStepOffScene(mob, scene, world, dx, dy)) {
            // Wrapping and scene requests need canChangeScene and a non-physical move; otherwise
            // the step is simply reported as off-scene.
            if (canChangeScene && !physicalMovement) {
                Direction dir = getDirection(dx, dy);
                // While glitching near this position, the player wraps to the opposite edge of the
                // same scene instead of leaving it, unless standing on a glitch block: a glitch
                // floor on the edge is a door the missinglasses open, and leads on as a door does.
                // For example, in a 20-wide scene, a player at x=19.9 stepping dx=0.2 east lands at
                // 19.9 - 20 + 0.2 = 0.1. Returning false lets the step count as on-scene.
                if (isGlitchyAt(scene, mob.getPosition()) && !scene.getBlockBounded(
                        (int) mob.getX(), (int) mob.getY()).isGlitch()) {
                    mob.setPosition(mob.getPosition().add(
                                scene.getWidth() * -dir.x + dx,
                                scene.getHeight() * -dir.y + dy));
                    return false;
                } else {
                    // Without a walkable link in that direction nothing is requested, and the step
                    // still reports off-scene.
                    final String sceneId = scene.getSceneLink(dir);
                    if (sceneId != null && scene.isSceneLinkWalkable(dir)) {
                        assert mob instanceof PlayerMob;
                        final PlayerMob pmob = (PlayerMob)mob;
                        // A request for this scene is already pending, so pressing into the edge
                        // again does not add another one.
                        if (pmob.hasSceneRequest(sceneId))
                            return true;
                        // The request is tied to the current tile, and localPlayerTick drops it if
                        // the mob leaves that tile. Its Runnable starts the scene tween, and the
                        // listener repositions the arriving mobs when the new scene loads.
                        pmob.getActions().remove("push");
                        pmob.setDirectionMoving(dir);
                        pmob.setSceneRequest(new PlayerMob.SceneRequest(sceneId,
                                    pmob.getPosition().floor(), false,
                                    new Runnable() {
                            public void run() {
                                world.getPlayer().sendSceneTween(scene, sceneId,
                                        dir, new IWorld.SceneLoadListener() {
                                    public void onLoad(Scene newScene) {
                                        for (PlayerMob pmob:
                                                newScene.getPlayerMobs()) {
                                            // Each player mob in the new scene takes the same
                                            // step, then is wrapped to the opposite edge, half a
                                            // unit inside. Moving east from x 19.95 by 0.1 in a
                                            // 20-wide scene gives 20.05 - 20 + 0.5 = 0.55. Moving
                                            // west adds the new scene's width minus 0.5.
                                            pmob.getActions().remove(
                                                    "push");
                                            pmob.moveDelta(dx, dy);
                                            if (dx < 0)
                                                pmob.move(pmob.getX() +
                                                        newScene.getWidth() -
                                                        .5,
                                                        pmob.getY());
                                            else if (dx > 0)
                                                pmob.move(pmob.getX() -
                                                        scene.getWidth() +
                                                        .5,
                                                        pmob.getY());
                                            if (dy < 0)
                                                pmob.move(pmob.getX(),
                                                        pmob.getY() +
                                                        newScene.getHeight() - .5);
                                            else if (dy > 0)
                                                pmob.move(pmob.getX(),
                                                        pmob.getY() -
                                                        scene.getHeight() + .5);

                                            // The respawn point snaps to the tile centre, so
                                            // (0.55, 7.3) becomes (0.5, 7.5). On a lockable block
                                            // it moves one tile along that block's direction when
                                            // that tile is floor.
                                            Vec2D p = pmob.getPosition();
                                            p = new Vec2D((int)p.x + .5,
                                                    (int)p.y + .5);
                                            Block block = newScene.
                                                getBlockBounded((int)p.x,
                                                        (int)p.y);
                                            if (block.isLockable()) {
                                                Vec2I ppos = p.floor().add(
                                                            block.getDirection());
                                                if (newScene.getBlockBounded(ppos)
                                                        .isFloor())
                                                    p = ppos.toVec2D().add(
                                                            .5, .5);
                                            }
                                            pmob.setInitialScenePosition(p);
                                        }

                                        // Recruited pets are placed at the first player mob's
                                        // position minus the step delta, one step behind on the
                                        // entry side.
                                        for (Mob mob: newScene.getMobs()) {
                                            if (mob instanceof PetMob) {
                                                PetMob pet = (PetMob)mob;
                                                if (pet.getPet().isRecruited())
                                                    pet.setPosition(
                                                        newScene.getPlayerMob()
                                                        .getPosition()
                                                        .add(-dx, -dy));
                                            }
                                        }
                                    }
                                });
                            }
                        }));
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the base check on the mob instance currently stored in the scene persist and skips it
     * if none is found. Scene changes are off during the check, and the flag is set back to true
     * afterwards rather than to its previous value.
     */
    @Override
    protected void checkForDamage(Mob mob, Scene scene, IWorld world) {
        Mob m2 = world.getPersist(Persist.Kind.SCENE).
            getMob(mob.id);
        if (m2 == null)
            return;
        canChangeScene = false;
        try {
            super.checkForDamage(m2, scene, world);
        }
        finally {
            canChangeScene = true;
        }
    }

    /**
     * A fall puts the player back at its reset position and returns it to normal state, throwing
     * any held object. It then costs FALL_DAMAGE, which takeDamage doubles under the extra-damage
     * config.
     */
    @Override
    protected void fallDeath(Mob mob, Scene scene, IWorld world) {
        ((PlayerMob)mob).resetPosition();
        this.setStateNormal(mob, scene, world);
        takeDamage(mob, FALL_DAMAGE, "falling", new Vec2D(0, 0), scene,
                world, null);
    }

    @Override
    public boolean setJumping(IWorld world, Mob mob, int frames) {
        // The jump sound plays only when the base class actually starts the jump.
        if (super.setJumping(world, mob, frames)) {
            world.playSound(SoundConfigRegistry.usageKey("/mobs/playerJump"),
                    IdUtils.parentSceneId(mob.id));
            return true;
        }
        return false;
    }

    /**
     * Any action marked invulnerable blocks damage. So do being out of phase, states 2, 4 and 14,
     * and a frozen scene, on top of the base rules.
     */
    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        for (Action action: mob.getActions())
            if (action.config().getBoolean("invulnerable", false))
                return false;
        return (super.canTakeDamage(mob, scene, world) &&
            ((PlayerMob)mob).isInPhase() && mob.getState() != 2 &&
            mob.getState() != 4 &&
            mob.getState() != 14 &&
            !scene.isPlayerFrozen());
    }

    /**
     * Out of phase, or in states 4, 7 or 2, the player does not fall, whatever the base class
     * says.
     */
    @Override
    protected boolean canFall(Mob mob) {
        return (((PlayerMob)mob).isInPhase() && super.canFall(mob) &&
            mob.getState() != 4 &&
            mob.getState() != 7 &&
            mob.getState() != 2);
    }

    /**
     * States 4, 7 and 2 also keep the player from sinking.
     */
    @Override
    protected boolean canSink(Mob mob) {
        return (super.canSink(mob) &&
            mob.getState() != 4 &&
            mob.getState() != 7 &&
            mob.getState() != 2);
    }

    /**
     * For grounded, non-physical movement outside state 7, holes and deep water block the step,
     * and so does water when canSwim is false. Airborne or physics-driven movement goes straight
     * to the base rule.
     */
    @Override
    protected boolean walkableIgnoringCurrentPos(IWorld world, Scene scene,
            Mob mob, double toX, double toY) {
        Block block = scene.getBlockBounded((int)toX, (int)toY);

        if (!physicalMovement && mob.isGrounded() &&
                mob.getState() != 7) {
            if (block.isHole() ||
                    block.isDeepWater())
                return false;
            if (block.isWater() && !canSwim(mob, scene, world))
                return false;
        }
        return super.walkableIgnoringCurrentPos(world, scene, mob, toX, toY);
    }

    /**
     * Out of phase everything is walkable, and at ledge height in a ledge scene jumpable blocks
     * open. A blocking mob whose bounding box contains the target point stops the step, with two
     * exceptions. In state 14, push-through and liftable mobs are passed. While the push-through
     * timer runs, push-through mobs are passed.
     */
    @Override
    protected boolean walkable(IWorld world, Scene scene, Mob mob,
            double toX, double toY) {
        if (!((PlayerMob)mob).isInPhase())
            return true;
        Block block = scene.getBlockBounded((int)toX, (int)toY);
        if (sceneIsLedgeJumpable(scene) && mob.getZ() >= LEDGE_JUMP_Z &&
                block.getProperties().doubleJumpable())
            return true;
        boolean pushThrough = ((PlayerMob)mob).getPushThroughTimer() > 0;
        for (Mob m: scene.getMobs())
            if (m.isBlocking() && ((!m.isPushThrough() && !m.isLiftable()) ||
                        mob.getState() != 14) &&
                        Rect2D.boundBox(m.getBounds()).
                        translate(m.getPosition()).contains(toX, toY) && !(
                            pushThrough && m.isPushThrough())){
                return false;
            }
        return super.walkable(world, scene, mob, toX, toY);
    }

    /**
     * Comes from the primary biome's ledgesJumpable flag, which defaults to false.
     */
    protected boolean sceneIsLedgeJumpable(Scene scene) {
        return scene.getPrimaryBiome().config().getBoolean("ledgesJumpable",
                false);
    }

    /**
     * A frozen tick runs the full tick. localPlayerTick itself stops after the button hints when
     * the scene freezes the player.
     */
    @Override
    public void frozenTick(Mob mob, Scene scene, IWorld world) {
        tick(mob, scene, world);
    }

    /**
     * Spawns the arrow half a unit ahead along the facing direction, at the shooter's z, with its
     * alignment and creator id. Returns null if a mob already has the fresh id.
     */
    public ArrowMob fireArrow(IWorld world, Mob mob, ArrowMob.Kind kind,
            JSON config) {
        Scene scene = world.getPersist(
                Persist.Kind.SCENE).getScene(mob.getParent().id);
        String id = scene.makeMobId();
        if (scene.getMob(id) != null)
            return null;

        ArrowMob pmob = new ArrowMob(id, mob.getDirectionFacing(), kind,
                config);
        pmob.setZ(mob.getZ());

        Vec2D pos = mob.getPosition().add(
                mob.getDirectionFacing().toVec2D().multiply(.5));
        pmob.setPosition(pos);
        pmob.setAlignment(mob.getAlignment());
        pmob.setCreatorId(mob.id);
        copyEffectsToProjectile(mob, pmob);
        scene.addMob(pmob);
        return pmob;
    }

    /**
     * The bullet id is made from "bullet:" and the shooter id. If a mob with that id is already in
     * the scene, nothing is fired and false is returned.
     */
    public boolean fireBullet(IWorld world, Mob mob) {
        Scene scene = world.getPersist(
                Persist.Kind.SCENE).getScene(mob.getParent().id);
        String id = scene.makeMobId("bullet:" + mob.id);
        if (scene.getMob(id) != null)
            return false;

        BulletMob pmob = new BulletMob(id, mob.getDirectionFacing());
        pmob.setZ(mob.getZ());

        Vec2D pos = mob.getPosition().add(
                mob.getDirectionFacing().toVec2D().multiply(.5));
        pmob.setPosition(pos);
        pmob.setAlignment(mob.getAlignment());
        copyEffectsToProjectile(mob, pmob);
        scene.addMob(pmob);
        world.playSound(SoundConfigRegistry.usageKey(
                "/mobs/playerShoot"), scene.id);
        return true;
    }

    /**
     * For each active electric action, every Tesla coil whose weak point the action shape hits
     * pushes the player away from the coil along the nearest cardinal direction and adds a
     * "lightning" action clipped at the coil. A tick with no such hit removes any lightning
     * action.
     */
    @Override
    protected boolean checkElectricalForce(Mob mob, Scene scene, IWorld world) {
        boolean electric = super.checkElectricalForce(mob, scene, world);
        boolean didZap = false;
        for (Action action: mob.getActions()) {
            if (!ELECTRIC_ACTIONS.contains(action.id()))
                continue;
            for (Mob m: scene.getMobs()) {
                if (m instanceof TeslaCoilMob) {
                    if (!hitsWeakPoint(m, CollidableUtil.translate(
                                action.getShape(mob),
                                mob.getPosition())))
                        continue;
                    // The push is 0.125 × charge × action argument, pointing away from the coil;
                    // charge 2 and argument 1 give 0.25.
                    stepBy(mob, scene, world, m.getPosition().subtract(
                                mob.getPosition()).unit()
                            .nearestCardinalDirection().toVec2D().multiply(
                            -0.125 * m.getCharge() * action.getArgument()));
                    Rect2D ashape = Rect2D.boundBox(action.getShape(mob));
                    double left = ashape.x;
                    double top = ashape.y;
                    double right = ashape.right();
                    double bottom = ashape.bottom();
                    // Only the edge facing the action's direction is clipped. For a north action
                    // with top -1.5 and a coil 1 unit north, top becomes max(-1.5, -1) = -1, so
                    // the bolt stops at the coil.
                    switch (action.getDirection()) {
                        case N:
                            top = Math.max(top, m.getY() - mob.getY());
                            break;
                        case S:
                            bottom = Math.min(bottom, m.getY() - mob.getY());
                            break;
                        case E:
                            right = Math.min(right, m.getX() - mob.getX());
                            break;
                        case W:
                            left = Math.max(left, m.getX() - mob.getX());
                            break;
                    }
                    Rect2D shape2 = new Rect2D(left, top, right - left,
                            bottom - top);
                    mob.getActions().add(
                            new Action("lightning", shape2));
                    didZap = true;
                    electric = true;
                }
            }
        }
        if (!didZap && mob.getActions().has("lightning"))
            mob.getActions().remove("lightning");
        return electric;
    }

    /**
     * Clears all actions, so no swing or shield carries into state 3, then plays the lift sound.
     */
    protected void setStateLifting(Mob mob, Scene scene, IWorld world) {
        mob.getActions().clear();
        mob.setState(3);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/playerLift"),
                scene.id);
    }

    /**
     * Refused while already lifting, or while the scene persist holds a mob with this mob's id
     * plus "-block".
     */
    public boolean liftBlock(IWorld world, Mob mob, int blockId,
            BlockAppearance ap) {
        if (mob.getState() == 3)
            return false;
        if (world.getPersist(Persist.Kind.SCENE).getMob(
                    mob.id + "-block") != null)
            return false;
        mob.setHolding(new LiftableBlock(blockId, ap));
        setStateLifting(mob, world.getScene(IdUtils.parentSceneId(mob.id)), world);
        return true;
    }

    /**
     * Refused while already lifting, or while the scene persist holds a mob with this mob's id
     * plus "-bomb".
     */
    public boolean liftBomb(IWorld world, Mob mob) {
        if (mob.getState() == 3)
            return false;
        if (world.getPersist(Persist.Kind.SCENE).getMob(
                    mob.id + "-bomb") != null)
            return false;
        mob.setHolding(LiftableObject.BOMB);
        setStateLifting(mob, world.getScene(IdUtils.parentSceneId(mob.id)), world);
        return true;
    }

    /**
     * Refused while already lifting, or while the scene persist holds a mob with this mob's id
     * plus "-potion".
     */
    public boolean liftPotion(IWorld world, Mob mob, TunicPotion potion) {
        if (mob.getState() == 3)
            return false;
        if (world.getPersist(Persist.Kind.SCENE).getMob(
                    mob.id + "-potion") != null)
            return false;
        mob.setHolding(new LiftablePotion(potion));
        setStateLifting(mob, world.getScene(IdUtils.parentSceneId(mob.id)), world);
        return true;
    }

    /**
     * The bomb id is built from the tile under the mob, and nothing is dropped while the scene
     * persist already holds a mob with that id. Kamikaze bombs sit at the exact position; others
     * are centred on the tile, so standing at (3.7, 5.2) places one at (3.5, 5.5). The owner is
     * the player index that controlsLocked compares against.
     */
    public boolean dropBomb(IWorld world, Mob mob, BombMob.Kind kind) {
        Scene scene = world.getScene(IdUtils.parentSceneId(mob.id));
        if (scene == null)
            return false;
        int x = (int)mob.getX();
        int y = (int)mob.getY();

        String id = scene.makeMobId("bomb-" + x + "," + y);
        if (world.getPersist(Persist.Kind.SCENE)
                    .getMob(id) != null)
            return false;

        BombMob bomb = new BombMob(id, kind);
        bomb.setOwner(((PlayerMob)mob).getPlayerIndex());
        bomb.setDirectionFacing(mob.getDirectionFacing());
        bomb.setAlignment(mob.getAlignment());
        if (kind == BombMob.Kind.KAMIKAZE)
            bomb.setPosition(mob.getPosition());
        else
            bomb.move(x + .5, y + .5);
        copyEffectsToProjectile(mob, bomb);
        scene.addMob(bomb);

        return true;
    }

    @Override
    protected boolean allowPathCorrect() {
        return true;
    }

    /**
     * The player can still steer while slipping, before the base slipping logic runs.
     */
    @Override
    public void handleStateSlipping(Mob mob, Scene scene, IWorld world) {
        LocalPlayer player = world.getPlayer();
        if (player instanceof LocalPlayer) 
        {
            LocalPlayer lp = (LocalPlayer)player;
            normalMovement((PlayerMob)mob, scene, world, getControls(lp,
                        (PlayerMob)mob));
        }

        super.handleStateSlipping(mob, scene, world);
    }

    /**
     * Anything held is thrown in place before dying.
     */
    @Override
    protected void setStateDying(Mob mob, Scene scene, IWorld world) {
        if (mob.getHolding() != null)
            throwLiftedObject((PlayerMob)mob, scene, world, Direction.O);

        super.setStateDying(mob, scene, world);
    }

    /**
     * While presenting (state 2) the held item is just cleared; in any other state it is thrown in
     * place.
     */
    @Override
    protected void setStateSlipping(Mob mob, Scene scene, IWorld world) {
        if (mob.getHolding() != null) {
            if (mob.getState() != 2)
                throwLiftedObject((PlayerMob)mob, scene, world, Direction.O);
            else
                mob.setHolding(null);
        }
        super.setStateSlipping(mob, scene, world);
    }

    /**
     * Adds a burst whose id includes the death position, then switches to the dead state instead
     * of removing the mob from the scene.
     */
    @Override
    public void die(Mob mob, Scene scene, IWorld world) {
        ParticleEffectMob particles = new ParticleEffectMob(mob.id + "-burst-" +
                Double.toString(mob.getX()) + "," + Double.toString(mob.getY()),
                64);
        particles.setPosition(mob.getPosition().add(0, .25));
        scene.addMob(particles);

        setStateDead(mob, scene, world);
    }

    /**
     * State 4 is excluded by canPickup, canTakeDamage, canFall and canSink, and handleStateDead
     * does nothing, so the mob stays dead until other code changes its state.
     */
    protected void setStateDead(Mob mob, Scene scene, IWorld world) {
        mob.setState(4);
        mob.getActions().clear();
        mob.setDirectionFacing(Direction.S);
        mob.setAnimated(true);
    }

    protected void handleStateDead(PlayerMob mob, LocalPlayer player,
            Scene scene, IWorld world) {
    }

    /**
     * Swimming depends only on the inventory: it is allowed when the player holds any item listed
     * under allowSwimming in the item registry config.
     */
    @Override
    protected boolean canSwim(Mob mob, Scene scene, IWorld world) {
        return world.getPlayerData().getInventory().containsAny(
                Assets.getInstance().getRegistry(ItemRegistry.class)
                    .getConfig()
                    .get("allowSwimming")
                    .asList(JSON.cString));
    }

    /**
     * The flame id is made from the caster id plus "-flame". While that flame is still in the
     * scene, casting fails and returns false; otherwise the flame spawns half a unit ahead.
     */
    public boolean castFire(Mob mob, IWorld world) {
        Scene scene = world.getPersist(
                Persist.Kind.SCENE).getScene(mob.getParent().id);
        String id = scene.makeMobId(mob.id + "-flame");
        if (scene.getMob(id) != null)
            return false;

        ArrowMob pmob = new ArrowMob(id, mob.getDirectionFacing(),
                ArrowMob.Kind.FLAME);
        pmob.setZ(mob.getZ());

        Vec2D pos = mob.getPosition().add(
                mob.getDirectionFacing().toVec2D().multiply(.5));
        pmob.setPosition(pos);
        pmob.setAlignment(mob.getAlignment());
        copyEffectsToProjectile(mob, pmob);
        scene.addMob(pmob);

        world.playSound(SoundConfigRegistry.usageKey(
                "/mobs/playerCastFire"), scene.id);
        return true;
    }

    /**
     * The moving direction is updated only when a step succeeds, and it is set to the
     * displacement's nearest cardinal direction. The ledge-jump check in localPlayerTick and
     * handleStateLedgeJumping read it.
     */
    @Override
    public boolean step(Mob mob, Scene scene, IWorld world, Vec2D disp) {
        if (super.step(mob, scene, world, disp)) {
            ((PlayerMob)mob).setDirectionMoving(disp.nearestCardinalDirection());
            return true;
        }
        return false;
    }
}
