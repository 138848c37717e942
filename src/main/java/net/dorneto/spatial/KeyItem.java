package net.dorneto.spatial;

import net.dorneto.spatial.util.PartiallyComparable;

/**
 * A key ranked by value: a key opens what needs a key of lower or equal value.
 */
public class KeyItem implements PartiallyComparable<KeyItem> {
    public final int value;

    public KeyItem(int value) {
        this.value = value;
    }

    @Override
    public PartialOrder compareTo(KeyItem o) {
        if (value < o.value)
            return PartialOrder.LESS_THAN;
        if (value > o.value)
            return PartialOrder.GREATER_THAN;
        return PartialOrder.EQUAL;
    }
}
