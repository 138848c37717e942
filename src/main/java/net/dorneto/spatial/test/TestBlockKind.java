/*
 * Extends BlockKind with a display name and an AWT color, passing every other constructor argument
 * unchanged to the superclass.
 */
package net.dorneto.spatial.test;

import java.awt.Color;

import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.KeyItem;

public class TestBlockKind extends BlockKind {
    /**
     * TestRoomGenerator uses this as the key of its blocks map, and TestStylist compares it to
     * find Cracked Rock.
     */
    public final String name;
    public final Color color;

    public TestBlockKind(String name, Adjacency adjacency, double liquidity,
            boolean portable, boolean movable,
            boolean jumpbase, boolean jumpable,
            boolean reverse, boolean deadly,
            KeyItem usableWith, Color color) {
        
        super(adjacency, liquidity, portable, movable,
                jumpbase, jumpable, reverse, deadly, usableWith);
        
        this.name = name;
        this.color = color;
    }
}
