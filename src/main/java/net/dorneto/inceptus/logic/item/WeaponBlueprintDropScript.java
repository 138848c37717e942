/*
 * Drop rule for blueprints, allowed only in story mode. When the definition names a crafted item,
 * the drop is also allowed only while the inventory holds none of it.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.scripting.ScriptContext;

public class WeaponBlueprintDropScript implements IItemDropScript {
	
	@Override
	public boolean canDrop(ScriptContext ctx, ItemDefinition def) {
		if (!ctx.getGameConfig().isStoryMode())
			return false;
		
		// The crafts value is read as a string and passed to containsAny. A definition without it
		// skips this check and may drop.
		if (def.getConfig().has("crafts") && 
			ctx.getInventory().containsAny(def.getConfig().getString("crafts")))
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean prioritize(ScriptContext ctx, ItemDefinition def) {
		return false;
	}
	
	@Override
	public GameItem modify(ScriptContext ctx, Random random, GameItem item) {
		return item;
	}
	
}
