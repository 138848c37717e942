/*
 * Decides whether a coin pickup may drop by comparing the player's coin count to its maximum.
 * Coins are preferred when the player has none, and the generated item passes through unchanged.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptContext;

public class CoinDropScript implements IItemDropScript {

    @Override
    public boolean canDrop(ScriptContext c, ItemDefinition ignored) {
        PlayerData p = c.getPlayerData();
        return p.getCoins() < p.getMaxCoins();
    }

    @Override
    public GameItem modify(ScriptContext c, Random rand, GameItem instance) {
        return instance;
    }

    @Override
    public boolean prioritize(ScriptContext c, ItemDefinition def) {
        // Example: 0 coins makes coins preferred, while 1 coin only allows them.
        return c.getPlayerData().getCoins() == 0;
    }

}
