/*
 * A single-method contract that converts one S value into an R.
 */
package app.function;

public interface Transformer2<S, R> {
	R apply(S data);
}
