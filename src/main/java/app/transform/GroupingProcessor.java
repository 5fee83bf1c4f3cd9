package app.transform;

import com.valletro.struc.DataSet;

/**
 * A processor that cuts a series into periods: each call of findNextBoundary gives the index of
 * the record that starts the next period, read from the key series (the values of the
 * synchronization field), and END_OF_DATA once the records are used up.
 */
@SuppressWarnings("serial")
public abstract class GroupingProcessor extends DataProcessor {

	public static final int END_OF_DATA = 2147483645;

	private int synchronizationField = 0;

	protected abstract int findNextBoundary(DataSet<?> input);

	protected void setSynchronizationField(int iSynchronizationField) {
		this.synchronizationField = iSynchronizationField;
	}

	public int getSynchronizationField() {
		return synchronizationField;
	}
}
