/*
 * Base for time-keyed chart data stored in an AbstractSeries. It adds a visible time range, a
 * guaranteed time range, a period, flags and state bits. The range setters only widen their range
 * from sentinel starting values, and resetRanges or clear put the sentinels back. writeTo and
 * readChannel place a fixed 22-byte header before the parent's serialized data, and
 * IndicatorChartInfo puts its own header in front of that one. Setting the period also picks the
 * shared date or date-time NumberFormat.
 */
package app.chart3;

import com.valletro.struc.DataSet;
import com.valletro.struc.IpoListResponse;
import com.valletro.util.BitFlags;
import com.valletro.util.ParseUtils;

import app.dataview.AbstractSeries;
import trading.TradingProfile;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.NumberFormat;

public class TimedChartInfo extends AbstractSeries {
	/**
	 * Adds the index of the time column to the field spec; the constructors copy it into
	 * timeColumn.
	 */
	public interface ChartLayout extends AbstractSeries.FieldSpec {
		int getTimeColumnIndex();
	}
	
	/**
	 * Shared by every instance; numberFormat always points at one of these two.
	 */
	private static DateTimeIntFormat DATE_TIME_FORMAT;
	private static DateIntFormat DATE_FORMAT;
	
	static {
		DATE_TIME_FORMAT = new DateTimeIntFormat(); 
		DATE_FORMAT = new DateIntFormat();
	}
	
    public static final boolean isBit4Set(short flags)
    {
        return BitFlags.isSet(flags, 4);
    }
    
	/**
	 * Sentinels mark an empty range. The first setStartTime or setEndTime call with any other
	 * value replaces them, because every other int is below MAX_VALUE and above MIN_VALUE.
	 */
	protected int startTime = Integer.MAX_VALUE;
	protected int endTime = Integer.MIN_VALUE;
	protected int guaranteedStartTime = Integer.MAX_VALUE;
	protected int guaranteedEndTime = Integer.MIN_VALUE;

    protected int period;

    protected int indicatorType = 0;
    protected short flags;
    protected int headerExtra = 0;

    protected String stockId;
    /**
     * Transient, so after deserialization readChannel sets it again through setPeriod. It defaults
     * to the date-only format.
     */
    protected transient NumberFormat numberFormat = DATE_FORMAT;

    protected boolean dateTimeMode = false;

    /**
     * State 1 is the reset marker: setStateBits replaces it instead of OR-ing into it.
     */
    protected short state;
    
    private CharSequence label;
    private IpoListResponse type;
    private DataSet<?>  tempSeries = null;
    private DataSet<?>  cachedSeries;
    private DataSet<?>  timestampSeries = null;

    protected TradingProfile dataSource;
    /**
     * Transient copy of the layout's time column index, set in the constructors and used by every
     * time lookup through getInt.
     */
    protected transient int timeColumn;

    @Override
    public void clearViews() {
        super.clearViews();

        // Released after the parent's views. The fields are then nulled so that getTimestampSeries
        // rebuilds its view on the next call.
        super.release(timestampSeries);
        super.release(tempSeries);
        super.release(cachedSeries);

        tempSeries  = null;
        cachedSeries = null;
        timestampSeries = null;
    }

    public final int getGuaranteedStartTime()
    {
        return guaranteedStartTime;
    }

    /**
     * Determine the indicate type
     *
     * @return the internal indicate type
     */
    public final int getIndicatorType() {
        return indicatorType;
    }

    public final IpoListResponse getType() {
        return type;
    }

    public int getLastValue() {
        // Clamped to index 0 when there are no records, so row 0 is read instead of row -1.
        return super.getInt(timeColumn, Math.max(0, getRecordCount() - 1));
    }

    public final int getPeriod() {
        return period;
    }

    /**     
     * @return the startTime
     */
    public final int getStartTime() {
        return startTime;
    }
    
    public String getStockId()
    {
        return stockId;
    }

    public int getValueAt(final int index) {
        return super.getInt(timeColumn, index);
    }

    public DataSet<?> getTimestampSeries() {
        if (timestampSeries == null) {
            // Created on the first call from the layout's time column, and cached until
            // clearViews.
            timestampSeries = super.createNamedView(
                ((ChartLayout) getFieldSpec()).getTimeColumnIndex(), 
            1, 
            (byte) 1, 
            "IndicatorTimestamp"
            );
        }

        return timestampSeries;
    }

    public final void resetRanges() {
        startTime = Integer.MAX_VALUE;
    	endTime = Integer.MIN_VALUE;
    	guaranteedStartTime = Integer.MAX_VALUE;
    	guaranteedEndTime = Integer.MIN_VALUE;
        // Puts back the reset marker, so the next setStateBits overwrites the state instead of
        // combining with it.
        state = 1 ;
    }
    
    public final TradingProfile getDataSource() {
        return dataSource;
    }

    public boolean hasStateBit4() {
        return BitFlags.isSet(state, 4);
    }

    public final boolean hasFlagBit2() {
        return BitFlags.isSet(flags, 2);
    }

    public final boolean hasNoFlags() {
        return flags == 0;
    }
    
    @Override
    public void clear() {
        super.clear();
        // Flags are zeroed and the ranges reset only after the parent has cleared its data.
        setFlags((short) 0);
        resetRanges();
    }

    public final int getEndTime() {
        return endTime;
    }

