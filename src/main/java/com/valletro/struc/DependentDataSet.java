package com.valletro.struc;

/**
 * A DataSet computed from the set it observes; it is cleared together with that set's views.
 */
public interface DependentDataSet<E> extends DataSet<E> {
}
