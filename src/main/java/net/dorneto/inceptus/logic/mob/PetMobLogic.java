/*
 * Gives a recruited pet mob its behaviour as a finite state machine. Each tick, fsmTickCommon
 * updates the player-near flag and the interact hook, lets the pet seek health pickups, reacts to
 * whistle actions and active bosses, and switches to the controlled states when a gamepad is
 * active. The state objects declared as fields set alignment, actions and sounds as they are
 * entered and left. Overrides of walking, falling, pickup and damage checks loosen movement rules
 * while a gamepad drives the pet and keep a pet near its player. Subclasses supply stateNormal,
 * the hunt and attack states, and optionally a gamepad.
 */
package net.dorneto.inceptus.logic.mob;

import assets.Assets;

import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.DolphinMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.TurretMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public abstract class PetMobLogic<PetMobT extends PetMob>
extends FSMMobLogic<PetMobT> {

    private static final boolean ENABLE_PLAYER_CONTROL = false;

    public PetMobLogic() {
        // Instance field initializers run before this constructor body, so every state object
        // passed here already exists.
        registerStates(stateInit, stateDead, stateWaitForTame,
                       stateControlled, stateControlledDashHeld,
                       stateControlledDashReady, stateControlledDash,
                       stateScriptControlled);
    }

    /**
     * The state that stateInit moves a recruited, living pet into.
     */
    protected IState initialState() {
        return stateNormal;
    }

    protected boolean allowControlledDashWithoutDirection() {
        return true;
    }

    @Override
    public boolean isDirectional(Mob mob, Scene scene, IWorld world) {
        // Any state other than -2 lets the mob face a direction.
        return mob.getState() != -2;
    }

    public Pet getPet() { return getMob().getPet(); }
    /**
     * Returns null while the pet is not recruited, so callers must handle a missing player.
     */
    public LocalPlayer getPlayer() {
        if (!getPet().isRecruited())
            return null;

        return getWorld().getPlayer();
    }

    public PlayerData getPlayerData() {
        if (!getPet().isRecruited())
            return null;

        return getWorld().getPlayerData();
    }

    public PlayerMob getPlayerMob() {
        if (!getPet().isRecruited())
            return null;

        // Picks the player mob nearest to the pet, not a fixed owner.
        return getScene().getNearestPlayer(getMob().getPosition());
    }

    public PlayerMobLogic getPlayerMobLogic() {
        PlayerMob pm = getPlayerMob();
        if (pm == null)
            return null;
        // Resolves the player's logic through a new factory and the player mob's logic cache.
        return (PlayerMobLogic) pm.getLogic(new MobLogicFactory(),
                                            pm.logicCache);
    }

    /**
     * With this default, gamepadActive is false and none of the controlled-only rules below apply
     * until a subclass returns a gamepad.
     */
    public IGameControls.IGamepad optGamepad() { return null; }

    protected void controlledJump() {
        // The jump time of 2 is passed to setJumping, which also plays the pet jump sound when the
        // jump starts.
        setJumping(getWorld(), getMob(), 2);
    }

    protected void controlledDash() {
        setNextState(stateControlledDashHeld);
    }

    protected long controlledDashWindup() {
        return 500;
    }

    protected void controlledSpecial() {
    }

    protected List<String> healthItems() {
        // Reads the list of item ids that heal pets from the item registry config on each call.
        return Assets.getInstance().
            getRegistry(ItemRegistry.class).
            getConfig().get("givesPetHealth").asList(JSON.cString);
    }
    
    protected List<String> extraPetPickups() {
        return Assets.getInstance().
            getRegistry(ItemRegistry.class).
            getConfig().get("extraPetPickups").asList(JSON.cString);
    }

    /**
     * Sends the pet after the closest health pickup, or to state 7 when none exists but an enemy
     * does.
     */
    protected void considerFindingHearts() {
        if (getMob().getState() == -102)
            return;

        // Only a pet missing at least one full heart searches; with 4 max hearts, 3.5 hearts
        // returns here and 3 hearts goes on.
        if (getMob().getHearts() > getPet().getMaxHearts()-1)
            return;

        if (gamepadActive())
            return;

        Enemy nearest = getNearestEnemy();
        // With an enemy near, the pet keeps fighting until it drops below half health; with 4 max
        // hearts it searches only under 2 hearts.
        if (nearest != null && getMob().getHearts() >= getPet().getMaxHearts()/2.0)
            return;

        PickupMob found = null;
        // Pickups 100 or more units away are never chosen.
        double minDist = 100;
        for (Mob m: getScene().getMobs()) {
            if (!(m instanceof PickupMob))
                continue;
            PickupMob pm = (PickupMob) m;
            // Pickups with their own pickup hook are skipped, matching doPickup, which ignores
            // them.
            if (pm.getOnPickUp() != null)
                continue;
            if (!healthItems().contains(pm.getItem().id()))
                continue;

            double dist = pm.getPosition().subtract(getMob().getPosition()).magnitude();
            if (dist < minDist) {
                minDist = dist;
                found = pm;
            }
        }

        if (found == null) {
            if (nearest == null)
                return;
            setNextState(7);
            return;
        }

        getMob().setTargetPos(found.getPosition());
        setNextState(10);
    }

    protected boolean isBoss(Mob mob) {
        return mob.isBoss();
    }

    @Override
    protected void fsmTickCommon() {
        {
            // A player counts as near when within a distance of 1; the flag is written only when
            // it changes.
            boolean near = false;
            for (PlayerMob pmob: getScene().getPlayerMobs()) {
                if (pmob.getPosition().subtract(getMob().getPosition()).magnitude() < 1)
                    near = true;
            }
            if (near != getMob().isPlayerNear())
                getMob().setPlayerNear(near);
        }

        // Dead or unrecruited pets skip the rest of the tick: hooks, whistles, boss checks and
        // control switching.
        if (getMob().getHearts() <= 0)
            return;
        if (!getPet().isRecruited())
            return;

        if (getPet().getKind().getInteractScript() != null) {
            // update onInteract status
            boolean hasEnemies = getScene().getAlignedMobs(Mob.Alignment.EVIL).size() > 0;
            // The interact script is attached only while no EVIL mob is in the scene and detached
            // while one is; the comparison avoids rebuilding the hook when it already matches.
            if (hasEnemies != (getMob().getOnInteract() == null)) {
                if (!hasEnemies) {
                    getMob().setOnInteract(new ScriptHook(getMob(),
                            getPet().getKind().getInteractScript()));
                } else {
                    getMob().setOnInteract(null);
                }
            }
        }

        // States 9 and 8 are the ones set below for whistles and bosses, so the checks are skipped
        // once the pet is already in either.
        if (getMob().getState() != 9 &&
            getMob().getState() != 8 &&
            !gamepadActive())
        {
            considerFindingHearts();
            for (Mob mob: getScene().getMobs()) {
                // A send-away whistle in the scene takes priority over an active boss because it
                // is checked first for the same mob; returning early also skips the switch to
                // controlled.
                if (mob.getActions().get("send_away_whistle") != null) {
                    setNextState(9);
                    return;
                } else if (isBoss(mob) && mob.getState() != 0) {
                    setNextState(8);
                    return;
                }
            }
        }

        if (getMob().getState() == 9) {
            for (Mob mob: getScene().getMobs()) {
                // Because gamepadActive sits inside the loop, an active gamepad recalls the pet
                // only when the scene holds at least one mob.
                if (mob.getActions().get("return_whistle") != null || gamepadActive()) {
                    setNextState(-102);
                    // The recalled pet restarts from stateInit, which re-derives alignment and the
                    // next state.
                    getPet().setActive(true);
                    return;
                }
            }
        }

        if (canSwitchToControlled()) {
            setNextState(stateControlled);
        }
    }

    protected boolean isControlledState() {
        return getMob().getState() == 11 ||
               getMob().getState() == 12 ||
               getMob().getState() == 13 ||
               getMob().getState() == 14 ||
               getMob().getState() == 15;
    }

    protected boolean gamepadActive() {
        return optGamepad() != null && !optGamepad().isInactive();
    }

    protected boolean canSwitchToControlled() {
        // Dead, initializing and states -2, -3 and -4 are excluded, as are the controlled states
        // themselves, so stateControlled is not re-entered every tick.
        return gamepadActive() &&
              getMob().getState() != -102 &&
              getMob().getState() != -3 &&
              getMob().getState() != -4 &&
              getMob().getState() != -2 &&
              !isControlledState();
    }

    @Override
    public void die(Mob obituator, Scene scene, IWorld world) {
        setNextState(stateDead);
    }

    @Override
    protected boolean isFlammable() {
        return true;
    }

    @Override
    protected boolean includeAsNearestEnemy(Mob me, Mob other) {
        // In state 5 dolphins and turrets are ignored as targets.
        if (me.getState() == 5 && (other instanceof DolphinMob || other instanceof TurretMob))
            return false;
        // Targets must also pass the base test, have a soul and not be a boss as judged by the
        // overridable isBoss.
        return super.includeAsNearestEnemy(me, other) && other.hasSoul() && !isBoss(other);
    }

    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
        // A stun resets a living pet to stateNormal; with no hearts left nothing changes.
        if (!(getPet().getHearts() <= 0))
            setNextState(stateNormal);
    }

    @Override
    protected void doPickup(Mob mob, Scene scene, final IWorld world, final PickupMob pickup) {
        if (pickup.getOnPickUp() != null)
            return;

        if (healthItems().contains(pickup.getItem().id())) {
            // At full health the heart stays in the scene for later.
            if (getMob().getHearts() >= getPet().getMaxHearts())
                return;

            scene.removeMob(pickup.id);
            // Heals by the full max hearts, which with the usual capping restores the pet to full.
            heal(world, scene, mob, getPet().getMaxHearts());

            world.playSound(SoundConfigRegistry.usageKey(
                                    "/mobs/genericPetPickUpHeart"),
                            scene.id);
        }
        
        // Checked independently of the health case, so an item in both lists heals the pet and is
        // also handed to the player's pickup logic.
        if (extraPetPickups().contains(pickup.getItem().id())) {
            PlayerMobLogic mobLogic = getPlayerMobLogic();
            if (mobLogic != null) {
                mobLogic.doPickup(getPlayerMob(), scene, world, pickup);
            }
        }
    }

    @Override
    protected boolean canPickup(Mob mob, Scene scene, IWorld world) {
        return true;
    }

    @Override
    protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world,
                                       double dx, double dy)
    {
        // pets may step up to two tiles beyond the scene's edges
        return mob.getX()+dx < -2 || mob.getX()+dx >= scene.getWidth()+2 ||
               mob.getY()+dy < -2 || mob.getY()+dy >= scene.getHeight()+2;
    }

    @Override
    protected void fallDeath(Mob mob, Scene scene, IWorld world) {
        PlayerMob pmob = getPlayerMob();
        if (pmob == null) {
            super.fallDeath(mob, scene, world);
        } else {
            // put it back with the player
            getMob().takeDamage(0.5);
            getMob().setPosition(pmob.getPosition());
            setNextState(stateInit);
        }
    }

    @Override
    protected boolean isJumpingOverObstacles() {
        // Under gamepad control obstacles are jumped only while the pet is already at height 1 or
        // more.
        if (gamepadActive())
            return getMob().getZ() >= 1;
        else
            return super.isJumpingOverObstacles();
    }

    protected boolean playerHasBreakingTool(Block block) {
        Set<String> tools = block.getProperties().breakingTools();
        return getPlayerData().getInventory().containsAny(tools);
    }

    @Override
    protected boolean walkable(double x, double y) {
        Block block = getScene().getBlockBounded((int)x, (int)y);

        if (gamepadActive()) {
            // Under gamepad control the pet's own tile is always walkable, so it cannot become
            // stuck where it stands.
            if ((int)x == (int)getMob().getX() &&
                (int)y == (int)getMob().getY())
                return true;

            // pet has gone offscreen
            if (!withinScreen(getMob().getPosition().floor()))
                return true;

            // During the controlled dash (state 14) blocks the player holds a breaking tool for
            // are passable.
            if (getMob().getState() == 14 &&
                playerHasBreakingTool(block)) {
                return true;
            }
        }

        if (super.walkable(x, y))
            return true;
        // Holes count as walkable only for a living, fall-capable pet under gamepad control, so an
        // AI-driven pet walks around them.
        return block.isHole() &&
               super.canFall(getMob()) &&
               !getPet().isDead() && gamepadActive();
    }

    @Override
    protected boolean isCurrentPosWalkable() {
        if (gamepadActive())
            return true;
        return super.isCurrentPosWalkable();
    }

    @Override
    protected boolean canFall(Mob mob) {
        // Falling is disabled during state 14, letting a controlled dash carry the pet over holes.
        return super.canFall(mob) &&
               !getPet().isDead() &&
               getMob().getState() != 14;
    }

    @Override
    protected boolean canSink(Mob mob) {
        return super.canSink(mob) && !getPet().isDead();
    }

    @Override
    public boolean setJumping(IWorld world, Mob mob, int time) {
        if (super.setJumping(world, mob, time)) {
            // The jump sound plays only when the base class accepted the jump.
            world.playSound(SoundConfigRegistry.usageKey("/mobs/genericPetJump"),
                            getScene().id);
            return true;
        }
        return false;
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        // A pet with no hearts left takes no further damage.
        return super.canTakeDamage(mob, scene, world) &&
            mob.getHearts() > 0;
    }

    /**
     * Chooses alignment and the next state from the pet's dead and recruited flags; it acts on its
     * first tick.
     */
    public final AbstractState stateInit = new AbstractState(-102) {
        public void tick() {
            if (getPet().isDead()) {
                getMob().setAlignment(Mob.Alignment.NEUTRAL);
                setNextState(stateDead);
            } else if (getPet().isRecruited()) {
                getMob().setAlignment(Mob.Alignment.GOOD);
                setNextState(initialState());
            } else {
                getMob().setAlignment(Mob.Alignment.NEUTRAL);
                setNextState(stateWaitForTame);
            }
        }
    };

    public final AbstractState stateDead = new AbstractState(1) {
        public void tick() {
            // The dead pet's mob is removed from the scene once it has spent more than 500 in this
            // state.
            if (getMob().getStateDuration() > 500)
                getScene().removeMob(getMob().id);
        }

        @Override
        public void enter() {
            getMob().setAlignment(Mob.Alignment.NEUTRAL);
            // Clearing actions stops a dead pet from still touching or hitting other mobs.
            getMob().getActions().clear();
        }
    };

    public final AbstractState stateWaitForTame = new AbstractState(2) {

        public void tick() {
            if (getPet().isRecruited())
                setNextState(stateNormal);
        }

        public void enter() {
            getMob().setAlignment(Mob.Alignment.NEUTRAL);
            getMob().getActions().clear();
            // Until recruited, interacting with the pet runs the pet kind's recruit script.
            getMob().setOnInteract(new ScriptHook(getMob(),
                    getPet().getKind().getRecruitScript()));
        }

        @Override
        public void leave() {
            // Leaving for any state makes the pet friendly again.
            getMob().setAlignment(Mob.Alignment.GOOD);
        }
    };

    public final AbstractState stateControlled = new ControlledState(11);
    public final AbstractState stateControlledDashHeld = new AbstractState(12) {
        @Override
        public void tick() {
            // Each of these controlled states falls back to stateNormal on its next tick; their
            // enter methods only play the charge-up sounds.
            setNextState(stateNormal);
        }

        @Override
        public void enter() {
            super.enter();
            getWorld().playSound("chargeup1", getScene().id);
        }
    };
    public final AbstractState stateControlledDashReady = new AbstractState(13) {
        @Override
        public void tick() {
            setNextState(stateNormal);
        }

        @Override
        public void enter() {
            super.enter();
            getWorld().playSound("chargeup2", getScene().id);
        }
    };
    public final AbstractState stateControlledDash = new DashAttackState(14) {
        @Override
        public void tick() {
            setNextState(stateNormal);
        }

        @Override
        public void enter() {
            super.enter();
            // Runs after DashAttackState.enter, so the facing direction replaces the direction it
            // aimed at the nearest enemy.
            getMob().setVectorDirection(getMob().getDirectionFacing().toVec2D());
            if (isControlledState())
                getWorld().playSound("whoosh", getScene().id);
        }
    };
    public final AbstractState stateScriptControlled = new AbstractState(16) {
        @Override
        public void tick() { }
    };

    protected class ControlledState extends AbstractState {
        public ControlledState(int state) { super(state); }

        @Override
        public void tick() {
            setNextState(stateNormal);
        }

        @Override
        public void leave() {
            // Drops any push action held while controlled so it does not linger in later states.
            getMob().getActions().remove("push");
            super.leave();
        }
    }

    protected class DashAttackState extends AbstractState {
        /**
         * Tile the dash started on; the dash hit action is not added until the pet leaves it.
         */
        protected Vec2I startPosition;

        public DashAttackState(int state) { super(state); }

        public boolean damageable() { return false; }

        public Vec2D direction() {
            return getMob().getVectorDirection();
        }

        public void tick() {
            // The pet_dash hit action exists only while grounded and off the start tile, and is
            // removed while airborne.
            if (getMob().isGrounded() && !getMob().getActions().has("pet_dash") &&
                !getMob().getPosition().floor().equals(startPosition))
            {
                getMob().getActions().add(
                    new Action("pet_dash", getMob().getBounds()));
            } else if (!getMob().isGrounded() && getMob().getActions().has("pet_dash")) {
                getMob().getActions().remove("pet_dash");
            }

            Vec2D dir = direction();
            // Without a direction the dash ends at once.
            if (dir == null) {
                setNextState(stateNormal);
                return;
            }
            // Normalizes the direction and scales it by speed times the decaying boost for this
            // tick's step.
            dir = dir.unit().multiply(getMob().getSpeed() * getSpeedBoost());

            stepBy(dir);

            if (getMob().getStateDuration() > maxDuration())
                setNextState(stateNormal);
        }

        public long maxDuration() {
            return 250;
        }

        public double maxSpeedBoost() { return 10; }

        public double getSpeedBoost() {
            // The boost falls quadratically from 10 to 0 over the dash: at duration 0 it is 10, at
            // 125 of 250 it is 0.5 squared times 10, which is 2.5.
            double t = 1.0 - getMob().getStateDuration() * 1.0 / maxDuration();
            return t*t * maxSpeedBoost();
        }

        @Override
        public void enter() {
            super.enter();
            startPosition = getMob().getPosition().floor();

            Enemy nearestEnem = getNearestEnemy();
            // Aims the dash at the nearest enemy if there is one; otherwise the existing vector
            // direction is kept.
            if (nearestEnem != null)
                getMob().setVectorDirection(nearestEnem.mob.getPosition().subtract(getMob().getPosition()).unit());
        }

        @Override
        public void leave() {
            // Ensures the hit action never outlives the dash.
            getMob().getActions().remove("pet_dash");
            super.leave();
        }
    }
}
