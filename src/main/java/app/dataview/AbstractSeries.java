/*
 * Keeps fixed-size records of typed fields in one DataSetContainer, addressing a field of a record
 * at the FieldSpec field offset plus record index times record size. allocate builds the container
 * once and tags each field position with its type. After that, copyFrom appends records, setData
 * overwrites one, and the typed getters read values back. copyFrom and setData fire container
 * events, and they, append and extend set the dirty flag. Offset and limit setters move the record
 * window after clearing views built on the old window. A nested serializer moves an 8-byte header
 * plus data buffers over channels, and a delta accessor reports each value minus the one before
 * it.
 */
package app.dataview;

import app.filter.Filter2;
import app.io.ChannelReader;
import resource.Revalidatable;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;
import com.valletro.struc.DataSetRegistry;
import com.valletro.struc.DataSetRegistryMap;
import com.valletro.struc.DataSets;
import com.valletro.struc.DatumAccessor;
import com.valletro.struc.IndexMapper;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Registry methods delegate to a lazily created map of keyed views, clearResource releases the
 * container, and channel reading goes through SeriesSerializer. Cloneable backs copy, copyOf and
 * derive, which all start from a shallow field-by-field copy.
 */
public abstract class AbstractSeries implements Revalidatable, DataSetRegistry, ChannelReader, Cloneable {
	private final FieldSpec fieldSpec;
	/**
	 * Stays null until put, copy or derive assigns a map; while it is null, get, remove and
	 * getViews return null.
	 */
	private transient DataSetRegistry keyedViews = null;
	private transient DataSetRegistry secondaryViews = null;
	private transient boolean dirty = false;
	/**
	 * Makes allocate a one-time step. copy resets it to false so the clone can build its own
	 * container, while derive sets it true because the clone takes a derived view instead.
	 */
	private transient boolean initialized;
	protected DataSetContainer view;
	int version;
	/**
	 * Chooses which DataSet kind DerivedViewFactory creates and how many bytes per unit readData
	 * expects. Both constructors assign it, so the initializer value is always replaced.
	 */
	private transient byte dataType = 2;
    /**
     * Shared, stateless accessor that reports each value as current minus previous.
     */
    protected static final DeltaFunction defaultDelta = new DeltaFunction();

    public AbstractSeries(FieldSpec fieldSpec) {
        if (fieldSpec == null) {
            throw new NullPointerException("Missing 'field specification'.");
        }
        this.fieldSpec = fieldSpec;
        this.dataType = fieldSpec.getDefaultType();
    }

    public AbstractSeries(FieldSpec fieldSpec, byte dataType) {
	    if (fieldSpec == null) {
	        throw new NullPointerException("Missing 'field specification'.");
	    }
	    this.fieldSpec = fieldSpec;
	    this.dataType = dataType;
	}

    /**
     * Adds another container's data set without re-allocating and marks the series dirty; copyOf
     * uses it for each extra series.
     */
    private synchronized void setSeriesInternal(DataSet<?> dataSet) {
        view.add(dataSet, false);
        dirty = true;
    }

	public final Object getKey() {
	    return view.getKey();
	}

	/**
	 * Byte position is field offset plus record index times record size. For example, field offset
	 * 8, record size 20 and record 3 give position 68.
	 */
	public final CharSequence getStringAt(int fieldId, int recordId, int length, boolean flag) {
	    return view.getDatum2C(getFieldOffset(fieldId) + (recordId * fieldSpec.getRecordSize()), length, flag);
	}

	/**
	 * The index counts records, not bytes. Indexes at or beyond capacity are ignored without
	 * error, and views are cleared only when the offset actually changes. For example, with record
	 * size 16 and current offset 48 the current index is 3, so setOffsetIndex(3) does nothing.
	 */
	public void setOffsetIndex(int index) {
	    if (index < getCapacity()) {
	        int recordSize = getFieldSpec().getRecordSize();
	        if (index != view.getOffset() / recordSize) {
	            clearViews();
	            view.setOffset(index * recordSize, true);
	        }
	    }
	}

