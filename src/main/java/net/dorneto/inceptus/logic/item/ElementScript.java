/*
 * Starts the script named by the item config's "memory" entry for the holder, unless the engine
 * config has a board id, warping is disabled, or the current scene has a boss. It closes an
 * inventory layer on top first. It acts on every call regardless of smallUse.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.InventoryLayer;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptHook;

public class ElementScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob holder, PlayerData pd,
            IMobLogic logic, boolean smallUse) {

        GameEngine engine = world.getPlayer().getEngine();
        Scene scene = world.getScene(pd.getCurrentScene());

        if (engine.getConfig().getBoardId() != null)
            return;
        if (!world.getPlayer().isWarpEnabled() || scene.hasBoss())
            return;

        // Only an inventory layer on top is popped; any other top layer stays.
        if (engine.getTopLayer() instanceof InventoryLayer)
            engine.popLayer();

        ScriptHook hook = new ScriptHook(holder, item.getConfig().getString("memory"));
        // The holder must be a PlayerMob, or the cast fails.
        hook.startScript(world, scene, (PlayerMob) holder);
    }

}
