/*
 * On a button press, drops a bomb of the kind named in the item config through the player's mob
 * logic, spending one ammo only when the drop succeeds.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.BombMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSONUtil;

public class DropBombScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob holder, PlayerData pd,
            IMobLogic logic, boolean smallUse) {
        if (!smallUse)
            return;

        // With zero ammo no drop is attempted.
        if (item.getArgument() == 0)
            return;

        BombMob.Kind kind = item.getConfig().get(JSONUtil.cEnum(BombMob.Kind.class), "bombKind");
        // The cast requires the logic to be a PlayerMobLogic; when dropBomb returns false, the
        // ammo is left as it was.
        if (((PlayerMobLogic) logic).dropBomb(world, holder, kind))
            reduceAmmo(world.getPlayer(), item, 1);
    }

}