	public final double getDouble(int fieldId, int recordId) {
	    return view.getDatum2D(getFieldOffset(fieldId) + (recordId * fieldSpec.getRecordSize()));
	}

	public void initialize(int recordCount) {
		allocate(recordCount, (short) 0);
	}
	
	/**
	 * Throws on a second call for the same instance. The version comes from the caller, which is
	 * the stream header in readData or the source version in copy.
	 */
	public synchronized void allocate(int recordCount, short seriesVersion) {
		if (initialized) {
			throw new IllegalStateException("The info has been initialized already, does not support re-initialize");
		}
		version = seriesVersion;
		int recordSize = getFieldSpec().getRecordSize();
		int position = 0;
		int field = 0;
		// Starts from an empty container with no data sets; DerivedViewFactory supplies data sets
		// of this series' dataType when the container asks for them.
		view = DataSets.CompositeFactory.createFromArray(new DataSet[0], 0, 0, recordSize, recordSize, 0, Double.MAX_VALUE, Double.MIN_VALUE, new DerivedViewFactory(recordSize, dataType));
		// Walks the record by field lengths and tags each field's start position with its type.
		// For example, lengths 4, 8 and 2 tag positions 0, 4 and 12, and the loop stops at 14 when
		// the record size is 14.
		while (position < recordSize) {
		    view.setPaddingGroupDataType(position, fieldSpec.getFieldType(field));
		    position += fieldSpec.getFieldLength(field);
		    ++field;
		}
		// Records larger than one unit switch the container to event mode -2.
		if (recordSize > 1) {
			view.setEventFiringMode((byte) -2);
		}
		initialized = true;
	}

	/**
	 * Inserts at index 0, ahead of the existing data sets, whereas extend appends at the end.
	 */
	public synchronized void append(DataSet<?> dataSet) {
		view.insertDataSetAt(0, dataSet);
		dirty = true;
	}

	/**
	 * Unlike setOffsetIndex, this clears views on every in-range call, even when the limit does
	 * not change; clear passes 0 to empty the window.
	 */
	public void setLimitIndex(int index) {
		if (index < getCapacity()) {
			clearViews();
			view.setLimit(index * getFieldSpec().getRecordSize(), true);
		}
	}

    /**
     * Releases keyed views, then the container's own views, then secondary views, so that nothing
     * built over the old window survives a window change.
     */
    public void clearViews() {
		Revalidatable views = keyedViews;
		if (views != null) {
		    views.clearResource();
		}
		view.clearAllView();
		views = secondaryViews;
		if (views != null) {
		    views.clearResource();
		}
	}

	/**
	 * Views registered against the previous container are released once the new one is in place.
	 */
	public final synchronized void setView(DataSetContainer container) {
		view = container;
	    clearViews();
	}

	public final boolean isDirty() {
	    return dirty;
	}

	public final synchronized void add(DataSet<?> dataSet) {
	    copyFrom(dataSet, (int[]) null);
	}

	public final boolean isEmpty() {
	    return getRecordCount() == 0;
	}

	/**
	 * Releases only the container; keyed views are left as they are.
	 */
	@Override
	public void clearResource() {
		DataSet<?> current = view;
		if (current != null) {
		    current.clearResource();
		}
	}

	/**
	 * The class implements Cloneable, so the checked exception cannot occur and is turned into
	 * InternalError.
	 */
	@Override
	protected Object clone() {
		try {
		    return super.clone();
		} catch (CloneNotSupportedException e) {
		    throw new InternalError();
		}
	}

