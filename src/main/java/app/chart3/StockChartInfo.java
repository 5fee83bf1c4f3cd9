/*
 * Holds one stock's chart as fixed-size records of time, open, high, low, close, volume and
 * turnover, and hands out views over single columns. Each column getter builds its view on first
 * call and caches it until clearViews releases every cached view; clearCachedSeries then nulls the
 * references so the next call builds a new one. Several values use 0, -1, Double.MIN_VALUE or
 * Double.MAX_VALUE as unset markers, and some getters then fall back to the first or last close.
 * writeTo and readChannel exchange a fixed 48-byte, versioned header before the parent's data.
 * Nested accessors derive differences and percentages between data points.
 */
package app.chart3;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetRegistry;
import com.valletro.struc.DataSets;
import com.valletro.struc.DatumAccessor;
import com.valletro.struc.IpoListResponse;
import app.dataview.AbstractSeries;
import resource.Revalidatable;

import java.io.IOException;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StockChartInfo extends TimedChartInfo implements Serializable, Revalidatable {
    /**
     * Layout used when no other is passed: seven one-slot fields, time first.
     */
    private static final ChartLayout DEFAULT_LAYOUT = new ColumnLayout();
    private static final DifferenceAccessor DIFFERENCE_ACCESSOR = new DifferenceAccessor();
    private static final PercentFromFirstAccessor PERCENT_FROM_FIRST_ACCESSOR = new PercentFromFirstAccessor();
    private static final PercentChangeAccessor PERCENT_CHANGE_ACCESSOR = new PercentChangeAccessor();
    /**
     * Column views built on first use by their getters and cached here; null means not yet built
     * or already released by clearViews.
     */
    private DataSet volumeSeries;
    private DataSet auxSeriesB0;
    private DataSet auxSeriesC0;
    private DataSet auxSeriesD0;
    private DataSet auxSeriesE0;
    private DataSet auxSeriesF0;
    private DataSet auxSeriesG0;
    private DataSet auxSeriesH0;
    private DataSet auxSeriesI0;
    private DataSet auxSeriesJ0;
    double pivotValue;
    int offset;
    String note;
    int keyHash;
    /**
     * Transient fields are skipped by default Java serialization, so it does not restore them.
     */
    transient String chartId;
    transient String chartName;
    transient String chartType;
    double rangeStart;
    double rangeEnd;
    double rangeLow;
    double rangeHigh;
    int extraFlags;
    transient long startMillis;
    transient int cursorIndex;
    transient double minValue;
    transient double maxValue;
    transient double lastValue;
    transient String label3;
    transient String description;
    transient String secondaryLabel;
    transient String tertiaryLabel;
    transient String periodLabel;
    transient double prevClose;
    transient String startTime2;
    int mask;
    private DataSet auxSeriesK0;
    private DataSet<?> auxSeriesL0;
    private DataSet<?> auxSeriesM0;
    private boolean reloadRequired;
    private IndicatorChartInfo subChart;
    private DataSet pcloseSeries;
    private DataSet timeSeries;
    private DataSet auxSeriesU0;
    private DataSet openSeries;
    private DataSet lowSeries;
    private DataSet highSeries;
    private DataSet closeSeries;
    private DataSet turnoverSeries;

    /**
     * Uses the placeholder id Unknown; writeTo parses the id as an int, so such an instance needs
     * a numeric id before it is written.
     */
    public StockChartInfo() {
        this("Unknown");
    }

    public StockChartInfo(String stockId) {
        this(stockId, StockChartInfo.DEFAULT_LAYOUT);
    }

    /**
     * Sets the unset markers that later getters test for: -1 for keyHash, startMillis and
     * cursorIndex, Double.MIN_VALUE and Double.MAX_VALUE for the min and max values, and 0 for
     * prevClose. The mask starts with its low six bits set.
     */
    public StockChartInfo(String stockId, TimedChartInfo.ChartLayout layout) {
        super(stockId, layout);
        this.note = null;
        this.keyHash = 0xFFFFFFFF;
        this.startMillis = -0x0000000000000001L;
        this.cursorIndex = 0xFFFFFFFF;
        this.minValue = Double.MIN_VALUE;
        this.maxValue = Double.MAX_VALUE;
        this.reloadRequired = false;
        this.chartId = "";
        this.chartName = "";
        this.chartType = "";
        this.rangeStart = 0.0;
        this.rangeEnd = 0.0;
        this.rangeLow = 0.0;
        this.rangeHigh = 0.0;
        this.extraFlags = 0;
        this.prevClose = 0.0;
        this.mask = 0x0000003F;
    }
    
    /**
     * Only forgets references; clearViews releases each view before calling this, and copy calls
     * it so the copy's getters build views of their own.
     */
    private void clearCachedSeries() {
    	this.auxSeriesM0 = null;
		this.auxSeriesL0 = null;
		this.auxSeriesH0 = null;
		this.auxSeriesF0 = null;
		this.auxSeriesG0 = null;
		this.auxSeriesJ0 = null;
		this.auxSeriesK0 = null;
		this.auxSeriesI0 = null;
		this.auxSeriesE0 = null;
		this.auxSeriesD0 = null;
		this.auxSeriesC0 = null;
		this.auxSeriesB0 = null;
		this.volumeSeries = null;
		this.turnoverSeries = null;
		this.closeSeries = null;
		this.highSeries = null;
		this.lowSeries = null;
		this.openSeries = null;
		this.pcloseSeries = null;
		this.auxSeriesU0 = null;
		this.timeSeries = null;
    }
    
    public static long parseChartTime(String timeString) {
        // A new SimpleDateFormat on each call, since that class is not thread-safe; parsing uses
        // the JVM default time zone.
        final DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
                return format.parse(timeString).getTime();
        }
        catch (ParseException e) {
                e.printStackTrace();
                return -1L;
        }
    }
    
    public static String formatChartTime(long millis) {
        // Formats in the default time zone to whole seconds, so a round trip through
        // parseChartTime drops milliseconds: 1500 ms parses back to 1000 ms in the same zone.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            return format.format(new Date(millis));
    }
    public DataSet getVolumeSeries() {
        // The column getters share one pattern: the column index from ColumnLayout, then type 2,
        // which ColumnLayout gives every column but time.
        if (this.volumeSeries == null) {
            // Column 5 is "Vol" in ColumnLayout.
            this.volumeSeries = this.createView(5, 1, (byte)2, Float.MIN_VALUE, Float.MAX_VALUE, "Vol", null, null);
        }
        return this.volumeSeries;
    }
    
    public double getMaxValue() {
        // Double.MAX_VALUE marks the maximum as unset; with records present the last close is
        // returned without being stored, and with none the marker itself is returned.
        if (this.maxValue == Double.MAX_VALUE) {
        	int index = this.getRecordCount();
        	if (this.getRecordCount() > 0) {
        		return this.getCloseAt(--index);
        	}
        }
        return this.maxValue;
    }
    
    public double getMinValue() {
        // Same fallback as getMaxValue, with Double.MIN_VALUE, the smallest positive double, as
        // the unset marker.
        if (this.minValue == Double.MIN_VALUE) {
        	int index = this.getRecordCount();
        	if (this.getRecordCount() > 0) {
        		return this.getCloseAt(--index);
        	}
        }
        return this.minValue;
    }
    
    public final float getCloseAt(final int index) {
        // Close is column 4 of ColumnLayout.
        return super.getFloat(4, index);
    }

    public synchronized IndicatorChartInfo getSubChart() {
        return this.subChart;
    }
    
    public String getStartTime2() {
        return this.startTime2;
    }
    
    public int getKeyHash() {
        return this.keyHash;
    }
    
    public double getLastValue2() {
        // Zero counts as unset: the last record's close is returned when one exists, else 0.
        double value = this.lastValue;
        if (value == 0.0) {
            if (this.getRecordCount() > 0) {
            	return this.getCloseAt(this.getRecordCount() - 1);
            }
            value = 0.0;
        }
        return value;
    }
    
    public double getPrevClose() {
        // Zero counts as unset, so the first record's close is stored through setPrevClose, which
        // also drops the cached PCLOSE series; a stored 0 is filled again on each call while
        // records exist.
        if (this.prevClose == 0.0 && this.getRecordCount() > 0) {
            this.setPrevClose((double)this.getCloseAt(0));
        }
        return this.prevClose;
    }

    public final IpoListResponse getSeriesType() {
        return super.getType();
    }

    @Override
    public synchronized void allocate(final int recordCount, final short seriesVersion) {
        // The parent sets up the storage first, then the view gets its key, e.g. id 700 gives
        // StockChart-700.
        super.allocate(recordCount, seriesVersion);
        this.view.setKey("StockChart-" + this.stockId);
    }

    @Override
    public synchronized void append(final DataSet<?> data) {
        // The limit is read before inserting so the new limit is the old one plus the inserted
        // length, e.g. 100 + 20 = 120.
        int pos = this.view.getLimit();
        // New data goes in at index 0, the front, whereas extend adds it at the end.
        this.view.insertDataSetAt(0, data);
        this.view.setLimit(pos + data.getLength());
        this.view.fireDataInserted(this.view, 0, data.getLimit(), this.view.getCapacity());
        super.setDirty(true);
    }

    public void setMaxValue(final double d) {
        this.maxValue = d;
    }

    public void setMinValue(final double d) {
        this.minValue = d;
    }

    public final void setPeriodLabel(final String val) {
        this.periodLabel = val;
    }

    @Override
    public void clearViews() {
        // Each cached view is released before clearCachedSeries nulls the fields; nulling first
        // would drop the references without releasing them. The sub-chart, when present, clears
        // its own views too.
        super.clearViews();
        super.release(this.pcloseSeries);
        super.release(this.timeSeries);
        super.release(this.auxSeriesU0);
        super.release(this.openSeries);
        super.release(this.lowSeries);
        super.release(this.highSeries);
        super.release(this.closeSeries);
        super.release(this.turnoverSeries);
        super.release(this.volumeSeries);
        super.release(auxSeriesB0);
        super.release(auxSeriesC0);
        super.release(auxSeriesD0);
        super.release(auxSeriesE0);
        super.release(auxSeriesI0);
        super.release(auxSeriesF0);
        super.release(auxSeriesG0);
        super.release(auxSeriesL0);
        super.release(auxSeriesM0);
        super.release(auxSeriesK0);
        super.release(auxSeriesJ0);
        if (this.subChart != null) {
            this.subChart.clearViews();
        }
        this.clearCachedSeries();
    }

    public void setReloadRequired(final boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    public final void setStartMillis(final long val) {
        // Zero and negative times are ignored, so the -1 set by the constructor stays until a
        // positive time arrives.
        if (val <= 0L) {
            return;
        }
        this.startMillis = val;
    }

    public void setStartTime(final long millis) {
        this.startTime2 = formatChartTime(millis);
    }

    public final void setCursorIndex(final int val) {
        this.cursorIndex = val;
    }

    public final void setLabel(final String val) {
        this.label3 = val;
    }

    public void setRangeStart(final double value) {
        this.rangeStart = value;
    }

    public void setRangeHigh(final double value) {
        this.rangeHigh = value;
    }

    public void setRangeLow(final double value) {
        this.rangeLow = value;
    }

    public void setRangeEnd(final double value) {
        this.rangeEnd = value;
    }

    public void setPrevClose(final double value) {
        if (value == 0.0) {
            this.getLastValue2();
        }
        this.prevClose = value;
        // Releasing and nulling the cached PCLOSE series makes getPrevCloseSeries rebuild it from
        // the new value on its next call.
        super.release(this.pcloseSeries);
        this.pcloseSeries = null;
    }

    public void setChartIdentity(final String id, final String name, final String type) {
        this.chartId = id;
        this.chartName = name;
        this.chartType = type;
        // keyHash follows the id's String hash; a null id throws NullPointerException here.
        this.keyHash = id.hashCode();
    }

    @Override
    public DataSet<?> getTimestampSeries() {
        return this.getTimeSeries();
    }
    
    public final void setDescription(final String description) {
        this.description = description;
    }

    public final void setSecondaryLabel(final String val) {
        this.secondaryLabel = val;
    }

    @Override
    public void clearResource() {
        // Only the three identity strings are cleared; keyHash keeps the hash of the last id.
        super.clearResource();
        this.chartId = null;
        this.chartName = null;
        this.chartType = null;
    }
    
    public final void setPivotValue(final double pv) {
        this.pivotValue = pv;
    }

    @Override
    public synchronized void extend(final DataSet<?> data) {
        // Adds data at the end of the view, the opposite end from append.
        this.view.appendDataSet(data);
        super.setDirty(true);
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public void setOffset(final int offset) {
        // The offset is stored even when it is not applied; the view moves only when it exists and
        // the offset is below the record count. Its position is the offset times the record size
        // from getFieldSpec, e.g. 10 * 7 = 70 for a size of 7.
        this.offset = offset;
        if (this.view != null && offset < this.getRecordCount()) {
            this.view.setOffset(this.offset * this.getFieldSpec().getRecordSize(), true);
        }
    }

    public final void setTertiaryLabel(final String tertiaryLabel) {
        this.tertiaryLabel = tertiaryLabel;
    }
    
    // Header layout: version, stock id, offset, flags, ranges, key hash, start time.
    @Override
    public void writeTo(final WritableByteChannel channel) throws IOException {
        // The 48 bytes are filled exactly: short 2, int 4, short 2, int 4, two floats 8, two
        // doubles 16, int 4 and long 8. readChannel reads the same fields in the same order,
        // big-endian by ByteBuffer default.
        final ByteBuffer buffer = ByteBuffer.allocate(48);
        // Version 6 is the only one readChannel accepts; any other value makes reading fail.
        buffer.putShort((short) 6);
        // stockId must be a decimal int string, or Integer.parseInt throws NumberFormatException
        // before anything is written.
        buffer.putInt(Integer.parseInt(this.stockId));
        // The offset is narrowed to a short, so only values from -32768 to 32767 read back
        // unchanged.
        buffer.putShort((short) this.offset);
        buffer.putInt(this.extraFlags);
        // Range start and end are narrowed to float, while low and high keep full double
        // precision.
        buffer.putFloat((float) this.rangeStart);
        buffer.putFloat((float) this.rangeEnd);
        buffer.putDouble(this.rangeLow);
        buffer.putDouble(this.rangeHigh);
        buffer.putInt(this.keyHash);
        // A null start time is written as -1; otherwise the text is parsed back to milliseconds at
        // second precision.
        buffer.putLong(this.startTime2 == null ? -1L : parseChartTime(this.startTime2));
        ((Buffer) buffer).flip();
        channel.write(buffer);
        super.writeTo(channel);
    }

    @Override
    public AbstractSeries copy() {
        final StockChartInfo info = (StockChartInfo) super.copy();
        // The copy's cached-view fields are nulled so its getters build views of their own instead
        // of using this object's.
        info.clearCachedSeries();
        return info;
    }

    @Override
    public void readChannel(final ReadableByteChannel channel) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(48);
        // A short read of the header ends with an IOException before any field is changed.
        if (channel.read(buffer) < 48) {
            throw new IOException("Unable to de-serialize stock chart info header, read count < 0");
        }
        ((Buffer) buffer).flip();
        final short version = buffer.getShort();
        if (version != 6) {
            throw new IOException("Bad chart info version found: expected version : 6 actual version:" + (int) version
                    + " Ignored Incompatible Cache.");
        }
        final int id = buffer.getInt();
        // The short is sign-extended back to int, matching the narrowing in writeTo.
        this.offset = buffer.getShort();
        this.extraFlags = buffer.getInt();
        // The id comes back as its decimal text, so an id written as 0700 reads back as 700.
        this.stockId = String.valueOf(id);
        this.rangeStart = buffer.getFloat();
        this.rangeEnd = buffer.getFloat();
        this.rangeLow = buffer.getDouble();
        this.rangeHigh = buffer.getDouble();
        this.keyHash = buffer.getInt();
        // The stored millis are formatted back to text in the default time zone.
        this.startTime2 = formatChartTime(buffer.getLong());
        // The parent's data follows the header in the stream, so it is read only after the whole
        // header is consumed.
        super.readChannel(channel);
    }
    
    /**
     * Indicator series computed from this chart, kept under their formula or id until the views
     * are cleared.
     */
    public DataSetRegistry getCachedSeries() {
        return this;
    }

    public final DataSet getCloseSeries() {
        // Columns follow ColumnLayout: Open 1, High 2, Low 3, Close 4, Turnover 6, each with type
        // 2.
        if (this.closeSeries == null) {
            this.closeSeries = this.createView(4, 1, (byte)2, Float.MIN_VALUE, Float.MAX_VALUE, "Close", null, null);
        }
        return this.closeSeries;
    }
    
    @Override
    public String toString() {
        return " Stockid: " + this.stockId + " Type: " + this.getSeriesType() + " Period: " + this.period + " Key: " + this.view.getKey() + " NumItem: " + this.getRecordCount() + " ST: " + this.getStartTime() + " ET: " + this.getEndTime() + " DEOSState: " + (int) this.state;
    }
    
    public final DataSet getHighSeries() {
        if (this.highSeries == null) {
            this.highSeries = this.createView(2, 1, (byte)2, Float.MIN_VALUE, Float.MAX_VALUE, "High", null, null);
        }
        return this.highSeries;
    }
    
    public final DataSet getLowSeries() {
        if (this.lowSeries == null) {
            this.lowSeries = this.createView(3, 1, (byte)2, Float.MIN_VALUE, Float.MAX_VALUE, "Low", null, null);
        }
        return this.lowSeries;
    }
    
    public final DataSet getOpenSeries() {
        if (this.openSeries == null) {
            this.openSeries = this.createView(1, 1, (byte)2, Float.MIN_VALUE, Float.MAX_VALUE, "Open", null, null);
        }
        return this.openSeries;
    }
    
    public DataSet getPrevCloseSeries() {
        // getPrevClose may first fill the value from the first record's close.
        if (this.pcloseSeries == null) {
            final double prevClose = this.getPrevClose();
            final DataSet<Double> series = DataSets.DoubleSeriesFactory.ofDouble(prevClose);
            // A zero value is not cached: the method returns null and builds a series again on the
            // next call.
            if (prevClose != 0.0) {
                this.pcloseSeries = series;
                series.setKey("PCLOSE");
                // The count is raised once when the series is cached, matching the single release
                // in setPrevClose or clearViews.
                this.pcloseSeries.incrementRefCount();
            }
        }
        return this.pcloseSeries;
    }

    public DataSet getTimeSeries() {
        if (this.timeSeries == null) {
            // The time column is column 0 with type 1 and both bounds 0.0, unlike the price
            // columns.
            this.timeSeries = this.createView(0, 1, (byte)1, 0.0, 0.0, "Time", null, null);
        }
        return this.timeSeries;
    }
    
    public final DataSet getTurnoverSeries() {
        if (this.turnoverSeries == null) {
            this.turnoverSeries = this.createView(6, 1, (byte)2, Float.MIN_VALUE, Float.MAX_VALUE, "Turnover", null, null);
        }
        return this.turnoverSeries;
    }

    /**
     * Expresses each datum as a percent change from the datum at index 0, e.g. a first value of 50
     * and a value of 55 give (55 - 50) / 50 * 100 = 10; a first value of 0 gives infinity or NaN.
     */
    private static class PercentFromFirstAccessor implements DatumAccessor
    {
        @Override
        public long getLong(final DataSet<?> dataSet, final int index, final boolean fastScan) {
            // The integral getters truncate toward zero: getLong via getDouble, getInt via
            // getFloat, getShort via getInt and getByte via getShort.
            return (long)this.getDouble(dataSet, index);
        }
        
        @Override
        public short getShort(final DataSet<?> dataSet, final int index, final boolean fastScan) {
            return (short)this.getInt(dataSet, index, fastScan);
        }
        
        /**
         * No text is derived, so getChars returns null here and in DeltaAccessor.
         */
        @Override
        public CharSequence getChars(final DataSet<?> dataSet, final int offset, final int length, final boolean fastScan) {
            return null;
        }
        
        @Override
        public float getFloat(final DataSet<?> dataSet, final int index) {
            // Both indexes go through mapToGetIndex, so index 0 is the first datum as the data set
            // maps it, not the first absolute slot.
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedZeroIndex = dataSet.mapToGetIndex(0);
            final float value = dataSet.getDatum2FAbs(mappedIndex);
            final float firstValue = dataSet.getDatum2FAbs(mappedZeroIndex);
            return (value - firstValue) / firstValue * 100.0f;
        }
        
        @Override
        public double getDouble(final DataSet<?> dataSet, final int index) {
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedZeroIndex = dataSet.mapToGetIndex(0);
            final double value = dataSet.getDatum2DAbs(mappedIndex);
            final double firstValue = dataSet.getDatum2DAbs(mappedZeroIndex);
            return (value - firstValue) / firstValue * 100.0;
        }
        
        @Override
        public int getInt(final DataSet<?> dataSet, final int index, final boolean fastScan) {
            return (int)this.getFloat(dataSet, index);
        }
        
        @Override
        public byte getByte(final DataSet<?> dataSet, final int index) {
            return (byte)this.getShort(dataSet, index, false);
        }
    }
    
    /**
     * Percent change from the previous datum, e.g. 200 then 210 gives (210 - 200) / 200 * 100 = 5.
     */
    private static class PercentChangeAccessor extends DeltaAccessor
    {
        @Override
        protected double applyDouble(final double previous, final double value) {
            return (value - previous) / previous * 100.0;
        }
        
        @Override
        protected float applyFloat(final float previous, final float value) {
            return (value - previous) / previous * 100.0f;
        }
        
        @Override
        protected int applyInt(final int previous, final int value) {
            // The difference is taken in int and then widened, so multiplying by 100 cannot
            // overflow, and integer division truncates: 3 then 4 gives 100 / 3 = 33. A previous
            // value of 0 throws ArithmeticException here, while the float and double versions
            // yield infinity or NaN.
            return (int) ((long) (value - previous) * 100 / previous);
        }
    }
    
    private static class DifferenceAccessor extends DeltaAccessor
    {
        @Override
        protected double applyDouble(final double previous, final double value) {
            return value - previous;
        }
        
        @Override
        protected float applyFloat(final float previous, final float value) {
            return value - previous;
        }
        
        @Override
        protected int applyInt(final int previous, final int value) {
            // Int differences wrap on overflow, as Java int arithmetic does.
            return value - previous;
        }
    }
    
    // Compares each datum with the one before it; the first datum yields 0.
    private abstract static class DeltaAccessor implements DatumAccessor
    {
        @Override
        public long getLong(final DataSet<?> dataSet, final int index, final boolean fastScan) {
            // A negative mapped index for index - 1 marks the first datum, for which every getter
            // returns 0 without reading data.
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedLastIndex = dataSet.mapToGetIndex(index - 1);
            if (mappedLastIndex < 0) {
                return 0L;
            }
            // Long datums are narrowed to int before applyInt, so values outside the int range
            // lose their high bits.
            final int prvValue = (int)dataSet.getDatum2LAbs(mappedLastIndex);
            final int curValue = (int)dataSet.getDatum2LAbs(mappedIndex);
            return this.applyInt(prvValue, curValue);
        }
        
        @Override
        public short getShort(final DataSet<?> dataSet, final int index, final boolean fastScan) {
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedLastIndex = dataSet.mapToGetIndex(index - 1);
            if (mappedLastIndex < 0) {
                return 0;
            }
            final int prevValue = dataSet.getDatum2SAbs(mappedLastIndex);
            final int curValue = dataSet.getDatum2SAbs(mappedIndex);
            // Short and byte datums are worked out in int and the result narrowed back, so a
            // result out of range wraps.
            return (short)this.applyInt(prevValue, curValue);
        }
        
        @Override
        public CharSequence getChars(final DataSet<?> dataSet, final int offset, final int length, final boolean fastScan) {
            return null;
        }
        
        @Override
        public float getFloat(final DataSet<?> dataSet, final int index) {
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedLastIndex = dataSet.mapToGetIndex(index - 1);
            if (mappedLastIndex < 0) {
                return 0.0f;
            }
            final float prevValue = dataSet.getDatum2FAbs(mappedLastIndex);
            final float curValue = dataSet.getDatum2FAbs(mappedIndex);
            return this.applyFloat(prevValue, curValue);
        }
        
        @Override
        public double getDouble(final DataSet<?> dataSet, final int index) {
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedLastIndex = dataSet.mapToGetIndex(index - 1);
            if (mappedLastIndex < 0) {
                return 0.0;
            }
            final double prevValue = dataSet.getDatum2DAbs(mappedLastIndex);
            final double curValue = dataSet.getDatum2DAbs(mappedIndex);
            return this.applyDouble(prevValue, curValue);
        }
        
        @Override
        public int getInt(final DataSet<?> dataSet, final int index, final boolean fastScan) {
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedLastIndex = dataSet.mapToGetIndex(index - 1);
            if (mappedLastIndex < 0) {
                return 0;
            }
            final int prevValue = dataSet.getDatum2IAbs(mappedLastIndex);
            final int curValue = dataSet.getDatum2IAbs(mappedIndex);
            return this.applyInt(prevValue, curValue);
        }
        
        @Override
        public byte getByte(final DataSet<?> dataSet, final int index) {
            final int mappedIndex = dataSet.mapToGetIndex(index);
            final int mappedLastIndex = dataSet.mapToGetIndex(index - 1);
            if (mappedLastIndex < 0) {
                return 0;
            }
            final int prevValue = dataSet.getDatum2BAbs(mappedLastIndex);
            final int curValue = dataSet.getDatum2BAbs(mappedIndex);
            return (byte)this.applyInt(prevValue, curValue);
        }
        
        /**
         * Subclasses supply only the pairwise rule; index mapping and first-datum handling are
         * shared above.
         */
        protected abstract double applyDouble(final double previous, final double value);
        
        protected abstract float applyFloat(final float previous, final float value);
        
        protected abstract int applyInt(final int previous, final int value);
    }

    // Columns: Time, Open, High, Low, Close, Vol, Turnover.
    protected static class ColumnLayout implements ChartLayout
    {
        @Override
        public int getRecordSize() {
            // Each record is 7 fields of one 4-byte slot each, so getGroupCount gives 7 * 4 = 28
            // bytes.
            return 7;
        }
        
        @Override
        public int getGroupCount() {
            return this.getRecordSize() * 4;
        }
        
        @Override
        public byte getFieldType(final int columnIndex) {
            // Only column 0 has type 1; every other index, including those past 6, gets type 2.
            if (columnIndex == 0) {
                return 1;
            }
            return 2;
        }
        
        @Override
        public String getFieldName(final int columnIndex) {
            switch (columnIndex) {
                case 0: {
                    return "Time";
                }
                case 1: {
                    return "Open";
                }
                case 2: {
                    return "High";
                }
                case 3: {
                    return "Low";
                }
                case 4: {
                    return "Close";
                }
                case 5: {
                    return "Vol";
                }
                case 6: {
                    return "Turnover";
                }
                // Unknown columns get an empty name, which RedBoxLayout tests for to name its
                // extra column.
                default: {
                    return "";
                }
            }
        }
        
        @Override
        public int getFieldCount() {
            return 7;
        }
        
        @Override
        public int getTimeColumnIndex() {
            return 0;
        }
        
        @Override
        public int getFieldLength(final int columnIndex) {
            // Every field spans one slot and getFieldOffset returns the column index itself, so
            // column n sits at offset n.
            return 1;
        }
        
        @Override
        public byte getDefaultType() {
            return 2;
        }
        
        @Override
        public int getFieldOffset(final int columnIndex) {
            return columnIndex;
        }
    }
}
