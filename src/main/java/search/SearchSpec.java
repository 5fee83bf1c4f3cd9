package search;

import com.valletro.struc.DataSet;

/**
 * What a search over a DataSet looks for.
 */
public class SearchSpec {

	/**
	 * The view range [fromIndex, toIndex) a floor or ceiling search is kept to.
	 */
	public static class SearchClause extends SearchSpec {
		public final int fromIndex;
		public final int toIndex;

		public SearchClause(int fromIndex, int toIndex) {
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
		}
	}

	/**
	 * A test of the value at an index against a comparison value (the last match). The default
	 * condition accepts every value; subclasses narrow it through matches(double, double).
	 */
	public static class Condition extends SearchSpec {
		public static final Condition DEFAULT = new Condition();

		protected boolean matches(double comp, double cur) {
			return true;
		}

		public boolean matches(DataSet<?> ds, int index, long comp, long cur) {
			return matches((double) comp, (double) cur);
		}

		public boolean matches(DataSet<?> ds, int index, double comp, double cur) {
			return matches(comp, cur);
		}

		public boolean matches(DataSet<?> ds, int index, float comp, float cur) {
			return matches((double) comp, (double) cur);
		}

		public boolean matches(DataSet<?> ds, int index, int comp, int cur) {
			return matches((double) comp, (double) cur);
		}
	}
}
