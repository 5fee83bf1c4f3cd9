/*
 * Builds a Predicate from an operator code: 0 tests greater than, 1 tests less than, 2 tests
 * equals and 3 tests not equals. For operators 0 and 1, the stored value is cast to the boxed type
 * of the tested value. This means value must share that type, or the cast throws
 * ClassCastException.
 */
package app.filter;

public class PredicateFactory {
  public static Predicate createPredicate(final byte operator,
      final Object value) {
    if (operator == 0) {
      return new Predicate() {
        @Override
        public boolean test(Object b) {
          // A tested Integer with a Double value throws ClassCastException. A type not listed
          // here, other than CharSequence, simply returns false.
          if (b instanceof Integer && (Integer) b > (Integer) value) {
            return true;
          } else if (b instanceof Double && (Double) b > (Double) value) {
            return true;
          } else if (b instanceof Float) {
            if ((Float) b > (Float) value) {
              return true;
            }
          } else if (b instanceof Short) {
            if ((Short) b > (Short) value) {
              return true;
            }
          } else if (b instanceof Long) {
            if ((Long) b > (Long) value) {
              return true;
            }
          } else if (b instanceof Character) {
            if ((Character) b > (Character) value) {
              return true;
            }
          } else if (b instanceof CharSequence) {
            // Ordering comparisons on text are refused with an exception rather than answered
            // false.
            throw new UnsupportedOperationException(
                "unsupport CharSequence data type for Greater operator");
          }
          return false;
        }
      };
    } else if (operator == 1) {
      return new Predicate() {
        @Override
        public boolean test(Object b) {
          if (b instanceof Integer && (Integer) b < (Integer) value) {
            return true;
          } else if (b instanceof Double && (Double) b < (Double) value) {
            return true;
          } else if (b instanceof Float) {
            if ((Float) b < (Float) value) {
              return true;
            }
          } else if (b instanceof Short) {
            if ((Short) b < (Short) value) {
              return true;
            }
          } else if (b instanceof Long) {
            if ((Long) b < (Long) value) {
              return true;
            }
          } else if (b instanceof Character) {
            if ((Character) b < (Character) value) {
              return true;
            }
          } else if (b instanceof CharSequence) {
            throw new UnsupportedOperationException(
                "unsupport CharSequence data type for Less operator");
          }
          return false;
        }
      };
    } else if (operator == 2) {
      return new Predicate() {
        @Override
        public boolean test(Object b) {
          // This uses boxed equality, so Integer 5 does not equal Long 5. A null tested value
          // throws NullPointerException.
          if (b.equals(value)) {
            return true;
          } else {
            return false;
          }
        }
      };
    } else if (operator == 3) {
      return new Predicate() {
        @Override
        public boolean test(Object b) {
          if (!b.equals(value)) {
            return true;
          } else {
            return false;
          }
        }
      };
    } else {
      // Any operator code other than 0 to 3 returns null.
      return null;
    }
  }
}
