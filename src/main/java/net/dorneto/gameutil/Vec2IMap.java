package net.dorneto.gameutil;

import java.util.LinkedHashMap;

/**
 * Map keyed by Vec2I that keeps insertion order (like Vec2ISet), so iteration is the same on
 * every run.
 */
public class Vec2IMap<T> extends LinkedHashMap<Vec2I, T> {
	private static final long serialVersionUID = 1L;

	public Vec2IMap() {
		super();
	}

	public T get(int x, int y) {
		return get(new Vec2I(x, y));
	}
}
