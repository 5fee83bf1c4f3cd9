package app.model3;

import app.function.Transformer2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

/**
 * A record of typed values addressed by index, each type in its own index band (strings from 0,
 * shorts from 10000, ints from 30000, longs from 60000, floats from 100000, doubles from 150000,
 * objects from 210000). A relative record subtracts its offset from each index.
 */
public interface DataRecord extends ProductInfo, Cloneable {

    int[] EMPTY_INDEXES = new int[0];

    Header getHeader();

    int getDataType();

    int getVersion();

    /**
     * Last index of the band of the given type code (1000 string ... 1007 object).
     */
    int getRangeEnd(int dataType);

    int[] getIndexes();

    int[] getValidIndexes();

    boolean hasValue(int index);

    int getOffset();

    void setOffset(int offset);

    boolean isRelative();

    boolean getBoolean(int index);

    void setString(int index, String value);

    void setShort(int index, short value);

    void setInt(int index, int value);

    void setLong(int index, long value);

    void setFloat(int index, float value);

    void setDouble(int index, double value);

    DataRecord duplicate();

    void mergeFrom(DataRecord other, MergeCallback callback);

    /**
     * Returns the result of func for this record, kept under key when useCache is set.
     */
    <R> R computeCached(CharSequence key, Transformer2<DataRecord, R> func, Object holder, boolean useCache);

    void load(InputStream in) throws IOException;

    void readFrom(ReadableByteChannel in) throws IOException;

    void reset();

    /**
     * The header read before a record's values: its time stamp and the bytes it took.
     */
    interface Header {

        long getStamp();

        void setStamp(long stamp);

        void readFrom(ReadableByteChannel in) throws IOException;

        int getCount();
    }

    /**
     * Told of the values mergeFrom copies.
     */
    interface MergeCallback {
    }
}
