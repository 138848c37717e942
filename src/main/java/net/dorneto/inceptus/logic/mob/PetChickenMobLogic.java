/*
 * Drives a grounded pet chicken that flees danger instead of fighting. Its hunt and attack states
 * last one tick each, chaining attack to hunt to stateEscape, with sounds on entering hunt and on
 * entering or leaving the boss escape. checkEnemies chooses the state from the nearest enemy's
 * distance. initialState starts the chicken in stateEscape when an EVIL mob is already present.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetChickenMob;

public class PetChickenMobLogic extends GroundedPetMobLogic<PetChickenMob> {

    public PetChickenMobLogic() {
        registerStates(
            stateNormal,
            stateHunt,
            stateAttack,
            stateEscapeBoss
        );
    }

    public static final double SPEED_NORMAL = 3/32.0;

    protected boolean easilyScared() {
        return true;
    }

    @Override
    protected IState initialState() {
        // easilyScared always returns true here, so the touch action and normal speed are always
        // set up before the start state is chosen.
        if(easilyScared()) {
            getMob().addAction(new Action("touch", getMob().getBounds()));
            getMob().setBaseSpeed(SPEED_NORMAL);

            if(getScene().getAlignedMobs(Mob.Alignment.EVIL).size() > 0)
                return stateEscape;
        }
        return stateNormal;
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
            // The hunt lasts a single tick, just long enough for the entry sound, before the
            // chicken flees.
            setNextState(stateEscape);
        }
        @Override
        public void enter() {
            getWorld().playSound(
                    SoundConfigRegistry.usageKey("/mobs/petChickenEnterHunt"),
                    getScene().id);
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
            getWorld().playSound(
                    SoundConfigRegistry.usageKey(
                            "/mobs/petChickenEnterEscapeBoss"),
                    getScene().id);
        }
        @Override
        public void leave() {
            super.leave();
            getWorld().playSound(
                    SoundConfigRegistry.usageKey(
                            "/mobs/petChickenLeaveEscapeBoss"),
                    getScene().id);
        }
    };
    
    @Override
    public boolean canTakeDamage(Mob damager, Scene scene, IWorld world) {
        // A damager in state number 6 cannot hurt the chicken; 6 is also the number of its own
        // stateAttack.
        return super.canTakeDamage(damager, scene, world) &&
                damager.getState() != 6;
    }
    
    @Override
    protected String getHurtSound(Mob victim) {
        return SoundConfigRegistry.usageKey("/mobs/petChickenHurt");
    }

    @Override
    protected double getEnemyHuntDistance() {
        return 3;
    }

    @Override
    protected double getEnemyAttackDistance() {
        return 0;
    }
    
    private long lastSpecialTime = 0;
    
    @Override
    protected void controlledSpecial() {
        long time = getWorld().getTime();
        // Limits the special sound to once per 500 of world time; lastSpecialTime starts at 0, so
        // the first call plays once the time exceeds 500.
        if(time - lastSpecialTime > 500) {
            getWorld().playSound(
                    SoundConfigRegistry.usageKey(
                            "/mobs/petChickenSpecialAttack"),
                            getScene().id);
            lastSpecialTime = time;
        }
    }
    
    @Override
    protected void checkEnemies() {
        Enemy nearest = getNearestEnemy();
        // With no enemy, any enemy-handling state gives way to stateFollow.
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
