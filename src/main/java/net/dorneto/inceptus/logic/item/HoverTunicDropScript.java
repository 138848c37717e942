/*
 * Replaces whatever item was generated with the player's hover tunic. It finds the potion tied to
 * the hover effect for this player and converts it to tunic form. The drop is allowed only while
 * the inventory lacks that tunic, and it is never prioritized.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.logic.mob.effect.HoverEffect;
import net.dorneto.inceptus.scripting.ScriptContext;

/**
 * Drops the hover tunic if the player doesn't already have it.
 */
public class HoverTunicDropScript implements IItemDropScript {

    @Override
    public boolean canDrop(ScriptContext c, ItemDefinition def) {
        TunicPotion potion = TunicsAndPotions.findPotion(HoverEffect.instance(),
                c.getPlayerData());
        // The check compares against the tunic form, so holding the potion form alone doesn't
        // block the drop.
        return !c.getPlayerData().getInventory().contains(potion.asTunicItem());
    }

    @Override
    public GameItem modify(ScriptContext c, Random rand, GameItem instance) {
        // The incoming instance is ignored, and the lookup is repeated rather than cached, so it
        // reflects the player data at this moment.
        return TunicsAndPotions.findPotion(HoverEffect.instance(), c.getPlayerData()).asTunicItem();
    }

    @Override
    public boolean prioritize(ScriptContext c, ItemDefinition def) {
        return false;
    }

}