	/**
	 * Appends one record at the end of the container. fields lists the field ids taken from source
	 * in ascending order, and source holds them packed, so the k-th listed field reads source
	 * index k. Unlisted fields repeat the last record's value, or get zero or an empty string when
	 * the series is empty. For example, fields {1,3} in a 4-field spec take field 1 from source[0]
	 * and field 3 from source[1], while fields 0 and 2 repeat the last record. Ids out of order
	 * are never matched.
	 */
	public final synchronized void copyFrom(DataSet<?> source, int... fields) {
        int fieldCount = getFieldSpec().getFieldCount();
        int oldLimit = view.getLimit();
        int recordCount = getRecordCount();
        // A null or empty array copies every field, reading source index equal to field id.
        boolean copyAll = fields == null || fields.length == 0;
        int sourceIndex = 0;
        for (int nextField = 0, field = 0; field < fieldCount; ++field) {
            byte type = fieldSpec.getFieldType(field);
            // Source the field sequentially, not field by field. Ready to skip those uncopied fields.
            if (copyAll) {
                sourceIndex = field;
            } else if (nextField < fields.length && field == fields[nextField]) {
                sourceIndex = nextField;
                ++nextField;
            } else {
                sourceIndex = -1;
            }
            // Type codes: 0 byte, 1 int, 2 float, 3 double, 4 short, 9 ASCII
            switch (type) {
                case 9:
                    CharSequence string = null;
                    int size = fieldSpec.getFieldLength(field);
                    if (sourceIndex == -1) {
                        if (recordCount > 0) {
                            string = getStringDefault(field, recordCount - 1, size);
                        } else {
                            string = "";
                        }
                    } else {
                        string = source.getDatum2C(sourceIndex, size);
                    }
                    view.addDatum2C(string, size, size, false);
                    break;
                case 0:
                    byte b = 0;
                    if (sourceIndex == -1) {
                        b = recordCount > 0 ? getByte(field, recordCount - 1) : 0;
                    } else {
                        b = source.getDatum2B(sourceIndex);
                    }
                    view.addDatum2B(b, false);
                    break;
                case 2:
                    float f = 0.0f;
                    if (sourceIndex == -1) {
                        f = recordCount > 0 ? getFloat(field, recordCount - 1) : 0;
                    } else {
                        f = source.getDatum2F(sourceIndex);
                    }
                    view.addDatum2F(f, false);
                    break;
                case 1:
                    int n = 0;
                    if (sourceIndex == -1) {
                        n = recordCount > 0 ? getInt(field, recordCount - 1) : 0;
                    } else {
                        n = source.getDatum2I(sourceIndex);
                    }
                    view.addDatum2I(n, false);
                    break;
                case 3:
                    double d = 0;
                    if (sourceIndex == -1) {
                        d = recordCount > 0 ? getDouble(field, recordCount - 1) : 0;
                    } else {
                        d = source.getDatum2D(sourceIndex);
                    }
                    view.addDatum2D(d, false);
                    break;
                case 4:
                    short s = 0;
                    if (sourceIndex == -1) {
                        s = recordCount > 0 ? getShort(field, recordCount - 1) : 0;
                    } else {
                        s = source.getDatum2S(sourceIndex);
                    }
                    view.addDatum2S(s, false);
                    break;
            }
        }
        // A single event covers the whole new record, from the old limit to the new one, after all
        // fields are written.
        int newLimit = view.getLimit();
        view.fireDataAdded(view, oldLimit, newLimit, view.getCapacity());
		dirty = true;
	}

	/**
	 * Adds the data set after the existing ones.
	 */
	public synchronized void extend(DataSet<?> dataSet) {
		view.appendDataSet(dataSet);
	    dirty = true;
	}

	public final float getFloat(int fieldId, int recordId) {
	    return view.getDatum2F(getFieldOffset(fieldId) + (recordId * fieldSpec.getRecordSize()));
	}

	public void clear() {
		setLimitIndex(0);
	}

	/**
	 * The map is created on first use, so a series that never registers a view carries no
	 * registry.
	 */
	@Override
	public final void put(Object key, DataSet<?> dataSet) {
		if (keyedViews == null) {
		    keyedViews = new DataSetRegistryMap();
		}
		keyedViews.put(key, dataSet);
	}

