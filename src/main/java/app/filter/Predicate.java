package app.filter;

/**
 * A test on one value of a data set (see PredicateFactory).
 */
public interface Predicate {

  boolean test(Object value);
}
