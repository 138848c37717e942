/*
 * Decides whether an ammo drop may appear, and whether it should be favoured, from how full the
 * player's matching equipment is. Both checks find the first inventory item whose id is in the
 * drop config's "equipment" list and compare its argument with its max ammo. modify passes the
 * drop through unchanged.
 */
package net.dorneto.inceptus.logic.item;

import java.util.List;
import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.json.JSON;

public class AmmoDropScript implements IItemDropScript {

    private GameItem getEquipment(ScriptContext sc, ItemDefinition dropDef) {
        PlayerData player = sc.getPlayerData();
        List<String> equipIds = dropDef.getConfig().getList(JSON.cString, "equipment");
        // A null result, meaning no listed equipment is held, makes both canDrop and prioritize
        // return false.
        GameItem equipment = player.getInventory().getAny(equipIds);
        if (equipment == null) {
            return null;
        }
        return equipment;
    }

    @Override
    public boolean canDrop(ScriptContext sc, ItemDefinition dropDef) {
        GameItem equipment = getEquipment(sc, dropDef);
        if (equipment == null) {
            return false;
        }

        // Drops are allowed below 80% of capacity: with max 30, arguments 0 to 23 qualify. A
        // negative argument, such as -1 for unlimited ammo, never qualifies.
        return equipment.getArgument() >= 0 && equipment.getArgument() < 0.8 * equipment.getMaxAmmo();
    }

    @Override
    public boolean prioritize(ScriptContext sc, ItemDefinition dropDef) {
        GameItem equipment = getEquipment(sc, dropDef);
        if (equipment == null) {
            return false;
        }

        // Same test with a 10% threshold: with max 30, only arguments 0, 1 and 2 are prioritized.
        return equipment.getArgument() >= 0 && equipment.getArgument() < 0.1 * equipment.getMaxAmmo();
    }

    @Override
    public GameItem modify(ScriptContext sc, Random rand, GameItem drop) {
        return drop;
    }

}
