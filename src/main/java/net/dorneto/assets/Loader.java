package net.dorneto.assets;

/**
 * Loads assets of one kind by key. AssetManager.getLoader creates each loader through its public
 * no-argument constructor and then calls initialize once.
 */
public interface Loader<K, V> {

    /** The asset for key; throws AssetNotFoundException when there is none. */
    V get(K key);

    /** The asset for key, or null when there is none. */
    V opt(K key);

    /** A hint that key will be wanted soon. */
    void queue(K key);

    void initialize(AssetLocator locator);

    void manageCache();

}
