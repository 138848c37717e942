package net.dorneto.assets;

import java.util.List;
import java.util.Map;

/**
 * A set of assets read once from the packages. AssetManager.startUp creates each registry named in
 * its config and initializes them in the config's order.
 */
public interface Registry<K, V> {

    int size();

    /** The asset for key; throws AssetException when there is none. */
    V get(K key);

    /** The asset for key, or null when there is none. */
    V opt(K key);

    List<K> keys();

    List<Map.Entry<K, V>> entries();

    List<V> assets();

    void initialize(AssetLocator locator, AssetManager assets);

}
