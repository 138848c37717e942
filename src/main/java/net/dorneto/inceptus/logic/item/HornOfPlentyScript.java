/*
 * Reuses the Kantou cane behavior on button presses but overrides the mob it creates. Each index
 * passed to caneOfKantouCreateMob selects one of the registered item definitions, or one of two
 * extra slots for a random tunic or potion drawn from those the player data offers. The chosen
 * item is wrapped in a pickup mob.
 */
package net.dorneto.inceptus.logic.item;

import assets.Assets;

import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.player.PlayerData;

public class HornOfPlentyScript extends CaneKantouScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob holder, PlayerData pd,
            IMobLogic logic, boolean smallUse) {
        // Calls with smallUse false do nothing.
        if (smallUse)
            useCaneOfKantou(item, world, holder, pd, logic);
    }

    @Override
    protected Mob caneOfKantouCreateMob(int index, Scene targetScene,
            PlayerData pd) {
        Assets a = Assets.getInstance();
        ItemRegistry itemReg = a.getRegistry(ItemRegistry.class);
        List<ItemDefinition> itemDefs = itemReg.assets();
        GameItem gi;
        // The two indices past the item list stand for a random tunic and a random potion.
        if (index == itemDefs.size()) {
            // Each pick uses a fresh Random, so it follows no seed the caller may hold.
            gi = RandUtil.uniformChoice(new Random(),
                    TunicsAndPotions.getAllTunics(pd)).asTunicItem();
        }
        else if (index == itemDefs.size() + 1) {
            gi = RandUtil.uniformChoice(new Random(),
                    TunicsAndPotions.getAllPotions(pd)).asPotionItem();
        }
        else {
            // Indices below zero or above size + 1 make get throw, so callers must stay within
            // size + 2 values.
            gi = itemDefs.get(index).generate();
        }
        // The pickup's id comes from the target scene.
        return new PickupMob(targetScene.makeMobId(), gi);
    }

}
