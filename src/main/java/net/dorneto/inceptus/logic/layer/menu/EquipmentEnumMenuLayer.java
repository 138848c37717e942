/*
 * A menu that sets an equipment item's argument to an index: each list entry becomes an item
 * labelled with its two-digit index and its name with underscores as spaces, and choosing it
 * stores that index.
 */
package net.dorneto.inceptus.logic.layer.menu;

import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.item.GameItem;

public class EquipmentEnumMenuLayer<T> extends MenuLayer {

    public EquipmentEnumMenuLayer(GameEngine ef, String title, final GameItem equipment, List<T> bars) {
        super(ef, new Menu(title));

        // Starts the cursor at the item's current argument.
        selection = equipment.getArgument();

        int i = 0;
        for (T b : bars) {
            // A final copy for the listener; entry 3 named FAST_BAR shows as "03 FAST BAR".
            final int i2 = i;
            menu.add(new MenuItem(
                    String.format("%02d %s", i, b.toString().replace('_', ' ')),
                    new MenuItem.IListener() {
                        public void onChoose(MenuItem item) {
                            equipment.setArgument(i2);
                        }
                    }));
            i += 1;
        }
    }
}
