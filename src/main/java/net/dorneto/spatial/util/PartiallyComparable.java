/*
 * A compare that may answer UNCOMPARABLE; KeyItem and LockKind implement it.
 */
package net.dorneto.spatial.util;

import net.dorneto.spatial.PartialOrder;

public interface PartiallyComparable<T> {
    PartialOrder compareTo(T other);
}
