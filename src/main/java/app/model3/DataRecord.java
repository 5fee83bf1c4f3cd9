package app.model3;

import app.function.Transformer2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

/**
 * A record of typed values kept in fixed index bands (see AbstractSeries), read from a data
 * channel after its header.
 */
public interface DataRecord extends ProductInfo, Cloneable {

	int[] EMPTY_INDEXES = new int[0];

	/** The record's header: its entries, read from the channel, and its time stamp. */
	interface Header {
		long getStamp();

		void setStamp(long stamp);

		void readFrom(ReadableByteChannel in) throws IOException;

		int getCount();
	}

	/** Passed to mergeFrom by the caller of a merge. */
	interface MergeCallback {
	}

	Header getHeader();

	int getDataType();

	int getVersion();

	/** The last index in use of the band of the type code (1000 strings ... 1007 objects). */
	int getRangeEnd(int dataType);

	boolean getBoolean(int index);

	boolean hasValue(int index);

	int[] getIndexes();

	int[] getValidIndexes();

	int getOffset();

	void setOffset(int offset);

	boolean isRelative();

	DataRecord duplicate();

	Object clone();

	void mergeFrom(DataRecord other, MergeCallback callback);

	<R> R computeCached(CharSequence key, Transformer2<DataRecord, R> func, Object holder, boolean useCache);

	void load(InputStream in) throws IOException;

	void readFrom(ReadableByteChannel in) throws IOException;

	void reset();
}
