/*
 * Allows heart drops when any player mob in the scene could use one, and prioritizes them when any
 * player is at one heart or less. The need check uses the context's single player data for every
 * mob's heart containers and pet.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptContext;

public class HeartDropScript implements IItemDropScript {

    @Override
    public boolean canDrop(ScriptContext c, ItemDefinition def) {
        // Check if any players can make use of a heart.
        for (PlayerMob pm : c.getScene().getPlayerMobs()) {
            if (playerNeedsHeart(pm, c))
                return true;
        }
        return false;
    }

    private boolean playerNeedsHeart(PlayerMob pm, ScriptContext c) {
        PlayerData pd = c.getPlayerData();
        // if the player is at 80+% health and has no pet missing health, don't drop hearts
        if (pm.getHearts() >= 0.8 * pd.getHeartContainers()) {
            Pet pet = null;
            // Only one pet from the collection is checked, and with no pets a healthy player gets
            // no heart.
            if (pd.getPets().size() > 0)
                pet = CollectionUtil.getOne(pd.getPets());
            if (pet == null || pet.getHearts() >= pet.getMaxHearts())
                return false;
        }
        // player could use a heart!
        return true;
    }

    @Override
    public GameItem modify(ScriptContext c, Random rand, GameItem instance) {
        return instance;
    }

    @Override
    public boolean prioritize(ScriptContext c, ItemDefinition def) {
        for (PlayerMob pm : c.getScene().getPlayerMobs()) {
            // Example: a player at 1.0 hearts makes hearts preferred, while 1.5 only allows them.
            if (pm.getHearts() <= 1.0)
                return true;
        }
        return false;
    }

}