	/**
	 * Builds an empty copy with the same FieldSpec and version, switches its container to
	 * resource-free mode 1 and event mode -2 before any data goes in, then adds this series'
	 * container followed by each other series' container. The result has this series' runtime
	 * class because copy starts from clone.
	 */
	public <T extends AbstractSeries> T copyOf(boolean flag, T ... others) {
	    AbstractSeries s = copy();
	    s.getView().setResourceFreeMode((byte) 1);
	    s.getView().setEventFiringMode((byte) -2);
	    s.extend(view);
	    for (T t : others) {
	        s.setSeriesInternal(t.view);
	    }
	    return (T) s;
	}

	@Override
	public final DataSet<?> get(Object key) {
	    DataSetRegistry registry = keyedViews;
	    if (registry != null) {
	        return registry.get(key);
	    }
		return null;
	}

	/**
	 * Integer division drops a partial record; for example, 100 bytes with a record size of 16
	 * gives 6.
	 */
	public final int getCapacity() {
	    // returns no. of records
	    return view.getCapacity() / getFieldSpec().getRecordSize();
	}

	protected final void release(DataSet<?> dataSet) {
	    if (dataSet != null) {
		    dataSet.clearResource();
	    }
	}
	
	/**
	 * Creates a new view.
	**/
	public AbstractSeries derive(Filter2 filter) {
		// The clone keeps fieldSpec, version and dataType, and the shallow copy carries over
		// secondaryViews. It gets a filtered view of this container and a new empty keyed
		// registry, and it is marked initialized so that allocate cannot replace the derived view.
		AbstractSeries derived = (AbstractSeries) clone();
		derived.initialized = true;
		derived.view = (DataSetContainer) view.deriveView(filter);
		derived.keyedViews = new DataSetRegistryMap();
		return derived;
	}

	public final int getInt(int fieldId, int recordId) {
	    return getIntRaw(fieldId, recordId, false);
	}

	public void writeTo(WritableByteChannel ch) throws IOException {
		SeriesSerializer.writeData(this, ch);
    }

	public final int getIntRaw(int fieldId, int recordId, boolean flag) {
	    return view.getDatum2I(getFieldOffset(fieldId) + (recordId * fieldSpec.getRecordSize()), flag);
	}
	
	/**
	 * The copy gets a new, empty container through allocate, so it shares no data with this
	 * series, and it keeps the same version.
	 */
	public AbstractSeries copy() {
        AbstractSeries o = (AbstractSeries) clone();
		o.initialized = false;
		o.keyedViews = new DataSetRegistryMap();
		o.allocate(0, (short) version);
		return o;
	}

	public final short getShort(int fieldId, int recordId) {
        return view.getDatum2S(getFieldOffset(fieldId) + (recordId * fieldSpec.getRecordSize()));
    }

	public final byte getDataType() {
	    return dataType;
	}

	/**
	 * The view starts at the field offset plus the smaller of the window offset and limit,
	 * stepping by the record size. For example, field offset 4, offset 32 and limit 64 start the
	 * view at 36. The key is set and the reference count raised once before the view is returned.
	 */
	protected final DataSet<?> createView(int fieldId, int begin, byte type, double lowerBound, double upperBound, String key, IndexMapper mapper,  DatumAccessor resolver) {
	    int fieldOffset = getFieldOffset(fieldId);
	    int recordSize = getFieldSpec().getRecordSize();
	    int limit = view.getLimit();
	    // Find common and minimal bound
	    int current = Math.min(view.getOffset(), limit);
	    DataSet<?> result = view.deriveView(fieldOffset + current, 0, recordSize, begin, limit, type, lowerBound, upperBound, mapper, resolver);
	    result.setKey(key);
	    result.incrementRefCount();
	    return result;
	}

	public final int getFieldOffset(int fieldId) {
	    return fieldSpec.getFieldOffset(fieldId);
	}

	@Override
	public void readChannel(ReadableByteChannel ch) throws IOException {
		SeriesSerializer.readData(this, ch);
	}

