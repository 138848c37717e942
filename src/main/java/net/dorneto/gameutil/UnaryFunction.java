package net.dorneto.gameutil;

/**
 * A function of one argument. Note the order of the type parameters: the RESULT type comes
 * first, the argument type second.
 */
public interface UnaryFunction<R, A> {
	R run(A a);
}
