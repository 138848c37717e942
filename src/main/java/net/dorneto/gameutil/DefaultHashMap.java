package net.dorneto.gameutil;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMap whose get returns a default value for absent keys. containsKey still reports only the
 * real entries.
 */
public class DefaultHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final V defaultValue;

	public DefaultHashMap(Map<K, V> entries, V defaultValue) {
		super(entries);
		this.defaultValue = defaultValue;
	}

	public V getDefaultValue() {
		return defaultValue;
	}

	@Override
	public V get(Object key) {
		if (containsKey(key))
			return super.get(key);
		return defaultValue;
	}
}
