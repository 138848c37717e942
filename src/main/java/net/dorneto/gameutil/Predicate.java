package net.dorneto.gameutil;

/**
 * A yes/no test on a value.
 */
public interface Predicate<T> {
	boolean query(T t);
}
