/*
 * Fills the DatumAccessor contract with getters that each pass the data set to
 * DataSetUtils.notImplemented.
 */
package com.valletro.struc;

/**
 * An accessor whose every read reports that it is not implemented.
 */
public class UnsupportedDatumAccessor implements DatumAccessor {

	@Override
	public short getShort(DataSet<?> ds, int iIdx, boolean greaterOnly) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		// If notImplemented returns, the numeric getters yield -1, which a caller cannot tell
		// apart from a stored -1.
		return -1;
	}

	@Override
	public CharSequence getChars(DataSet<?> ds, int iIdx, int iLength, boolean greaterOnly) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		// This getter yields null instead, so callers must check it before using the sequence.
		return null;
	}

	@Override
	public long getLong(DataSet<?> ds, int iIdx, boolean greaterOnly) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		return -1;
	}

	@Override
	public float getFloat(DataSet<?> ds, int iIdx) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		return -1;
	}

	@Override
	public double getDouble(DataSet<?> ds, int iIdx) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		return -1;
	}

	@Override
	public int getInt(DataSet<?> ds, int iIdx, boolean greaterOnly) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		return -1;
	}

	@Override
	public byte getByte(DataSet<?> ds, int iIdx) {
		DataSetUtils.notImplemented(ds, "Does not implement!");
		return -1;
	}
}
