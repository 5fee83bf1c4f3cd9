/*
 * Stores a record of typed values addressed by one integer index space split into fixed bands, one
 * per type (strings, shorts, ints, longs, floats, doubles, objects, plus a one-slot boolean band),
 * each band backed by its own lazily allocated array. While relative is true every getter and
 * setter subtracts offset first, so callers pass absolute indexes. Loading goes through
 * HeaderReader, which sets the data type, version and index list, and then readFrom, which decodes
 * one value per listed index from a length-prefixed block. getRangeEnd, supplied by the subclass,
 * sizes several of the arrays, and mergeFrom and clone copy values between records of the same
 * class.
 */
package app.model3;

import app.function.Transformer2;
import util.FloatArrays;
import util.IntArrays;
import com.valletro.util.ExceptionThrower;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSeries implements DataRecord {

	/**
	 * Returns the buffer unchanged while it has room. Once it is full, its bytes move into a
	 * larger buffer of twice the capacity, at least 8192 and at most size. Example: a full
	 * 8192-byte buffer with size 20000 grows to 16384, then to 20000.
	 */
	private static ByteBuffer growBuffer(ByteBuffer buf, int size) {
		if (buf.hasRemaining()) {
			return buf;
		}
		int capacity = (int) Math.min(size, Math.max(8192L, 2L * buf.capacity()));
		ByteBuffer grown = ByteBuffer.allocate(capacity);
		((Buffer) buf).flip();
		grown.put(buf);
		return grown;
	}

	/**
	 * Copies the first min(old length, size) entries and leaves any extra slots zero; the header
	 * reader uses it to trim the valid-index array to its filled count.
	 */
	public static int[] resizeArray(int[] awalIndex, int size) {
		int[] newIndex = new int[size];
		System.arraycopy(awalIndex, 0, newIndex, 0, Math.min(awalIndex.length, size));
		return newIndex;
	}

	// offset of the index inside its type range, rounded down to a multiple of 100
	public static int rangeBlockOffset(int index) {
		// Example: 12345 lies in the 1002 band starting at 10000, so 2345 / 100 * 100 gives 2300.
		return (index - rangeStart(typeForIndex(index))) / 100 * 100;
	}

	/**
	 * Fixed inclusive upper bound of each type's band; 1001 covers only index 0, and an unknown
	 * code gives -1.
	 */
	public static int rangeEnd(int dataType) {
		switch (dataType) {
		case 1000:
			return 9999;
		case 1001:
			return 0;
		case 1002:
			return 29999;
		case 1003:
			return 59999;
		case 1004:
			return 99999;
		case 1005:
			return 149999;
		case 1006:
			return 209999;
		case 1007:
			return 279999;
		default:
			return -1;
		}
	}

	public static int rangeStart(int dataType) {
		switch (dataType) {
		case 1000:
		case 1001:
			return 0;
		case 1002:
			return 10000;
		case 1003:
			return 30000;
		case 1004:
			return 60000;
		case 1005:
			return 100000;
		case 1006:
			return 150000;
		case 1007:
			return 210000;
		default:
			return -1;
		}
	}

	/*
	 * Type codes: 1000 string, 1001 boolean, 1002 short, 1003 int, 1004 long,
	 * 1005 float, 1006 double, 1007 object, 1008 unknown.
	 */
	public static int typeForIndex(int index) {
		// Bands are tested in ascending order, so each test needs only an upper bound. 1001 is
		// never returned, and anything from 280000 up is 1008.
		if (index >= 0 && index <= 9999) {
			return 1000;
		} else if (index <= 29999) {
			return 1002;
		} else if (index <= 59999) {
			return 1003;
		} else if (index <= 99999) {
			return 1004;
		} else if (index <= 149999) {
			return 1005;
		} else if (index <= 209999) {
			return 1006;
		} else if (index < 280000) {
			return 1007;
		} else {
			return 1008;
		}
	}

	protected void setVersion(int version) {
	}

	/**
	 * Subtracted from every incoming index by the getters and setters while relative is true,
	 * turning an absolute index into a band position.
	 */
	private int offset;

	private int[] indexes = EMPTY_INDEXES;

	private int[] validIndexes;

	private String[] strings;
	private short[] shorts;
	private boolean[] booleans;
	private int[] ints;
	private long[] longs;
	private float[] floats;
	private double[] doubles;

	private Object[] objects;

	private HeaderReader header;

	private Map<CharSequence, Object> objectCache;

	private boolean relative = true;

	protected void setDataType(int dataType) {
	}

	public void setValidIndexes(int[] indexes) {
		this.validIndexes = indexes;
	}

	@Override
	public final Header getHeader() {
		return header == null ? header = new HeaderReader() : header;
	}

	@Override
	public short getShort(int index) {
		if (relative)
			index -= offset;
		if (index < 10000 || index > 29999)
			return 0;
		if (this.shorts == null)
			return 0;
		return this.shorts[index - 10000];
	}

	/**
	 * Decodes one tagged value. 'N' is null. 'A' is an array whose element tag picks
	 * length-prefixed UTF-8 strings ('S') or ints ('I'); any other element tag yields null once
	 * the size has been read. The size check against remaining bytes / 4 rejects counts that could
	 * not fit before any array is allocated. Any other leading tag throws.
	 */
	public final Object readValue(ByteBuffer buffer) throws IOException {
		byte tag = buffer.get();
		switch (tag) {
		case 'A': {
			byte elementTag = buffer.get();
			int size = buffer.getInt();
			if (size < 0 || size > buffer.remaining() / 4) {
				throw new java.io.IOException("suspect to invalid segment!");
			}
			int j = 0;
			if (elementTag == 'S') {
				String[] texts = new String[size];
				int k = texts.length;
				while (j < k) {
					int len = buffer.getInt();
					if (len < 0 || len > 102400) {
						throw new java.io.IOException("suspect to invalid segment!");
					}
					byte[] bytes = new byte[len];
					buffer.get(bytes);
					texts[j++] = new String(bytes, "UTF-8");
				}
				return texts;
			} else if (elementTag == 'I') {
				int values[] = new int[size];
				int length = values.length;
				while (j < length) {
					values[j++] = buffer.getInt();
				}
				return values;
			}
			return null;
		}
		case 'N':
			return null;
		}
		throw new UnsupportedOperationException(
				"Does not support deserialize unknown type");

	}

	@Override
	public void setObject(int index, Object obj) {
		if (relative)
			index -= offset;
		if (index < 210000 || index > 279999)
			return;
		if (this.objects == null) {
			 // Sized to reach the larger of this index and the subclass's range end for 1007.
			 // Example: range end 210040 and index 210010 give 41 slots.
			 this.objects = new Object[Math.max(index,getRangeEnd( 1007)) - 210000 + 1];
		}
		this.objects[index - 210000] = obj;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <R> R computeCached(CharSequence datePath,
			Transformer2<DataRecord, R> func, Object holder, boolean useCache) {
		// When useCache is set, datePath is looked up first; a miss, or a stored null, runs func
		// on this series and stores the result. With useCache false the map is never touched and
		// func runs every time.
		R ret = null;
		if (useCache) {
			if (objectCache == null) {
				objectCache = new HashMap<CharSequence, Object>();
			}
			ret = (R) objectCache.get(datePath);
		}
		if (ret == null) {
			ret = func.apply(this);
			if (useCache) {
				objectCache.put(datePath, ret);
			}
		}
		return ret;
	}

	public void setIndexes(int[] indexes) {
		this.indexes = indexes;
	}

	@Override
	public final void mergeFrom(DataRecord other, MergeCallback callback) {
		if (this == other) {
			return;
		}
		if (!this.getClass().equals(other.getClass())) {
			ExceptionThrower.throwIllegalArgument("Illegal 'type:"
					+ other.getClass().getSimpleName() + " to merge!");
		}
		int[] otherIndex = other.getIndexes();
		int otherOffset = other.getOffset();
		// Each of the other record's indexes is shifted by that record's offset to an absolute
		// index. The setters here then subtract this series' offset, and typeAt picks the type
		// from this series' view of that index.
		for (int index : otherIndex) {
			index += otherOffset;
			switch (typeAt(index)) {
			case 1000:
				setString(index, other.getString(index));
				break;
			case 1001:
				setBoolean(index, other.getBoolean(index));
				break;
			case 1002:
				setShort(index, other.getShort(index));
				break;
			case 1003:
				setInt(index, other.getInt(index));
				break;
			case 1004:
				setLong(index, other.getLong(index));
				break;
			case 1005:
				setFloat(index, other.getFloat(index));
				break;
			case 1006:
				setDouble(index, other.getDouble(index));
				break;
			case 1007:
				setObject(index, other.getObject(index));
				break;
			case 1008:
				throw new UnsupportedOperationException(
						"Does not support deserialize unknown type");
			}
		}
	}

	@Override
	public int[] getValidIndexes() {
		return validIndexes;
	}

	@Override
	public void setString(int index, String str) {
		if (relative)
			index -= offset;
		if (index < 0 || index > 9999)
			return;
		index -= 0;
		// Growth allocates one slot beyond the needed length. Example: length 3 and index 5 give
		// len 6, then a 7-slot array with the old three entries copied in.
		int len = index + 1;
		if (this.strings == null) {
			this.strings = new String[len];
		} else if (this.strings.length < len) {
			len++;
			String[] s = new String[len];
			System.arraycopy(this.strings, 0, s, 0, this.strings.length);
			this.strings = s;
		}
		this.strings[index] = str;
	}

	@Override
	public final void load(InputStream in) throws IOException {
		this.readFrom(Channels.newChannel(in));
	}

	@Override
	public boolean hasValue(int index) {
		int dataType = typeAt(index);
		if (relative)
			index -= offset;
		// The type comes from the unshifted index. The shifted index is then checked against the
		// band start and the subclass's range end for that type, not the fixed rangeEnd.
		return dataType != 1008 ? (index >= startOfType(dataType) && index <= getRangeEnd(dataType))
				: false;

	}

	@Override
	public Object clone() {
		try {
			AbstractSeries copy = (AbstractSeries) super.clone();
			// Each typed array is copied so edits to the copy don't reach the original. The
			// objects array gets new slots that still point at the same elements, and indexes,
			// validIndexes and header stay shared through super.clone.
			if (this.strings != null)
				System.arraycopy(this.strings, 0,
						copy.strings = new String[strings.length], 0,
						strings.length);
			if (this.shorts != null)
				System.arraycopy(this.shorts, 0,
						copy.shorts = new short[shorts.length], 0,
						shorts.length);
			if (this.booleans != null)
				System.arraycopy(this.booleans, 0,
						copy.booleans = new boolean[booleans.length], 0,
						booleans.length);
			if (this.ints != null)
				System.arraycopy(this.ints, 0, copy.ints = new int[ints.length],
						0, ints.length);
			if (this.longs != null)
				System.arraycopy(this.longs, 0,
						copy.longs = new long[longs.length], 0, longs.length);
			if (this.floats != null)
				System.arraycopy(this.floats, 0,
						copy.floats = new float[floats.length], 0,
						floats.length);
			if (this.doubles != null)
				System.arraycopy(this.doubles, 0,
						copy.doubles = new double[doubles.length], 0,
						doubles.length);
			if (this.objects != null)
				System.arraycopy(this.objects, 0,
						copy.objects = new Object[ objects.length], 0, objects.length);
			// Cleared so the copy builds its own cache instead of reusing the original's map.
			copy.objectCache = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error();
		}
	}


	@Override
	public void setInt(int index, int value) {
		if (relative)
			index -= offset;
		if (index < 30000 || index > 59999)
			return;
		int innerIdx = index - 30000;
		// Example: index 30005 with offset 0 gives innerIdx 5 and len 6; a shorter array is handed
		// to IntArrays.resize with that length.
		int len = (innerIdx + 1);
		if (this.ints == null) {
			 ints = new int[len];
		} else if (this.ints.length < len) {
			ints = IntArrays.resize(this.ints, len,1);
		}
		ints[innerIdx] = value;
	}

	@Override
	public final Object getValue(int index) {
		// band only selects the getter. The unshifted index is passed on because each getter
		// applies the offset itself, and with no boolean band here 0 to 9999 reads as a string.
		int band = relative ? index - offset : index;
		if (band >= 0 && band <= 9999) {
			return getString(index);
		} else if (band <= 29999) {
			return getShort(index);
		} else if (band <= 59999) {
			return getInt(index);
		} else if (band <= 99999) {
			return getLong(index);
		} else if (band <= 149999) {
			return getFloat(index);
		} else if (band <= 209999) {
			return getDouble(index);
		} else if (band < 280000) {
			return getObject(index);
		} else {
			return null;
		}
	}

	@Override
	public final int[] getIndexes() {
		return indexes;
	}

	@Override
	public void setShort(int index, short value) {
		if (relative)
			index -= offset;
		if (index < 10000 || index > 29999)
			return;
		if (this.shorts == null)
			shorts = new short[getRangeEnd( 1002) - 10000 + 1];
		this.shorts[index - 10000] = value;
	}

	@Override
	public String getString(int index) {
		if (relative)
			index -= offset;
		if (index < 0 || index > 9999)
			return null;
		index -= 0;
		// Reads past the filled length return null, since strings grows only as far as the highest
		// index set.
		if (this.strings == null || index >= this.strings.length)
			return null;
		return this.strings[index];
	}

	@Override
	public Object getObject(int index) {
		if (relative)
			index -= offset;
		if (index < 210000 || index > 279999)
			return null;
		if (this.objects == null)
			return null;
		return this.objects[index - 210000];
	}

	@Override
	public final DataRecord duplicate() {
		return (DataRecord) this.clone();
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setFloat(int index, float value) {
		if (relative)
			index -= offset;
		if (index < 100000 || index > 149999)
			return;
		int innerIdx = index - 100000;
		int len = (innerIdx + 1);
		if (this.floats == null) {
			floats = new float[len];
		} else if (this.floats.length < len) {
			floats = FloatArrays.resize(this.floats, len,1);
		}
		this.floats[innerIdx] = value;
	}

	@Override
	public long getLong(int index) {
		if (relative)
			index -= offset;
		if (index < 60000 || index > 99999)
			return 0L;
		if (this.longs == null)
			return 0L;
		return this.longs[index - 60000];
	}

	public final int typeAt(int index) {
		return typeForIndex(relative ? index - offset : index);
	}

	@Override
	public boolean getBoolean(int index) {
		if (relative)
			index -= offset;
		// The boolean band starts and ends at 0, so only shifted index 0 can hold a value.
		int startIndex = startOfType(1001);
		int endIndex = endOfType(1001);
		if (index < startIndex || index > endIndex) {
			return false;
		}
		if (this.booleans == null)
			return false;
		return this.booleans[index - startIndex];
	}

	public final int endOfType(int dataType) {
		return rangeEnd( dataType);
	}

	@Override
	public int getInt(int index) {
		if (relative)
			index -= offset;
		if (index < 30000 || index > 59999)
			return 0;
		int innerIdx = index - 30000;

		if (this.ints == null || innerIdx >= this.ints.length)
			return 0;
		return this.ints[innerIdx];
	}

	public final int startOfType(int dataType) {
		return rangeStart( dataType);
	}

	@Override
	public final void readFrom(ReadableByteChannel in) throws IOException {
		// Reads a 4-byte big-endian length, then exactly that many body bytes, growing the buffer
		// as reads fill it. The body holds one value per entry of getIndexes, in that order, so
		// the indexes must be set first, which the header's readFrom does.
		ByteBuffer buf = ByteBuffer.allocate(4);
		((Buffer) buf).clear();
		int bytesRead = in.read(buf);
		if (bytesRead < 4) {
			throw new IOException("invalid header");
		}
		((Buffer) buf).flip();
		int size = buf.getInt();
		if (size < 0) {
			throw new IOException("invalid header");
		}
		buf = ByteBuffer.allocate(Math.min(size, 8192));
		while (buf.position() < size) {
			buf = growBuffer(buf, size);
			if (in.read(buf) < 0) {
				throw new IOException("unexpected end of stream");
			}
		}
		((Buffer) buf).flip();

		for (int index : this.getIndexes()) {
			// Adding the offset makes the index absolute, which is what typeAt and the setters
			// expect, since both subtract it again.
			if (relative)
				index += offset;
			switch (typeAt(index)) {
			case 1000:
				int len = buf.getInt();
				if (len < 0 || len > 102400) {
					throw new java.io.IOException("suspect to invalid segment!");
				}
				// A zero length leaves the string slot unset rather than storing an empty string.
				if (len != 0) {
					byte[] bytes = new byte[len];
					buf.get(bytes);
					setString(index, new String(bytes, "UTF-8"));
				}
				break;
			case 1001:
				setBoolean(index, buf.get() == 1);
				break;
			case 1002:
				setShort(index, buf.getShort());
				break;
			case 1003:
				setInt(index, buf.getInt());
				break;
			case 1004:
				setLong(index, buf.getLong());
				break;
			case 1005:
				setFloat(index, buf.getFloat());
				break;
			case 1006:
				setDouble(index, buf.getDouble());
				break;
			case 1007:
				setObject(index, readValue(buf));
				break;
			case 1008:
				throw new UnsupportedOperationException(
						"Does not support deserialize unknown type");
			}
		}
	}

	@Override
	public void reset() {
		// Drops every value array, so the next setter of each type allocates again; indexes,
		// offset and the object cache are kept.
		this.strings = null;
		this.shorts = null;
		this.booleans = null;
		this.ints = null;
		this.longs = null;
		this.floats = null;
		this.doubles = null;
		this.objects = null;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public double getDouble(int index) {
		if (relative)
			index -= offset;
		if (index < 150000 || index > 209999) {
			return 0.0d;
		}
		if (this.doubles == null) {
			return 0.0d;
		}
		return this.doubles[index - 150000];
	}

	@Override
	public boolean isRelative() {
		return relative;
	}

	@Override
	public void setLong(int index, long value) {
		if (relative)
			index -= offset;
		if (index < 60000 || index > 99999)
			return;
		if (this.longs == null)
			longs = new long[getRangeEnd( 1004) - 60000 + 1];
		this.longs[index - 60000] = value;
	}

	@Override
	public void setDouble(int index, double value) {
		if (relative)
			index -= offset;
		if (index < 150000 || index > 209999)
			return;
		if (this.doubles == null) {
			doubles = new double[getRangeEnd(  1006) - 150000 + 1];
		}
		this.doubles[index - 150000] = value;
	}

	public void setBoolean(int index, boolean status) {
		if (relative)
			index -= offset;
		int startIndex = startOfType(1001);
		int endIndex = endOfType(1001);
		if (index < startIndex || index > endIndex)
			return;
		if (this.booleans == null)
			booleans = new boolean[getRangeEnd( 1001) - startIndex + 1];
		this.booleans[index - startIndex] = status;
	}

	@Override
	public float getFloat(int index) {
		if (relative)
			index -= offset;
		if (index < 100000 || index > 149999) {
			return 0f;
		}
		int innerIdx = index - 100000;
		if (this.floats == null || innerIdx >= this.floats.length) {
			return 0f;
		}
		return this.floats[innerIdx];
	}

	/**
	 * Reads the header block that precedes the series data and writes what it finds into the
	 * enclosing series: data type, version, indexes and, from version 3 on, the valid indexes.
	 */
	public class HeaderReader implements Header {

		public int count;

		private long stamp;

		@Override
		public long getStamp() {
			return stamp;
		}

		@Override
		public void setStamp(long stamp) {
			this.stamp = stamp;
		}

		@Override
		public final void readFrom(ReadableByteChannel in) throws IOException {
			ByteBuffer buffer = ByteBuffer.allocate(4);
			count = in.read(buffer);
			if (count < 4) {
				throw new IOException("invalid header");
			}
			((Buffer) buffer).flip();
			int size = buffer.getInt();
			if (size < 0) {
				throw new IOException("invalid header");
			}
			buffer = ByteBuffer.allocate(Math.min(size, 8192));
			int reads = 0;
			// Reading stops after 1000 calls even if the block is not complete yet.
			while (buffer.position() < size && reads < 1000) {
				reads++;
				buffer = growBuffer(buffer, size);
				int r = in.read(buffer);
				if (r < 0) {
					throw new IOException("unexpected end of stream");
				}
				count += r;
			}
			((Buffer) buffer).flip();
			// After the prefix come the data type, version and entry count as ints, then 16
			// skipped bytes, then 12 bytes per entry.
			int dataType = buffer.getInt();
			setDataType(dataType);
			getDataType();
			int version = buffer.getInt();
			setVersion(version);
			getVersion();
			int length = buffer.getInt();
			((Buffer) buffer).position(buffer.position() + 16);
			// Each entry takes 12 bytes, so a count above remaining / 12 cannot fit and is
			// rejected.
			if (length < 0 || length > buffer.remaining() / 12) {
				throw new IOException("invalid header");
			}
			// Before version 3 the third int of each entry is ignored. From version 3 on, an entry
			// whose third int is 1 also goes into the valid indexes.
			if (version < 3) {
				int[] awalIndex = new int[length];

				for (int i = 0; i < length; i++) {
					awalIndex[i] = buffer.getInt();
					buffer.getInt();
					buffer.getInt();
				}
				setIndexes(awalIndex);
			} else {
				int[] awalIndex = new int[length];

				int[] awalValidIndex = new int[length];
				int idx = 0;
				for (int i = 0; i < length; i++) {
					awalIndex[i] = buffer.getInt();
					buffer.getInt();
					if (buffer.getInt() == 1) {
						awalValidIndex[idx++] = awalIndex[i];
					}
				}
				// Example: five entries flagged 1,0,1,0,0 leave idx at 2, so the valid array is
				// trimmed to those two indexes.
				int[] newIndex = resizeArray(awalValidIndex, idx);
				setIndexes(awalIndex);
				setValidIndexes(newIndex);
			}
		}

		@Override
		public int getCount() {
			return count;
		}
	}

}
