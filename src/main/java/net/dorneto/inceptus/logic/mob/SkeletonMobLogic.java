/*
 * Combines random walking with arrow fire. A mob in state 0 is sent to -100. While walking, it
 * scans for a visible opposed mob on the same integer row or column, turns toward it, and enters
 * state 1 with a bow windup action. After 1000 ms it fires, clears its actions and picks a new
 * direction. Each walk's length is randomized through the mob's target state duration.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.mob.effect.CamouflageEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.GreenWizardMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.SkeletonMob;

public class SkeletonMobLogic extends RandomWalkerLogic {
    public static final long DURATION_STATE_FIRING_ARROW = 1000;

    @Override
    protected boolean isFlammable() {
        return true;
    }

    @Override
    protected boolean endWalkState(Mob m) {
        // The walk ends once the state duration exceeds the random target set in setStateWalk. A
        // random value of 0.3 gives 600 ms.
        return (m.getStateDuration() >
               ((SkeletonMob)m).getTargetStateDuration());
    }

    @Override
    public void tick(Mob m, Scene scene, IWorld world) {
        tickCommon(m, scene, world);
        // tickRandomWalk runs before the 0 to -100 mapping, so a new mob is first handled as -100
        // on the next tick.
        tickRandomWalk(m, scene, world);
        if (m.getState() == 0)
            m.setState(-100);

        if (m.getState() == 1) {
            if (m.getStateDuration() > DURATION_STATE_FIRING_ARROW) {
                fireArrow(m, scene, world);
                ((SkeletonMob)m).resetActions();
                choosePostFireState(m, scene, world);
            }
        }
        else if (m.getState() == -101) {
            for (Mob m2 : scene.getMobs()) {
                // A match needs the same truncated x or y. A camouflaged target farther than 4
                // units away (squared distance over 16) is skipped unless this mob is a boss.
                if (m2.isVisible() &&
                  m2.getAlignment().opposes(m.getAlignment()) &&
                      (((int)m2.getX() == (int)m.getX()) ||
                       ((int)m2.getY() == (int)m.getY()))) {
                    double dsq = m.getPosition().
                            squareDistanceTo(m2.getPosition());
                    if (!m.isBoss() && m2.getEffects().has(
                            CamouflageEffect.instance()) && dsq > 16.0)
                        continue;
                    // The first match wins. The mob faces the nearest cardinal direction toward
                    // the target and returns.
                    m.setDirectionFacing(m2.getPosition()
                        .subtract(m.getPosition())
                        .nearestCardinalDirection());
                    setStateFiringArrow(m, scene, world);
                    return;
                }
            }
        }
    }

    protected void choosePostFireState(Mob m, Scene scene, IWorld world) {
        setStateChooseNewDir(m, scene, world);
    }

    public void setStateFiringArrow(Mob mob, Scene scene, IWorld world) {
        mob.setAnimated(false);
        mob.setState(1);
        // GreenWizardMob enters the firing state without the windup action.
        if (!(mob instanceof GreenWizardMob))
            mob.getActions().add(new Action("skeleton_bow_windup",
                    mob.getDirectionFacing()));
    }

    @Override
    public void setStateWalk(Mob m, Scene scene, IWorld world) {
        super.setStateWalk(m, scene, world);
        ((SkeletonMob)m).setTargetStateDuration(
                (long)(random(m)*MAX_DURATION_STATE_WALK));
    }

    public void fireArrow(Mob m, Scene scene, IWorld world) {
        String id = scene.makeMobId("arrow:" + m.id);
        // No arrow is fired, and no sound plays, if a mob already exists under the id makeMobId
        // returned.
        if (scene.getMob(id) == null) {
            ArrowMob arrow = new ArrowMob(id,
                    m.getDirectionFacing(), ArrowMob.Kind.NORMAL);
            arrow.setPosition(m.getPosition());
            arrow.setAlignment(m.getAlignment());
            copyEffectsToProjectile(m, arrow);
            scene.addMob(arrow);

            world.playSound("bow", scene.id);
        }
    }

    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene,
                                  IWorld world) {
        // A roll r of 0.5 or more drops nothing. Otherwise r is doubled, and a value above 0.5
        // gives ARROW when a bow is owned. So r=0.4 becomes 0.8 and drops ARROW with a bow, while
        // r=0.1 drops COIN.
        double drop = random(mob);
        if (drop < 0.5) {
            drop *= 2;

            int mwd = 0;
            Inventory inv = world.getPlayerData().getInventory();
            if (drop > 0.5)
                mwd++;

            if (mwd == 1 && inv.containsAny("BOW", "SILVER_BOW"))
                return ItemRegistry.generate("ARROW");
            else
                return ItemRegistry.generate("COIN");
        } else {
            return null;
        }
    }
}
