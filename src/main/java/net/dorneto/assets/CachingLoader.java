/*
 * Base class for loaders that remember results per key. Subclasses implement `optLoad`. `opt`
 * checks the cache, loads on a miss and stores only non-null results. `initialize` must be called
 * first to supply the locator that `optLoad` implementations use.
 */
package net.dorneto.assets;

import java.io.IOException;
import java.util.Map;

import net.dorneto.gameutil.SoftValueHashMap;

public abstract class CachingLoader<K, V> implements Loader<K, V> {

    private Map<K, V> cache = new SoftValueHashMap<K, V>();
    protected int maxCacheSize;
    private AssetLocator locator;

    public CachingLoader() {
        // `manageCache` compares against this value. With the default, a cache of 2001 entries is
        // cleared entirely.
        this.maxCacheSize = 2000;
    }

    @Override
    public V get(K key) {
        V val = opt(key);
        if (val == null)
            throw new AssetNotFoundException(key.toString());
        return val;
    }

    @Override
    public synchronized V opt(K key) {
        V val = cache.get(key);
        // Null results are never cached, so a missing asset is searched for again on every call.
        if (val == null) {
            try {
                // `opt` is synchronized and Java locks are reentrant, so `optLoad` may call `opt`
                // again on the same loader, as `JSONLoader` does for "file:pointer" paths.
                val = optLoad(key);
            } catch (IOException e) {
                throw new AssetException("Unable to load asset " + key.toString(),
                                         e);
            }
            if (val != null)
                cache.put(key, val);
        }
        return val;
    }

    protected AssetLocator locator() {
        return this.locator;
    }

    protected abstract V optLoad(K key) throws IOException;

    @Override
    public void queue(K key) {
        // do nothing
    }

    @Override
    public void initialize(AssetLocator locator) {
        this.locator = locator;
    }

    @Override
    public void manageCache() {
        System.out.println(getClass().getName() + " cache: " + cache.size()
                + " items");
        // Past the limit, the whole cache is dropped rather than trimmed.
        if (cache.size() > maxCacheSize) {
            cache.clear();
            System.out.println(getClass().getName() + " cache cleared");
        }
    }

}
