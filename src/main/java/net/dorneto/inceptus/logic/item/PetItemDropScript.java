/*
 * Drop rule that allows the drop in story mode or once the player owns at least one pet. The item
 * passes through modify unchanged and never gets priority.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.scripting.ScriptContext;

public class PetItemDropScript implements IItemDropScript {

	@Override
	public boolean canDrop(ScriptContext ctx, ItemDefinition def) {
		// Story mode is checked first. Outside it, an empty pet collection blocks the drop.
		return ctx.getEngine().getConfig().isStoryMode() || ctx.getPlayerData().getPets().size() > 0;
	}

	@Override
	public GameItem modify(ScriptContext ctx, Random rnd, GameItem item) {
		// do nothing
		return item;
	}

	@Override
	public boolean prioritize(ScriptContext ctx, ItemDefinition def) {
		return false;
	}

}