	public final int getFieldCount() {
	    return fieldSpec.getFieldCount();
	}

	/**
	 * Counts whole records in the container length, using the same integer division as
	 * getCapacity.
	 */
	public final int getRecordCount() {
	    return view.getLength() / fieldSpec.getRecordSize();
	}

	@Override
	public final DataSet<?> remove(Object key) {
	    DataSetRegistry registry = keyedViews;
	    if (registry != null) {
	        return registry.remove(key);
	    }
		return null;
	}

	public final synchronized void setRecord(int recordId, DataSet<?> source) {
		setData(recordId, source, (int[]) null);
	}

	/**
	 * Passes fixed bounds of Double.MIN_VALUE to Double.MAX_VALUE and no mapper or resolver.
	 */
	protected final DataSet<?> createNamedView(int fieldId, int begin, byte type, String key) {
	    return createView(fieldId, begin, type, Double.MIN_VALUE, Double.MAX_VALUE, key, null, null);
	}

	public final DataSetRegistry getViews() {
	    return keyedViews;
	}

	public final byte getByte(int fieldId, int recordId) {
        return view.getDatum2B(getFieldOffset(fieldId) + (recordId * fieldSpec.getRecordSize()));
    }

	public final FieldSpec getFieldSpec() {
	    return fieldSpec;
	}

    public final DataSetContainer getView() {
        return view;
    }

	/**
	 * Overwrites fields of an existing record in place, and a recordId at or beyond getRecordCount
	 * is ignored. offset grows by each processed field's length and addresses both the source and
	 * the position inside the record. When fields is given, entries are used in the order listed.
	 */
	public final synchronized void setData(int recordId, DataSet<?> source, int... fields) {
		if (recordId < getRecordCount()) {
			int count = getFieldCount();
			int recordSize = getFieldSpec().getRecordSize();
			boolean copyAll = fields == null || fields.length == 0;
			if (!copyAll) {
			    count = fields.length;
			}
			// A source shorter than the field count limits how many fields are written.
			count = Math.min(count, source.getLength());
			int offset = 0;
			for (int i = 0; i < count; i++) {
			    int field = copyAll ? i : fields[i];
				byte type = fieldSpec.getFieldType(field);
				switch(type) {
				    case 0:
				        view.setDatum2B(recordId * recordSize + offset, source.getDatum2B(offset));
				        break;
				    case 4:
                        view.setDatum2S(recordId * recordSize + offset, source.getDatum2S(offset));
                        break;
				    case 1:
                        view.setDatum2I(recordId * recordSize + offset, source.getDatum2I(offset));
                        break;
				    case 3:
                        view.setDatum2D(recordId * recordSize + offset, source.getDatum2D(offset));
                        break;
				    case 2:
                        view.setDatum2F(recordId * recordSize + offset, source.getDatum2F(offset));
                        break;
				    case 9:
				        int length = fieldSpec.getFieldLength(field);
				        view.setDatum2C(recordId * recordSize + offset, source.getDatum2C(i, length), length, length);
				        break;
				}
		        offset += fieldSpec.getFieldLength(field);
			}
			// Reuses offset as the record's end byte. For example, record 2 with a record size of
			// 16 fires an update for bytes 32 to 48.
			offset = (recordId + 1) * recordSize;
			view.fireDataUpdated(view, offset - recordSize, offset, view.getCapacity());
			dirty = true;
		}
	}

    public final CharSequence getStringDefault(int fieldId, int offset, int length) {
        return getStringAt(fieldId, offset, length, false);
    }

	public final void setDirty(boolean value) {
	    dirty = value;
	}

    /**
     * Callers pass the previous value first, so each override returns current minus previous.
     */
    protected static class DeltaFunction extends AbstractDeltaFunction {

        @Override
        protected int subtractInt(int v1, int v2) {
            return v2 - v1;
        }

        @Override
        protected float subtractFloat(float v1, float v2) {
            return v2 - v1;
        }

