/*
 * A grounded pet that follows normally, slows down while hunting and attacks with a fixed-speed
 * dash. Its hunt state restores the normal speed on leaving, and it cannot take damage during the
 * attack.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetPumpkinMob;

public class PetPumpkinMobLogic
extends GroundedPetMobLogic<PetPumpkinMob> {

    /**
     * The normal speed is 3/32 per tick, half again the hunting speed of 1/16.
     */
    public static final double SPEED_NORMAL = 1/16.0 * 1.5;
    public static final double SPEED_HUNT   = 1/16.0;

    public PetPumpkinMobLogic() {
        registerStates(stateNormal, stateHunt, stateAttack);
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

    public final AbstractState stateHunt = new HuntState(5) {
        @Override
        public void enter() {
            super.enter();
            getMob().setBaseSpeed(SPEED_HUNT);
        }

        @Override
        public void leave() {
            super.leave();
            // Restores the follow speed so the slower hunting speed never carries into the next
            // state.
            getMob().setBaseSpeed(SPEED_NORMAL);
        }
    };

    public final AbstractState stateAttack = new DashAttackState(6) {
        // A constant boost of 2 replaces the decaying curve, so the attack moves at twice base
        // speed for its whole length.
        @Override
        public double getSpeedBoost() { return 2.0; }
    };

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        // State 6 is stateAttack, so the pumpkin is invulnerable while dashing.
        return super.canTakeDamage(mob, scene, world) && mob.getState() != 6;
    }
}
