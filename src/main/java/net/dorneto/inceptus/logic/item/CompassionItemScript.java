/*
 * Acts on a press of the item's button by looking for a compassionable NPC in the player's current
 * scene and sending it a "compassion" message. If the scene isn't compassionable or holds no such
 * NPC, a sound plays in that scene and a no-effect text box is shown instead.
 */
package net.dorneto.inceptus.logic.item;

import assets.Strings;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;

public class CompassionItemScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob holder, PlayerData pd,
            IMobLogic logic, boolean smallUse) {
        // Calls with smallUse false do nothing.
        if (!smallUse)
            return;

        LocalPlayer p = world.getPlayer();
        Scene scene = world.getScene(pd.getCurrentScene());
        if (scene.isCompassionable()) {
            for (Mob m : scene.getMobs()) {
                if (m instanceof NPCMob && ((NPCMob) m).isCompassionable()) {
                    ((NPCMob) m).sendMessage("compassion");
                    // Returning after the first matching NPC means only one mob gets the message
                    // and the fallback sound and text are skipped.
                    return;
                }
            }
        }
        // If no compassionable target was found, then the player gets farted on.
        world.playSound("fart", pd.getCurrentScene());
        p.showTextBoxes(Strings.get("ui/inventory:items/compassion/noEffect"));
    }

}
