/*
 * Adds a name to KeyItem, used as TestRoomGenerator's lookup key.
 */
package net.dorneto.spatial.test;

import net.dorneto.spatial.KeyItem;

public class TestKeyItem extends KeyItem {
    public final String name;

    public TestKeyItem(String name, int rank) {
        super(rank);
        this.name = name;
    }
}
