/*
 * Drop rule that always allows the drop and replaces the dropped item with a potion chosen at
 * random.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.scripting.ScriptContext;

public class PotionDropScript implements IItemDropScript {

	@Override
	public boolean canDrop(ScriptContext ctx, ItemDefinition def) {
		return true;
	}

	@Override
	public GameItem modify(ScriptContext ctx, Random rnd, GameItem item) {
		// Each potion in the player's list is equally likely. The incoming item is ignored, and
		// only the chosen potion is returned as a potion item.
		return RandUtil.uniformChoice(rnd,
				TunicsAndPotions.getAllPotions(ctx.getPlayerData())).asPotionItem();
	}

	@Override
	public boolean prioritize(ScriptContext ctx, ItemDefinition def) {
		return false;
	}

}
