/*
 * On the initial press, this lasso equipment puts the user into state 7 and spawns a LassoMob just
 * ahead of it in the user's scene. The lasso is built from the item's lassoConfig entry, shares
 * the user's alignment and gets GrowthEffect when the user has it. Combined use is switched off.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.effect.GrowthEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.LassoMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.PlayerData;

public class LassoScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob mob,
            PlayerData data, IMobLogic logic, boolean pressedInitially) {
        if (pressedInitially) {
            // The base equipment handling runs before the lasso is built.
            super.onUse(item, world, mob, data, logic, pressedInitially);

            mob.setState(7);
            
            // The scene is read from the SCENE persist by the id of the mob's parent.
            Scene scene = world.getPersist(Persist.Kind.SCENE).getScene(
                    mob.getParent().id);
            // The id is built by the scene's makeMobId from a lasso: prefix plus the owner's id.
            String id = scene.makeMobId("lasso:" + mob.id);
            LassoMob lasso = new LassoMob(id, mob,
                    item.getConfig().get("lassoConfig"));
            lasso.setAlignment(mob.getAlignment());
            // The spawn point is the mob's position plus its facing vector scaled by 1.25; a
            // vector of (0, 1) at (2, 2) puts the lasso at (2, 3.25).
            lasso.setPosition(mob.getPosition().add(
                    mob.getDirectionFacing().toVec2D().multiply(1.25)));
            scene.addMob(lasso);
            if (mob.getEffects().has(GrowthEffect.instance())) {
                // Growth is added as a new ActiveEffect on the lasso, not as the owner's own
                // effect entry.
                lasso.getEffects().add(
                        new ActiveEffect(GrowthEffect.instance(), false, null));
            }
        }
    }
    
    @Override
    public boolean hasCombinedUse() {
        return false;
    }
    
    @Override
    public boolean onCombinedUse(GameItem item, IWorld world, Mob mob,
                                 PlayerData data, IMobLogic logic,
                                 boolean pressedInitially) {
        return false;
    }

}
