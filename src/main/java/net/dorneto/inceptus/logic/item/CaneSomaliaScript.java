/*
 * Adds the item's integer argument as an "argument" field to the base primary-action overrides.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.json.JSON;

public class CaneSomaliaScript extends BaseEquipmentScript {

    @Override
    protected JSON useOverrides(GameItem item) {
        return super.useOverrides(item).put("argument",
                new JSON(Integer.valueOf(item.getArgument())));
    }

}
