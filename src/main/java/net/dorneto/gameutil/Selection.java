package net.dorneto.gameutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Weighted options, kept in insertion order. Weights are relative (not normalised); a value may be
 * null. RandUtil.choice picks one by weight.
 */
public class Selection<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Pair<Double, T>> options;

	public Selection() {
		this.options = new ArrayList<Pair<Double, T>>();
	}

	/** A single option of weight 1. */
	public Selection(T single) {
		this();
		add(1, single);
	}

	public Selection(List<Pair<Double, T>> options) {
		this.options = new ArrayList<Pair<Double, T>>(options);
	}

	public void add(double weight, T value) {
		options.add(new Pair<Double, T>(weight, value));
	}

	public void add(Pair<Double, T> option) {
		options.add(option);
	}

	/** The (weight, value) options in insertion order. */
	public List<Pair<Double, T>> getOptions() {
		return options;
	}

	/** The number of options (not the total weight). */
	public int size() {
		return options.size();
	}

	/** The options whose values pass p, with their weights. */
	public Selection<T> filtered(Predicate<T> p) {
		Selection<T> ret = new Selection<T>();
		for (Pair<Double, T> o : options) {
			if (p.query(o.second))
				ret.add(o);
		}
		return ret;
	}

	/** Each value mapped through f, weights kept. */
	public <R> Selection<R> mapped(UnaryFunction<R, T> f) {
		Selection<R> ret = new Selection<R>();
		for (Pair<Double, T> o : options)
			ret.add(o.first, f.run(o.second));
		return ret;
	}
}
