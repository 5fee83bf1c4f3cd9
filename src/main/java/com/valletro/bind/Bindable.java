package com.valletro.bind;

/**
 * A value that is resolved for a parameter when it is read, e.g. a transform bound to a context.
 */
public interface Bindable<P, V> {

	V get(P parameter);
}
