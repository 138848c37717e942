package net.dorneto.gameutil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map holding its values through soft references, so the garbage collector may drop them when
 * memory runs short. A dropped value reads as absent (get returns null).
 */
public class SoftValueHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {

	/** A soft reference that remembers its key, so a collected entry can be removed. */
	private static class ValueRef<K, V> extends SoftReference<V> {
		final K key;

		ValueRef(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	private final Map<K, ValueRef<K, V>> map = new HashMap<K, ValueRef<K, V>>();
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	/** Removes the entries whose values have been collected. */
	@SuppressWarnings("unchecked")
	private void purge() {
		ValueRef<K, V> ref;
		while ((ref = (ValueRef<K, V>) queue.poll()) != null) {
			if (map.get(ref.key) == ref)
				map.remove(ref.key);
		}
	}

	@Override
	public V get(Object key) {
		purge();
		ValueRef<K, V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	@Override
	public V put(K key, V value) {
		purge();
		ValueRef<K, V> old = map.put(key, new ValueRef<K, V>(key, value, queue));
		return old == null ? null : old.get();
	}

	@Override
	public V remove(Object key) {
		purge();
		ValueRef<K, V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public int size() {
		purge();
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
		while (queue.poll() != null)
			;
	}

	/** A snapshot of the entries whose values are still held. */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		purge();
		Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
		for (Map.Entry<K, ValueRef<K, V>> e : map.entrySet()) {
			V v = e.getValue().get();
			if (v != null)
				entries.add(new AbstractMap.SimpleImmutableEntry<K, V>(e.getKey(), v));
		}
		return entries;
	}
}