        @Override
        protected double subtractDouble(double v1, double v2) {
            return v2 - v1;
        }
    }

	/**
	 * Each getter maps index and index - 1 through mapToGetIndex and reads absolute values. It
	 * returns zero when the previous position maps below 0, as for the first element. Narrow
	 * results wrap: bytes 100 then -100 give -200, which the byte cast turns into 56. Text has no
	 * delta, and getChars returns null.
	 */
	protected abstract static class AbstractDeltaFunction implements DatumAccessor {

		@Override
		public long getLong(DataSet<?> dataSet, int index, boolean flag) {
			int mappedIndex = dataSet.mapToGetIndex(index);
			int mappedPrevIndex = dataSet.mapToGetIndex(index - 1);
			if (mappedPrevIndex < 0) {
				return 0L;
			}
			// Long values are truncated to int before subtracting, so the difference is computed
			// in 32 bits.
			int prevValue = (int) dataSet.getDatum2LAbs(mappedPrevIndex);
			int curValue = (int) dataSet.getDatum2LAbs(mappedIndex);
			return subtractInt(prevValue, curValue);
        }

        protected abstract double subtractDouble(double v1, double v2);

        protected abstract float subtractFloat(float v1, float v2);

        protected abstract int subtractInt(int v1, int v2);

		@Override
		public short getShort(DataSet<?> dataSet, int index, boolean flag) {
			int mappedIndex = dataSet.mapToGetIndex(index);
			int mappedPrevIndex = dataSet.mapToGetIndex(index - 1);
			if (mappedPrevIndex < 0) {
				return 0;
			}
			int prevValue = (int) dataSet.getDatum2SAbs(mappedPrevIndex);
			int curValue = (int) dataSet.getDatum2SAbs(mappedIndex);
			return (short) subtractInt(prevValue, curValue);
		}

		@Override
		public CharSequence getChars(DataSet<?> dataSet, int index, int length, boolean flag) {
			return null;
		}

		@Override
		public final float getFloat(DataSet<?> dataSet, int index) {
			int mappedIndex = dataSet.mapToGetIndex(index);
			int mappedPrevIndex = dataSet.mapToGetIndex(index - 1);
			if (mappedPrevIndex < 0) {
				return 0.0f;
			}
			float prevValue = dataSet.getDatum2FAbs(mappedPrevIndex);
			float curValue = dataSet.getDatum2FAbs(mappedIndex);
			return subtractFloat(prevValue, curValue);
		}

		@Override
		public final double getDouble(DataSet<?> dataSet, int index) {
			int mappedIndex = dataSet.mapToGetIndex(index);
			int mappedPrevIndex = dataSet.mapToGetIndex(index - 1);
			if (mappedPrevIndex < 0) {
				return 0.0;
			}
			double prevValue = dataSet.getDatum2DAbs(mappedPrevIndex);
			double curValue = dataSet.getDatum2DAbs(mappedIndex);
			return subtractDouble(prevValue, curValue);
		}

		@Override
		public final int getInt(DataSet<?> dataSet, int index, boolean flag) {
			int mappedIndex = dataSet.mapToGetIndex(index);
			int mappedPrevIndex = dataSet.mapToGetIndex(index - 1);
			if (mappedPrevIndex < 0) {
				return 0;
			}
			int prevValue = dataSet.getDatum2IAbs(mappedPrevIndex);
			int curValue = dataSet.getDatum2IAbs(mappedIndex);
			return subtractInt(prevValue, curValue);
		}

		@Override
		public byte getByte(DataSet<?> dataSet, int index) {
			int mappedIndex = dataSet.mapToGetIndex(index);
			int mappedPrevIndex = dataSet.mapToGetIndex(index - 1);
			if (mappedPrevIndex < 0) {
				return 0;
			}
			int prevValue = dataSet.getDatum2BAbs(mappedPrevIndex);
			int curValue = dataSet.getDatum2BAbs(mappedIndex);
			return (byte) subtractInt(prevValue, curValue);
		}
	}

