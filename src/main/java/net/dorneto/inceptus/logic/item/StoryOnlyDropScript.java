/*
 * Drop rule that lets the item drop only in story mode. The item is left unchanged and never
 * prioritized.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.scripting.ScriptContext;

public class StoryOnlyDropScript implements IItemDropScript {

	@Override
	public boolean canDrop(ScriptContext ctx, ItemDefinition def) {
		// Outside story mode the drop is blocked. Inside it, nothing else is checked.
		if (!ctx.getGameConfig().isStoryMode())
			return false;
		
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
