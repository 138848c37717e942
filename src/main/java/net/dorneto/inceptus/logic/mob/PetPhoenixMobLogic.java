/*
 * A pet variant built on the chicken pet logic that hunts from far off and dashes to attack while
 * carrying a fire action around itself. It resists its own and other fire actions, ignores targets
 * already burning, and treats mobs tagged "delvin" as valid targets rather than bosses it shies
 * away from.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetChickenMob;

public class PetPhoenixMobLogic extends PetChickenMobLogic {

    /**
     * 1.5 times one sixteenth, that is 3/32 per tick.
     */
    public static final double SPEED_NORMAL = 1/16.0 * 1.5;

    public PetPhoenixMobLogic() {
        registerStates(stateNormal, stateHunt, stateAttack);
    }

    @Override
    protected boolean easilyScared() {
        return false;
    }

    @Override
    protected boolean isBoss(Mob mob) {
        // Bosses tagged "delvin" do not count as bosses, so the boss checks in the base tick do
        // not react to them.
        return super.isBoss(mob) && !mob.getTags().contains("delvin");
    }

    @Override
    protected boolean includeAsNearestEnemy(Mob me, Mob other) {
        // The && binds tighter than ||: a normal target must not already be on fire, while a
        // delvin-tagged boss qualifies on its own unless the player is frozen.
        return super.includeAsNearestEnemy(me, other) && !other.isOnFire() ||

               other.isBoss() && other.getTags().contains("delvin") &&
               !getScene().isPlayerFrozen();
    }

    @Override
    protected double getEnemyHuntDistance() {
        return 100;
    }

    @Override
    protected double getEnemyAttackDistance() {
        return 0.75;
    }

    public final AbstractState stateNormal = new AbstractState(0) {
        @Override
        public void tick() {
            setNextState(stateFollow);
        }

        @Override
        public void enter() {
            getMob().addAction(new Action("pet_touch", getMob().getBounds()));
            // The fire action's box is the bounding box enlarged by a factor of 1.0625, slightly
            // larger than the touch box.
            getMob().addAction(new Action("phoenix_fire", Rect2D.boundBox(getMob().getBounds()).scale(1.0625)));
            getMob().setBaseSpeed(SPEED_NORMAL);
        }
    };

    public final AbstractState stateHunt = new HuntState(5);

    public final AbstractState stateAttack = new DashAttackState(6) {
        @Override
        public void enter() {
            super.enter();
            getWorld().playSound(SoundConfigRegistry.usageKey("/mobs/phoenixEnterAttack"),
                                 getScene().id);
        }
    };

    /**
     * Actions with these ids never count as weaknesses, so fire attacks do not harm the phoenix.
     */
    private static Set<String> RESIST_SET =
        new HashSet<String>(Arrays.asList(new String[] {"swing_fire", "fire_ball", "phoenix_fire", "fire"}));

    @Override
    protected boolean weakTo(Mob me, Action other) {
        if (RESIST_SET.contains(other.id()))
            return false;
        return super.weakTo(me, other);
    }
}
