/*
 * An equipment choice menu for the given item, with a fixed summon prompt, whose options are the
 * mob factories returned by CaneOfKantou's instance.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.util.CaneOfKantou;
import net.dorneto.inceptus.util.IMobFactory;

public class MonsterSelectMenuLayer 
extends EquipmentEnumMenuLayer<IMobFactory>
{
    public MonsterSelectMenuLayer(GameEngine eng, GameItem item) {
        super(eng, "Choose a monster to summon.", item,
                CaneOfKantou.getInstance().getValues());
    }
}