    public final void setStateBits(byte newStates) {
        short oldStates  = state;
        // Example: after resetRanges the state is 1. setStateBits(4) then makes it 4, and a later
        // setStateBits(2) makes it 6.
        if (oldStates == 1) {
            state = (short) newStates;
        }
        else {
            state = (short) (oldStates | newStates);       
        }
    }

    @Override
    public void writeTo(WritableByteChannel channel) throws IOException {
        // 22 bytes hold four ints (16 bytes) for the ranges and three shorts (6 bytes) for period,
        // flags and headerExtra. period and headerExtra are cast to short, so only values within
        // the short range survive a round trip.
        ByteBuffer bb = ByteBuffer.allocate(22);

        bb.putInt(startTime);
        bb.putInt(endTime);
        bb.putInt(guaranteedStartTime);
        bb.putInt(guaranteedEndTime);

        bb.putShort((short) period);
        bb.putShort(flags);
        bb.putShort((short) headerExtra);

        ((Buffer) bb).flip();
        channel.write(bb);

        // The header goes first and the parent's data after it; readChannel consumes them in the
        // same order.
        super.writeTo(channel);
    }

    public final void setEndTime(final int endTime) {
        // Keeps the maximum and ignores smaller values. Example: with endTime at 500,
        // setEndTime(300) leaves it at 500.
        if (this.endTime < endTime) this.endTime = endTime;
    }
    
    public final void setGuaranteedEndTime(final int guaranteedEndTime) {
        // Also keeps the maximum, but never stores the MIN_VALUE sentinel as a new value.
        if (this.guaranteedEndTime < guaranteedEndTime && guaranteedEndTime != Integer.MIN_VALUE) {
            this.guaranteedEndTime = guaranteedEndTime;
        }
    }
    
    public final void setGuaranteedStartTime(final int guaranteedStartTime) {
        // Keeps the minimum, and never stores the MAX_VALUE sentinel as a new value.
        if (this.guaranteedStartTime > guaranteedStartTime && guaranteedStartTime != Integer.MAX_VALUE) {
            this.guaranteedStartTime = guaranteedStartTime;
        }
    }

    public final void setIndicatorType(int newType) {
        indicatorType = newType;
    }

    public final void setType(IpoListResponse type) {
        this.type = type;
    }

    public final void setLabel(CharSequence label) {
        this.label = label;
    }
	
    public final void setPeriod(final int period) {
        // Keeps the current dateTimeMode, so only the period changes and numberFormat is
        // reassigned to match the mode.
        setPeriodAndDateMode(period, dateTimeMode);
    }

    @Override
    public void readChannel(ReadableByteChannel channel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(22);
        // Any read shorter than 22 bytes, including end of stream, aborts deserialization.
        if (channel.read(bb) < 22)
        {
            throw new IOException("Unable to de-serialize red box chart info header, read count < 0");
        }

        ((Buffer) bb).flip();
        startTime = bb.getInt();
        endTime = bb.getInt();
        guaranteedStartTime = bb.getInt();
        guaranteedEndTime = bb.getInt();

        final short tempPeriod = bb.getShort();
        flags = bb.getShort();
        headerExtra = bb.getShort();

        // Goes through setPeriod so the transient numberFormat is set again from dateTimeMode.
        setPeriod(tempPeriod);
        super.readChannel(channel);	
    }
	
    public final void setPeriodAndDateMode(final int period, final boolean dateTimeMode) {
        this.period = period;
        this.numberFormat = (dateTimeMode) ? DATE_TIME_FORMAT : DATE_FORMAT;
        this.dateTimeMode = dateTimeMode;
    }
    
    public final void setStartTime(final int startTime) {
        // Keeps the minimum and ignores larger values.
        if (this.startTime > startTime) this.startTime = startTime;
    }
    
	public int getFirstValue() {
		return super.getInt(timeColumn, 0);
	}

    public final void setFlags(short flags)
    {
        this.flags = flags;
    }
    

    public final void setDataSource(TradingProfile source)
    {
        dataSource = source;
    }
    
	public TimedChartInfo(String stockId, ChartLayout spec) {
		super(spec);
		// Both constructors reject an empty stockId with NullPointerException. By then the parent
		// constructor has already run.
		if (ParseUtils.isEmptyString(stockId)) {
		    throw new NullPointerException("Missing 'stockId' in the arguments");
		}

		timeColumn = spec.getTimeColumnIndex();
		this.stockId = stockId;
	}
	
	public TimedChartInfo(String stockId, ChartLayout spec, byte fixedType) {
	    super(spec, fixedType);
        if (ParseUtils.isEmptyString(stockId)) {
            throw new NullPointerException("Missing 'stockId' in the arguments");
        }

        timeColumn = spec.getTimeColumnIndex();
        this.stockId = stockId;
	}

	@Override
	public String toString() {
		return " Period: " + this.period 
				+ " Key: " + view.getKey()
				+ " NumItem: " + getRecordCount()
				+ " Type: " + this.type 
				+ " IndType: " + indicatorType
				+
				" ST: " + this.startTime 
				+ " ET: " + this.endTime 
				+ 
				" GST: " + this.guaranteedStartTime 
				+ " GET: " + this.guaranteedEndTime 
				+
				" DEOSState: " + this.state;
	}

    /**
     * @return the guaranteed end time
     */
    public final int getGuaranteedEndTime() {
        return guaranteedEndTime;
    }
    
}
