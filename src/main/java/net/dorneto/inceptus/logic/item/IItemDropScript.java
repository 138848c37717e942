package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.scripting.ScriptContext;

/**
 * The purpose of these scripts is to determine if or how an item drops.
 */
public interface IItemDropScript {

    /**
     * Check whether the item can be dropped.
     */
    public boolean canDrop(ScriptContext c, ItemDefinition def);

    /**
     * Returns the item that actually drops, either the given instance or a replacement. It may
     * also record the drop.
     */
    public GameItem modify(ScriptContext c, Random rand, GameItem instance);

    /**
     * True asks for this item to be favoured over others when a drop is chosen.
     */
    public boolean prioritize(ScriptContext c, ItemDefinition def);

}
