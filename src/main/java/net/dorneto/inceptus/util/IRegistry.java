/*
 * Declares lookup of objects by their id key plus iteration over all of them.
 */
package net.dorneto.inceptus.util;

import java.util.Iterator;

public interface IRegistry<Key, T extends IIded<Key>> extends Iterable<T> {
    public T get(Key k);
    @Override
    public Iterator<T> iterator();
}
