/*
 * Controls ammo drops through the list of equipment names in the definition's config. Each name is
 * looked up in the inventory: the drop is allowed if any listed item is below its max ammo and
 * prioritized if any is empty. The generated item is returned unchanged.
 */
package net.dorneto.inceptus.logic.item;

import static net.dorneto.json.JSON.cString;

import java.util.List;
import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.ItemDefinition.ArgumentKind;
import net.dorneto.inceptus.scripting.ScriptContext;

public class DefaultAmmoDropScript implements IItemDropScript {

    @Override
    public boolean canDrop(ScriptContext c, ItemDefinition def) {
        List<String> names = def.getConfig().getList(cString, "equipment");
        for (String name : names) {
            GameItem gi = c.getInventory().getAny(name);
            // The item's argument is read as its current ammo count, which the assert expects.
            assert gi.getArgumentKind() == ArgumentKind.AMMO;
            // Example: a listed item at 3 of 10 ammo allows the drop even if every other listed
            // item is full.
            if (gi.getArgument() < gi.getMaxAmmo())
                return true;
        }
        // An empty equipment list yields false here and in prioritize.
        return false;
    }

    @Override
    public boolean prioritize(ScriptContext c, ItemDefinition def) {
        // Return true if we have no ammo at all for any of the relevant items.
        List<String> names = def.getConfig().getList(cString, "equipment");
        for (String name : names) {
            GameItem gi = c.getInventory().getAny(name);
            assert gi.getArgumentKind() == ArgumentKind.AMMO;
            if (gi.getArgument() == 0)
                return true;
        }
        return false;
    }

    @Override
    public GameItem modify(ScriptContext c, Random rand, GameItem instance) {
        return instance;
    }

}
