/*
 * A concrete series that keeps the data type and version reported by the header and derives each
 * type's range end from the current indexes, recomputing them whenever setIndexes runs. INSTANCE
 * is one shared object built by the no-argument constructor.
 */
package app.model3;

public class DefaultSeries extends AbstractSeries {

	public static final DefaultSeries INSTANCE = new DefaultSeries();

	private int version = -1;

	private int dataType = -1;

	private int[] sourceIndexes = new int[0];

	private int[] ranges = new int[0];

	public DefaultSeries() {
		this.setValidIndexes(new int[0]);
		ranges = computeRanges();
	}

	@Override
	public final void setIndexes(int[] indexes) {
		super.setIndexes(indexes.length == 0 ? EMPTY_INDEXES : indexes);
		ranges = computeRanges();
	}

	@Override
	protected final void setVersion(int version) {
		this.version = version;
	}

	// range end per type code, stored at (type code - 1000)
	final int[] computeRanges() {
		int[] ranges = { 0, 0, 10000, 30000, 60000, 100000, 150000, 210000, 0 };
		for (int index : this.getIndexes()) {
			int ti = typeAt(index);
			if (ti == 1008) {
				continue;
			}
			 // Example: indexes 10050 and 10020 raise the 1002 entry from 10000 to 10050, while
			 // types with no index keep their band start.
			 ranges[ti - 1000 ] = Math.max(
					ranges[ti	- 1000],index);
		}
		return ranges;
	}

	@Override
	public final int getRangeEnd(int dataType) {
		return ranges[dataType - 1000];
	}

	
	@Override
	public final int getDataType() {
		return dataType;
	}

	@Override
	public final int getVersion() {
		return version;
	}

	@Override
	protected final void setDataType(int dataType) {
		this.dataType = dataType;
	}

}
