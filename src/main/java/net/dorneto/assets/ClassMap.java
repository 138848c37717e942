/*
 * Map keyed by `Class` objects whose values share a base type. `get` casts to the key's type so
 * callers need no cast. `put` does not check that a value is an instance of its key class, so that
 * cast depends on callers pairing keys and values correctly.
 */
package net.dorneto.assets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClassMap<Base> {

    private HashMap<Class<? extends Base>,Base> map;

    public ClassMap() {
        map = new HashMap<Class<? extends Base>,Base>();
    }

    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public boolean containsKey(Class<? extends Base> cls) {
        return map.containsKey(cls);
    }
    public <T extends Base> boolean containsValue(T value) {
        return map.containsValue(value);
    }
    @SuppressWarnings("unchecked")
    public <T extends Base> T get(Class<T> key) {
        // Unchecked cast. A mismatched value shows up as a `ClassCastException` where the caller
        // assigns the result.
        return (T)map.get(key);
    }
    public <T extends Base> void put(Class<? extends Base> key, T value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Base> T remove(Class<? extends Base> key) {
        Base t = map.remove(key);
        return (T)t;
    }

    public <T extends Base> void putAll(ClassMap<T> m) {
        // Copies every entry. Keys already present here are replaced by the values from `m`.
        for (Map.Entry<Class<? extends T>,T> e :
            m.entrySet()) {
            this.put(e.getKey(), e.getValue());
        }
    }

    public void clear() {
        map.clear();
    }

    /**
     * This and the two methods below return live views of the backing map, not copies.
     */
    public Set<Class<? extends Base>> keySet() {
        return map.keySet();
    }

    public Collection<? extends Base> values() {
        return map.values();
    }

    public Set<Map.Entry<Class<? extends Base>, Base>> entrySet() {
        return map.entrySet();
    }


}
