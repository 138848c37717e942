/*
 * Drives a grounded pet librarian that avoids enemies, throws book projectiles and shows a quest
 * marker. Each tick, checkEnemies first tries automatic firing, which needs a target on a walkable
 * straight line, no live projectile and no cooldown. Failing that, it backs away from enemies
 * nearer than 2 until they are more than 3 away. In state number 0 or 4, fsmTickCommon also checks
 * the marshmallow quest to decide whether a floating quest icon appears.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetLibrarianMob;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.view.Spriter;

public class PetLibrarianMobLogic extends GroundedPetMobLogic<PetLibrarianMob> {

    public static final double SPEED_NORMAL = 3/32.0;
    public static final long FIRING_DURATION = 250;
    public static final long FIRING_COOLDOWN = 1000;
    
    public PetLibrarianMobLogic() {
        registerStates(
            stateNormal,
            stateHunt,
            stateAttack,
            stateEscapeBoss,
            stateFiring,
            stateControlledFiring
        );
    }
    

    @Override
    public boolean canTakeDamage(Mob damager, Scene scene, IWorld world) {
        // Damagers in state number 6, the number of stateAttack here, cannot hurt the librarian.
        return super.canTakeDamage(damager, scene, world) &&
                damager.getState() != 6;
    }

    @Override
    protected double getEnemyHuntDistance() {
        return 2;
    }

    @Override
    protected double getEnemyAttackDistance() {
        return 0;
    }

    public final AbstractState stateNormal = new AbstractState(0) {
        @Override
        public void tick() {
            setNextState(stateFollow);
        }
        @Override
        public void enter() {
            getMob().addAction(new Action("pet_touch", getMob().getBounds()));
            getMob().setBaseSpeed(SPEED_NORMAL);
        }
    };

    public final AbstractState stateHunt = new AbstractState(5) {
        @Override
        public void tick() {
            Enemy nearest = getNearestEnemy();
            // With no enemy the state is left unchanged for this tick.
            if(nearest == null) return;            
            
            // While the enemy is near, back away from it
            Vec2D displace = getMob().getPosition().subtract(nearest.mob.getPosition());
            // Moves directly away while the enemy is within 3 and returns to following once it is
            // further off.
            if(displace.magnitude() > 3) {
                setNextState(stateFollow);
            } else {
                step(displace.unit());
            }
        }
        

        @Override
        public void enter() {
        }
        @Override
        public void leave() {
        }
    };
    
    public final AbstractState stateAttack = new AbstractState(6) {
        @Override
        public void tick() {
            setNextState(stateHunt);
        }
    };
    
    public final AbstractState stateEscapeBoss =
        new EscapeState(8) {
        @Override
        public void enter() {
            super.enter();
        }
        @Override
        public void leave() {
            super.leave();
        }
    };
    
    @Override
    protected void fsmTickCommon() {
        super.fsmTickCommon();
        if(getMob().getState() == 0 || getMob().getState() == 4) {
            checkQuests();
        }        
    }
    
    protected void addQuestIndicator()
    {
            Spriter indicator = new Spriter();
            indicator.setSheetName("questindicator");
            getMob().setFloatingIcon(indicator);    
    }
    
    protected void checkQuests()
    {
        // Only on an unpopulated screen
        if(getMob().getFloatingIcon() != null || getScene().getAlignedMobs(Mob.Alignment.EVIL).size() > 0)
            return;
        
        // Show the quest indicator if 3/4 of the books are collected and the marshmallow quest hasn't been started
        if(getPlayerData().getLibraryBooks().getOwnedLostBooks().size() >= Collectibles.Kind.LIBRARY_BOOK.max*3/4
                    && !getPlayerData().getJournal().getQuest("marshmallow").isStarted()) {
            addQuestIndicator();
        }
        // If the quest is in progress, check to see if they've collected enough marshmallows
        else if(getPlayerData().getJournal().getQuest("marshmallow").isInProgress() &&
                    getPlayerData().getCollectibles().getOwned(Collectibles.Kind.MARSHMALLOW) >= Collectibles.Kind.MARSHMALLOW.max) {
            addQuestIndicator();
        }
    }
    
    @Override
    protected void controlledSpecial() {
        // Controlled firing is refused while swimming or while the controlled state's own cooldown
        // runs.
        if(!isSwimming(getMob()) && !stateControlledFiring.inCooldown())
            setNextState(stateControlledFiring);
    }
    
    private boolean searchingForTarget = false;
    
    @Override
    protected boolean includeAsNearestEnemy(Mob nearestEnemy, Mob candidate) {
        if(!searchingForTarget) return super.includeAsNearestEnemy(nearestEnemy, candidate);
        // The empty block means only candidates that have a soul and count towards the evil count
        // go on to the line test.
        if(candidate.hasSoul() && candidate.countsTowardsEvilCount()) {}
        else return false;
        
        // Only targets in a straight, walkable line along one axis
        Vec2I a = nearestEnemy.getPosition().floor();
        Vec2I b = candidate.getPosition().floor();
        if(a.x != b.x && a.y != b.y) return false;
        Vec2I ab = b.subtract(a);
        Vec2D dir = ab.unit();
        assert(ab.isZero() || dir.x == 0 || dir.y == 0);
        // Tiles are checked from a toward b, excluding b's own tile; e.g. a at (2,5) and b at
        // (5,5) give ab (3,0) and checks of (2,5), (3,5) and (4,5).
        for(int i = 0; i < ab.magnitude(); ++i) {
            Vec2D pos = a.toVec2D().add(dir.multiply(i));
            Vec2I tile = pos.floor();
            if(!getScene().getBlockBounded(tile).isWalkable())
                return false;
        }
        return true;
    }
    
    protected Enemy getNearestValidTarget() {
        // The flag switches includeAsNearestEnemy to the stricter target rules for this one
        // lookup, and finally restores it so other getNearestEnemy calls keep the normal filter
        // even if the lookup throws.
        searchingForTarget = true;
        try {
            return getNearestEnemy();
        } finally {
            searchingForTarget = false;
        }
    }
    
    protected boolean projectileExists() {
        // Looks up the id that fireProjectile uses, built from this librarian's id, so
        // checkEnemies holds back automatic firing while the previous book is still in the scene.
        return getScene().getMob(getScene().makeMobId("projectile:"+((PetLibrarianMob)getMob()).id)) != null;
    }

    protected void fireProjectile() {
        String id = getScene().makeMobId("projectile:"+((PetLibrarianMob)getMob()).id);
        ArrowMob projectile =
            new ArrowMob(id, getMob().getDirectionFacing(), ArrowMob.Kind.BOOK);
        projectile.setPosition(getMob().getPosition());
        projectile.setAlignment(getMob().getAlignment());
        copyEffectsToProjectile(getMob(), projectile);
        getScene().addMob(projectile);
    }

    protected class FiringState extends AbstractState {
        public FiringState(int id) {
            super(id);
        }

        /**
         * Each FiringState keeps its own lastFireTime, starting at 0, so the automatic and
         * controlled firing states have separate cooldowns.
         */
        protected long lastFireTime;
        
        protected boolean fired;

        public boolean inCooldown() {
            // The cooldown lasts while no more than 1000 of world time has passed since the last
            // throw.
            return getWorld().getTime() - lastFireTime <= 1000;
        }

        @Override
        public void tick() {
            Enemy e = getNearestValidTarget();
            if(e != null) {
                // Turns to the cardinal direction nearest the target before throwing.
                Direction face = e.mob.getPosition().subtract(getMob().getPosition()).nearestCardinalDirection();
                if(getMob().getDirectionFacing() != face) {
                    getMob().setDirectionFacing(face);
                }
            }
            if(!inCooldown()) {
                fireProjectile();
                lastFireTime = getWorld().getTime();
                fired = true;
            } else if(gamepadActive() && !fired) {
                // Controlled firing, only throw single projectiles
                setNextState(stateNormal);
                return;
            }
            // Firing state always lasts 1/4 second
            if(getMob().getStateDuration() > 250)
                setNextState(stateNormal);
        }

        @Override
        public void enter() {
            super.enter();
            fired = false;
        }
    }

    FiringState stateFiring = new FiringState(50);
    
    FiringState stateControlledFiring = new FiringState(15);
    

    @Override
    protected void checkEnemies() {
        // Automatic firing takes priority over the distance checks below and is skipped while
        // swimming or already in state 50.
        if(!stateFiring.inCooldown() && !isSwimming(getMob()) && getMob().getState() != 50) {
            if(getNearestValidTarget() != null && !projectileExists()) {
                setNextState(stateFiring);
                return;
            }
        }
        Enemy nearest = getNearestEnemy();
        if(nearest == null) {
            if(isEnemyHandlingState())
                setNextState(stateFollow);
        } else if(nearest.dist < getEnemyAttackDistance()) {
            if(getMob().getState() != 6)
                setNextState(6);
        } else if(nearest.dist < getEnemyHuntDistance()) {
            if(!isEnemyHandlingState())
                setNextState(stateHunt);
        } else if(nearest.dist > 6) {
            if(isEnemyHandlingState())
                setNextState(stateFollow);
        }
    }

}
