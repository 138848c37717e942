/*
 * An item picker built from every registered item definition, with two extra entries, "Alt Tunic"
 * and "Potion", appended after them. Each extra entry's listener stores that entry's own menu
 * index as the equipment's argument when chosen.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.ItemRegistry;

public class PickupSelectMenuLayer extends EquipmentEnumMenuLayer<ItemDefinition> {

    public PickupSelectMenuLayer(GameEngine engine, final GameItem equipment) {
        super(engine, "Choose an item to summon.", equipment,
              Assets.getInstance().getRegistry(ItemRegistry.class).assets());

        // Read before the add, so it equals the index the new entry takes; potion below is
        // captured the same way.
        final int altTunic = menu.size();
        menu.add(new MenuItem("Alt Tunic", new MenuItem.IListener(){
            @Override
            public void onChoose(MenuItem item) {
                equipment.setArgument(altTunic);
            }
        }));

        final int potion = menu.size();
        menu.add(new MenuItem("Potion", new MenuItem.IListener(){
            @Override
            public void onChoose(MenuItem item) {
                equipment.setArgument(potion);
            }
        }));
    }

}