	/**
	 * Reads and writes a series as an 8-byte header (version, record count)
	 * followed by the raw data segment.
	**/
	static class SeriesSerializer {

		/**
		 * Builds one slice per data set backed by a ByteBuffer, skipping other data sets and those
		 * shorter than the first mapped index. The first slice kept is advanced past the window
		 * offset in padding units, and the last data set is limited to the units left in the
		 * window.
		 */
		static ByteBuffer[] createBuffers(DataSetContainer container) {
			int dataSetCount = container.getDataSetCount();
			ByteBuffer[] buffers = new ByteBuffer[dataSetCount];
			int pad = container.getPadding();
			int offsetIndex = container.mapToGetIndex(0);
			double paddingGroupSize = pad / container.getPaddingGroupSize();
			int lastCount;
			int i = 0;
			int j = 0;
			int remaining = 0;
            for (; i < dataSetCount; i++) {
				DataSet<?> dataSet = container.getDataSet(i);
				if (offsetIndex > dataSet.getLength()) {
					continue;
				}
				Object tmp = dataSet.getData();
				if (tmp instanceof ByteBuffer) {
					ByteBuffer buffer = ((ByteBuffer) tmp).slice();
					buffers[j] = buffer;
					if (j == 0) {
						((Buffer) buffer).position(buffer.position() + dataSet.getPaddingUnit() * offsetIndex);
					}
					if (i == dataSetCount - 1) {
					    // Units remaining equal the window length minus those counted in earlier
					    // data sets; a negative result leaves the slice empty.
					    lastCount = container.getLimit() - container.getOffset() - remaining;
					    if (lastCount < 0) {
					        ((Buffer) buffer).limit(0);
					    } else {
                            ((Buffer) buffer).limit(buffer.position() + lastCount * dataSet.getPaddingUnit());
					    }
					} else {
					    remaining += (dataSet.getLength() / paddingGroupSize);
					}
					++j;
				}
            }
            // When data sets were skipped, the array is cut down to the slices actually filled.
            if (i != j) {
                ByteBuffer[] trimmed = new ByteBuffer[j];
                System.arraycopy(buffers, 0, trimmed, 0, j);
                buffers = trimmed;
            }
            return buffers;
		}

		/**
		 * The header holds the version int followed by the record count int. A short header read
		 * or a negative count throws before allocate runs.
		 */
		static void readData(AbstractSeries series, ReadableByteChannel ch) throws IOException {
			long time = System.currentTimeMillis();
			ByteBuffer header = ByteBuffer.allocate(8);
			if (ch.read(header) < 8) {
			    throw new IOException("Unable to de-serialize header, read count < 0");
			}
			((Buffer) header).flip();
			int version = header.getInt();
			int count = header.getInt();
			if (count < 0) {
			    throw new IOException("Unable to de-serialize header, invalid record count: " + count);
			}
			series.allocate(count, (short) version);
			int rs = series.getFieldSpec().getRecordSize();
			ByteBuffer data;
			// Number of bytes to transfer
			int c;
			byte dataType = series.getDataType();
			long size;
			// Bytes per unit depend on dataType: 0 uses 1, 4 uses 2, 3 or 6 use 8, and anything
			// else uses 4. For example, 10 records of 3 units with dataType 3 need 240 bytes. The
			// long arithmetic lets sizes above Integer.MAX_VALUE be rejected instead of wrapping.
			if (dataType == 0) {
			    size = (long) count * rs;
			} else {
			    size = (long) count * rs * (dataType == 4 ? 2L : dataType == 3 || dataType == 6 ? 8L : 4L);
			}
			if (size < 0 || size > Integer.MAX_VALUE) {
			    throw new IOException("Unable to de-serialize data-segment, invalid size: " + size);
			}
			c = (int) size;
			data = ByteBuffer.allocateDirect(c);
			int read = 0;
			// Reads until the buffer is full or the stream ends; fewer bytes than expected throw.
			while (read < c) {
			    int n = ch.read(data);
			    if (n < 0) {
			        break;
			    }
			    read += n;
			}
			((Buffer) data).flip();
			if (read != c) {
			    throw new IOException("Unable to de-serialize data-segment, checksum not equal: <expected>:" + c + " <actual>:" + read);
			}
			time = System.currentTimeMillis() - time;
			System.err.println("Deserialization:" + (double) time / 1000);
			// dataType 0 wraps the buffer as a byte series, and every other type wraps it as a
			// float series, appended to the freshly allocated container.
			if (dataType == 0) {
			    series.getView().appendDataSet(DataSets.ByteBufferSeriesFactory.wrapByteBuffer(data, 0, 0, rs, rs, -992365412, Float.MIN_VALUE, Float.MAX_VALUE, null));
			} else {
			    series.getView().appendDataSet(DataSets.ByteBufferSeriesFactory.wrapFloatBuffer(data, 0, 0, rs, rs, -992365412, Float.MIN_VALUE, Float.MAX_VALUE, null));
			}
            series.getView().setLimit(-992365412);
        }

