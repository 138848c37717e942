/*
 * Holds two final values and compares them with equals, treating null as equal only to null. Two
 * pairs are equal, and hash alike, exactly when both of their values are.
 */
package net.dorneto.gameutil;

import java.io.Serializable;

/**
 * Immutable pair with value equality. Weighted options are Pair<Double,T> with the weight first.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (first == null ? p.first == null : first.equals(p.first))
				&& (second == null ? p.second == null : second.equals(p.second));
	}

	@Override
	public int hashCode() {
		// Weighting the first hash by 31 makes swapped pairs usually differ: with Integer values,
		// (1,2) gives 31*1+2=33, but (2,1) gives 64.
		return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
