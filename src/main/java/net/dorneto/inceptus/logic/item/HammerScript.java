/*
 * After the base equipment behavior, a button press shakes the screen of the holder's scene by
 * wrapping a shake effect in an effect with a duration of 64.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.screeneffect.EffectWithDuration;
import net.dorneto.inceptus.model.screeneffect.ShakeScreenEffect;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;

public class HammerScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob holder, PlayerData pd,
            IMobLogic logic, boolean smallUse) {
        // The base onUse runs even when smallUse is false; only the shake below is limited to
        // presses.
        super.onUse(item, world, holder, pd, logic, smallUse);
        if (!smallUse)
            return;
        // The scene comes from the holder's id, not from the player data.
        Scene scene = world.getScene(IdUtils.parentSceneId(holder.id));
        // An existing screen effect is left in place, so repeated hits during a shake neither
        // restart it nor stack with it.
        if (scene.getScreenEffect() == null)
            scene.setScreenEffect(new EffectWithDuration(64L, scene,
                    new ShakeScreenEffect(scene, 8, 10.0, Direction.S)));
    }

}