		/**
		 * Writes the version and record count from this series, then the data slices from
		 * createBuffers. A GatheringByteChannel takes the slices in one call, and other channels
		 * take them one at a time.
		 */
		static void writeData(AbstractSeries series, WritableByteChannel ch) throws IOException {
			ByteBuffer header = ByteBuffer.allocate(8);
			header.putInt(series.version);
			header.putInt(series.getRecordCount());
			((Buffer) header).flip();
			ch.write(header);
			ByteBuffer[] bb = createBuffers(series.getView());
			if (ch instanceof GatheringByteChannel) {
			    GatheringByteChannel gbc = (GatheringByteChannel) ch;
			    gbc.write(header);
			    gbc.write(bb);
			} else {
    			int count = bb.length;
    			for (int i = 0; i < count; i++) {
    				ch.write(bb[i]);
    			}
			}
		}
	}
	
    /**
     * Describes the record layout. getRecordSize is the stride between records, getFieldOffset
     * gives a field's position inside a record, and getDefaultType supplies dataType for the
     * one-argument constructor.
     */
    public interface FieldSpec {

        int getGroupCount();

        int getRecordSize();

        byte getFieldType(int fieldId);

        String getFieldName(int fieldId);

        int getFieldCount();

        int getFieldLength(int fieldId);

        byte getDefaultType();
        
        int getFieldOffset(int fieldId);
        
    }

    /**
     * count is the record size passed from allocate. viewType picks the data set: 0 gives bytes, 1
     * gives a float buffer, 3 gives a double range sized by tag, and any other value gives a byte
     * object series. Each data set's key is the container key plus "-BB-" plus the tag, and the
     * chunk size is ten records.
     */
    private static final class DerivedViewFactory implements DataSetContainer.DataSetFactory {

        private int count;

        private int viewType;

        public DerivedViewFactory(int count, int viewType) {
            this.count = count;
            this.viewType = viewType;
        }

        @Override
        public DataSet<?> createDataSet(DataSetContainer view, int tag) {
            DataSet<?> result;
            if (viewType == 0) {
                result = DataSets.ByteBufferSeriesFactory.createByteSeries(0, count, count, tag, null);
            } else if (viewType == 1) {
                result = DataSets.ByteBufferSeriesFactory.createFloatBufferSeries(0, count, count, tag, null);
            } else if (viewType == 3) {
                result = DataSets.Factory.createDoubleRange(new double[tag], 0, 1, -992365412, Double.MAX_VALUE, Double.MIN_VALUE);
            } else {
                result = DataSets.ByteBufferSeriesFactory.createByteObjectSeries(0, count, count, tag, null);
            }
            result.setKey(view.getKey() + "-BB-" + tag);
            return result;
        }

        @Override
        public int getChunkSize(DataSetContainer view) {
            return count * 10;
        }

    }

}
