package net.dorneto.gameutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Small helpers over collections. Results are new collections; the inputs are left unchanged.
 */
public class CollectionUtil {

	/** The first element in iteration order; an empty collection throws NoSuchElementException. */
	public static <T> T getOne(Collection<T> c) {
		return c.iterator().next();
	}

	/** f applied to each element, in order. */
	public static <R, A> List<R> mapped(Collection<? extends A> in, UnaryFunction<R, ? super A> f) {
		List<R> out = new ArrayList<R>(in.size());
		for (A a : in)
			out.add(f.run(a));
		return out;
	}

	/** The elements passing p, in order. */
	public static <T> List<T> filtered(Collection<? extends T> in, Predicate<? super T> p) {
		List<T> out = new ArrayList<T>();
		for (T t : in) {
			if (p.query(t))
				out.add(t);
		}
		return out;
	}

	public static <T extends Comparable<? super T>> List<T> sorted(Collection<T> c) {
		List<T> out = new ArrayList<T>(c);
		Collections.sort(out);
		return out;
	}

	public static <T> List<T> sorted(Collection<T> c, Comparator<? super T> cmp) {
		List<T> out = new ArrayList<T>(c);
		Collections.sort(out, cmp);
		return out;
	}

	/** A new modifiable set holding just t. */
	public static <T> Set<T> singleton(T t) {
		Set<T> s = new LinkedHashSet<T>();
		s.add(t);
		return s;
	}

	/** a ∩ b, ordered as Vec2ISet orders a (so the result iterates the same way on every run). */
	public static Set<Vec2I> intersectionVec2I(Set<Vec2I> a, Set<Vec2I> b) {
		Vec2ISet out = new Vec2ISet(a);
		out.retainAll(b);
		return out;
	}

	/** a \ b, sorted. */
	public static <T> Set<T> differenceTree(Set<T> a, Set<T> b) {
		TreeSet<T> out = new TreeSet<T>(a);
		for (T t : b)
			out.remove(t);
		return out;
	}
}
