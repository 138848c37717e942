package net.dorneto.gameutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map that lists its keys, values and entries in insertion order. Putting an existing key
 * replaces the value and keeps the key's place.
 */
public class OrderedHashMap<K, V> {

	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	public OrderedHashMap() {
	}

	public int size() {
		return map.size();
	}

	public V get(K k) {
		return map.get(k);
	}

	public boolean containsKey(K k) {
		return map.containsKey(k);
	}

	/** Returns the previous value, or null. */
	public V put(K k, V v) {
		return map.put(k, v);
	}

	public List<K> keyList() {
		return new ArrayList<K>(map.keySet());
	}

	public List<V> valueList() {
		return new ArrayList<V>(map.values());
	}

	public List<Map.Entry<K, V>> entryList() {
		return new ArrayList<Map.Entry<K, V>>(map.entrySet());
	}
}
