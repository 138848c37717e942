/*
 * Keeps objects in a hash map keyed by their own id. Subclasses fill the map in initialize, which
 * the constructor calls.
 */
package net.dorneto.inceptus.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Registry<Key,T extends IIded<Key>> implements IRegistry<Key,T> {
    protected Map<Key,T> objs;

    public Registry() {
        this.objs = new HashMap<Key,T>();
        // Runs after objs exists but before subclass field initializers, so initialize cannot rely
        // on subclass instance fields being set.
        initialize();
    }

    protected abstract void initialize();

    @SafeVarargs
    protected final void register(T...objs) {
        for (T a: objs) {
            // A duplicate id replaces the earlier object.
            this.objs.put(a.id(), a);
        }
    }

    @Override
    public T get(Key id) {
        return (T) objs.get(id);
    }

    @Override
    public Iterator<T> iterator() {
        return objs.values().iterator();
    }
}
