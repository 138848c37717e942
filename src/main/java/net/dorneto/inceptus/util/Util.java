/*
 * Static helpers with no shared state: a GMT date stamp, the key of a map's largest value, a
 * four-way connectivity test for grid cells, EPSILON-tolerant double comparison, three-way
 * compares, an English article chooser and a non-negative modulo.
 */
package net.dorneto.inceptus.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;

public strictfp class Util {

	public static final double EPSILON = 0.000001;

	public static String getGMTDate() {
		SimpleDateFormat fdate = new SimpleDateFormat("yyyy-MM-dd");
		fdate.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fdate.format(new Date());
	}

	/**
	 * Only a strictly greater value replaces the best, so on ties the key met first in the map's
	 * iteration order wins; an empty map returns null.
	 */
	public static <K,V extends Comparable<V>> K maxKey(Map<K,V> m) {
		K bestKey = null;
		V bestValue = null;
		for (K key: m.keySet()) {
			V val = m.get(key);
			if (bestValue == null || val.compareTo(bestValue) > 0) {
				bestValue = val;
				bestKey = key;
			}
		}
		return bestKey;
	}

	public static boolean areConnected(Set<Vec2I> positions) {
		// Flood fill from one arbitrary cell through cardinal steps. positionsLeft collects every
		// cell reached, and the set is connected when that count equals the input size.
		Set<Vec2I> positionsLeft = new Vec2ISet(), todo = new Vec2ISet();
		Vec2I p = CollectionUtil.getOne(positions);
		todo.add(p);
		positionsLeft.add(p);
		while (!todo.isEmpty()) {
			p = CollectionUtil.getOne(todo);
			todo.remove(p);
			for (Direction d: Direction.CARDINALS) {
				Vec2I np = p.add(d.x, d.y);
				if (positions.contains(np) && !positionsLeft.contains(np)) {
					todo.add(np);
					positionsLeft.add(np);
				}
			}
		}
		return positionsLeft.size() == positions.size();
	}

	public static boolean almostEqual(double a, double b) {
		return Math.abs(a-b) < EPSILON;
	}

	public static int cmp(int a, int b) {
		if (a == b) return 0;
		else if (a < b) return -1;
		else return 1;
	}
	public static int cmp(double a, double b) {
		if (almostEqual(a,b)) return 0;
		else if (a < b) return -1;
		else return 1;
	}

	/* Returns a if it is nonzero, otherwise b. */
	public static int lor(int a, int b) {
		if (a != 0) return a;
		else return b;
	}
	
	public static String indefiniteSingularArticle(String str) {
		if (str.trim().matches("^[aeiouAEIOU].*"))
			return "an";
		else
			return "a";
	}
	
	/* Like %, but never returns a negative number */
	public static int modulo(int a, int b) {
		// For positive b, % keeps the sign of a, so -7 % 3 is -1 and adding 3 gives 2.
		int k = a%b;
		if (k < 0) {
			assert(k+b >= 0);
			return k+b;
		}
		return k;
	}
}
