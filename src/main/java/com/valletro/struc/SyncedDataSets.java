package com.valletro.struc;

/**
 * Sets kept in step with another set's index space.
 */
public final class SyncedDataSets {

	private SyncedDataSets() {
	}

	/**
	 * A set read through a reference that starts displacement places into the index space it is
	 * synchronized with; the places before it read the undefined value.
	 */
	public static class SyncedDataSet<E> extends DataSetWrapper.DisplacedSet<E> {

		public SyncedDataSet(DataSet<?> reference, int displacement, double undefined) {
			super(reference, displacement, undefined);
		}
	}
}
