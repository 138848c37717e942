/*
 * Drop rule for tunics the player lacks. It drops only while such a tunic exists, and it replaces
 * the item with one of them chosen at random.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.scripting.ScriptContext;

public class TunicDropScript implements IItemDropScript {

	@Override
	public boolean canDrop(ScriptContext ctx, ItemDefinition def) {
		// Once every tunic is owned, the unowned list is empty and the drop is blocked.
		return TunicsAndPotions.getUnownedTunics(ctx.getPlayerData()).size() > 0;
	}

	@Override
	public GameItem modify(ScriptContext ctx, Random rnd, GameItem item) {
		// The unowned list is rebuilt here, and each entry in it is equally likely.
		return RandUtil.uniformChoice(rnd,
				TunicsAndPotions.getUnownedTunics(ctx.getPlayerData())).asTunicItem();
	}

	@Override
	public boolean prioritize(ScriptContext ctx, ItemDefinition def) {
		return false;
	}

}
