/*
 * Base class for typed lookup tables that keep entries in insertion order. Subclasses fill the
 * table through `put` inside `initialize`. Readers get unmodifiable list views of the keys,
 * entries and values.
 */
package net.dorneto.assets;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.OrderedHashMap;

public abstract class AbstractRegistry<K,V> implements Registry<K,V> {

    protected OrderedHashMap<K,V> assetMap;

    /**
     * Subclasses may set this to true to let a later `put` replace an existing value instead of
     * failing.
     */
    protected boolean allowDuplicateKeys = false;

    public AbstractRegistry() {
        assetMap = new OrderedHashMap<K,V>();
    }

    @Override
    public int size() {
        return assetMap.size();
    }

    @Override
    public V get(K key) {
        V val = opt(key);
        // Unlike `opt`, which returns null, `get` turns a missing key into an `AssetException`
        // naming the registry.
        if (val==null) throw new AssetException(
                "Asset " + key.toString() + " not found in registry " +
                getClass().getSimpleName());
        return val;
    }

    @Override
    public V opt(K key) {
        return assetMap.get(key);
    }

    @Override
    public List<K> keys() {
        return Collections.unmodifiableList(assetMap.keyList());
    }

    @Override
    public List<Map.Entry<K, V>> entries() {
        return Collections.unmodifiableList(assetMap.entryList());
    }

    @Override
    public List<V> assets() {
        return Collections.unmodifiableList(assetMap.valueList());
    }

    @Override
    public abstract void initialize(AssetLocator locator, AssetManager assets);

    protected void put(K key, V value) {
        // Rejecting the key before storing keeps the first definition, so a duplicate fails loudly
        // instead of silently replacing the earlier value.
        if (!allowDuplicateKeys && assetMap.containsKey(key))
            throw new AssetException("Duplicate asset " + key + " in registry " +
                                     getClass().getName());
        assetMap.put(key, value);
    }

}
