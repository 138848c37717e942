package net.dorneto.gameutil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

/**
 * Random choices. Generation is seeded, so each helper draws from the given Random in a fixed
 * way: the same Random state always gives the same result.
 */
public class RandUtil {

	/** A value picked by weight; null when there are no options. */
	public static <T> T choice(Random r, Selection<T> s) {
		return choice(r, s.getOptions());
	}

	/**
	 * A value picked from (weight, value) pairs with probability weight/total. Draws one
	 * r.nextDouble(). No options give null.
	 */
	public static <T> T choice(Random r, Collection<Pair<Double, T>> weighted) {
		double total = 0;
		for (Pair<Double, T> p : weighted)
			total += p.first;
		double pick = r.nextDouble() * total;
		T last = null;
		for (Pair<Double, T> p : weighted) {
			if (pick < p.first)
				return p.second;
			pick -= p.first;
			// Rounding can leave pick just above the last weight; the last weighted value is used.
			if (p.first > 0)
				last = p.second;
		}
		return last;
	}

	/** Each element equally likely; an empty collection throws IllegalArgumentException. */
	public static <T> T uniformChoice(Random r, Collection<T> c) {
		int i = r.nextInt(c.size());
		Iterator<T> it = c.iterator();
		while (i-- > 0)
			it.next();
		return it.next();
	}

	public static <T> T uniformChoice(Random r, T[] a) {
		return a[r.nextInt(a.length)];
	}

	/** A new Random seeded from r, so a sub-task gets its own sequence. */
	public static Random sub(Random r) {
		return new Random(r.nextLong());
	}

	/** A Random seeded from the key: the same key always gives the same sequence. */
	public static Random deterministicObj(String key) {
		return new Random(key.hashCode());
	}

	/** A number in [0,1) fixed by the key. */
	public static double deterministic(String key) {
		return deterministicObj(key).nextDouble();
	}
}
