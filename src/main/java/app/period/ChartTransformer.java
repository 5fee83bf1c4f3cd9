/*
 * Turns a chart series into a coarser one by building a transform chain around a grouping
 * processor. isTransformable first checks the source period against the requested mode.
 * createTransformer then looks the mode up in a static prototype table, copies a chain template
 * and installs a new processor made from the prototype. transformInto wraps the source view in the
 * chain's filtered view, links the two views for updates and fills in range values. The table and
 * the template are static and shared by every instance, while each call builds its own chain.
 */
package app.period;

import com.valletro.struc.DataCursor;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import app.transform.DataProcessor;
import app.transform.TransformChain;
import lombok.SneakyThrows;
import trading.TradingProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Transforms chart data into coarser periods.
 */
public class ChartTransformer
{
	/**
	 * Prototypes keyed by transform mode; chains receive oPrototype.newInstance() rather than the
	 * mapped object, and a mode with no entry produces no chain.
	 */
	private static final Map<Byte, DataProcessor> CHART_TYPES;
	/**
	 * Template holding the standard field aggregators; createTransformer calls copy() on it for
	 * every chain it builds.
	 */
	private final static StandardTransformChain baseTransformer;
	
	static
	{ // Add mapping from transform mode to processors.
		CHART_TYPES = new HashMap<Byte, DataProcessor>();
		baseTransformer = new StandardTransformChain();
		CHART_TYPES.put((byte)101, new TwoDayPeriod());
		CHART_TYPES.put((byte)102, new ThreeDayPeriod());
		CHART_TYPES.put((byte)103, new FiveMinutePeriod());
		CHART_TYPES.put((byte)104, new TenDayPeriod());
		CHART_TYPES.put((byte)105, new FifteenMinutePeriod());
		CHART_TYPES.put((byte)106, new ThirtyMinutePeriod());
		// getTransformMode never returns modes 115 to 117 and isTransformable rejects them; only
		// createTransformer reaches them, substituting them for 107 on the Shanghai, US and
		// Singapore profiles.
		CHART_TYPES.put((byte)115, new BreakpointPeriod(
				new int[]{9,10,11,14,15},
				new int[]{30,30,30,0,0}
		));
		CHART_TYPES.put((byte)107, new DefaultBreakpointPeriod());
		CHART_TYPES.put((byte)116, new BreakpointPeriod(
				new int[]{9,10,11,12,13,14,15,16},
				new int[]{30,0,0,0,0,0,0,0}
		));
		CHART_TYPES.put((byte)117, new BreakpointPeriod(
				new int[]{9,10,11,12,13,14,15,16,17},
				new int[]{0,0,0,0,0,0,0,0,0}
		));
		// Mode 108 keeps the default break table but uses maxCount 2, so each output period spans
		// two key changes.
		CHART_TYPES.put((byte)108, new BreakpointPeriod(2));
		
		CHART_TYPES.put((byte)110, new WeekPeriod());
		CHART_TYPES.put((byte)111, new MonthPeriod());
		CHART_TYPES.put((byte)112, new QuarterPeriod());
		CHART_TYPES.put((byte)113, new HalfYearPeriod());
		CHART_TYPES.put((byte)114, new YearPeriod());
	}

	/**
	 * Always throws; each branch of isTransformable either returns or calls this, so control never
	 * falls past it.
	 */
	@SneakyThrows
	private static final void throwNonTransformable(int periodType,
			byte transformType) throws InvalidTransformException
	{
		throw new InvalidTransformException("Non-transformable way:"
				+ periodType + " transformation mode:" + transformType);
	}
			
	/**
	 * Returns true for an allowed pair of source period type and mode, false for the three
	 * same-period requests below, and throws InvalidTransformException for any other pair,
	 * including unrecognised period types. For example, five-minute data passes with mode 106 and
	 * throws with mode 101.
	 */
	public boolean isTransformable(final int periodType, byte transform) throws InvalidTransformException
	{
		if (PeriodType.isOneMinute(periodType))
		{
			if (transform == 100
					|| transform == 101
					|| transform == 102
					|| transform == 103
					|| transform == 104
					|| transform == 105
					|| transform == 106
					|| transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if (PeriodType.isTwoMinute(periodType))
		{
			if (transform == 101
					|| transform == 104
					|| transform == 106
					|| transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if (PeriodType.isThreeMinute(periodType))
		{
			if (transform == 106
					|| transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if (PeriodType.isFiveMinute(periodType))
		{
			if (transform == 103
					|| transform == 104
					|| transform == 105
					|| transform == 106
					|| transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if (PeriodType.isTenMinute(periodType))
		{
			if (transform == 104
					|| transform == 106
					|| transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if (PeriodType.isFifteenMinute(periodType))
		{
			if (transform == 106
					|| transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if (PeriodType.isThirtyMinute(periodType))
		{
			if (transform == 107
					|| transform == 108)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if(PeriodType.isDaily(periodType))
		{
			if(transform == 109
					|| transform == 110
					|| transform == 111
					|| transform == 112
					|| transform == 113
					|| transform == 114)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if(PeriodType.isWeekly(periodType))
		{
			if (transform == 110
					|| transform == 111
					|| transform == 112
					|| transform == 113
					|| transform == 114)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if(PeriodType.isMonthly(periodType))
		{
			if (transform == 112
					|| transform == 113
					|| transform == 114)
			{
				return true;
			}
			else
			{
				throwNonTransformable(periodType, transform);
			}
		}
		else if(PeriodType.isQuarterly(periodType))
		{
			// Mode 112 selects the quarter grouping the data already has, so the request is
			// declined with false rather than an exception; the half-year and year branches do the
			// same for 113 and 114.
			if (transform == 112)
				return false;
				
			if (transform == 113
					|| transform == 114)
				return true;
			throwNonTransformable(periodType, transform);
		}
		else if(PeriodType.isHalfYearly(periodType))
		{
			if (transform == 113)
				return false;
			
			if (transform == 114)
				return true;
			throwNonTransformable(periodType, transform);
		}
		else if(PeriodType.isYearly(periodType))
		{
			if (transform == 114)
				return false;
			throwNonTransformable(periodType, transform);
		}
		else
		{
			throwNonTransformable(periodType, transform);
		}
		return false;
	}

	/**
	 * Returns a copy of the standard chain holding the processor for the given
	 * transform mode, or null if there is no such processor.
	 */
	protected TransformChain createTransformer(TradingProfile position,
			byte mode)
	{
		// Shanghai, US and Singapore swap the generic mode 107 for their own break tables; other
		// profiles keep 107 and get DefaultBreakpointPeriod.
		if (mode == 107) {
			if (position == TradingProfile.SHANGHAI) {
				mode = 115;
			}
			if (position == TradingProfile.US) {
				mode = 116;
			}
			if (position == TradingProfile.SINGAPORE) {
				mode = 117;
			}
		}
		final DataProcessor oPrototype =
			CHART_TYPES.get(mode);

		if (oPrototype != null)
		{
			final TransformChain oChain =
				baseTransformer.copy();
			final DataProcessor oProcessor =
				oPrototype.newInstance();
			// GroupedPeriod.keyAt calls methods on this profile for every row, so it is set before
			// the chain runs; date-based processors do not take it.
			if (oProcessor instanceof GroupedPeriod) {
				((GroupedPeriod)oProcessor).setPeriodTable(position);
			}
			oChain.setProcessor(0, oProcessor);
			return oChain;
		}
		else
		{
			// Null for modes with no prototype, such as 100 and 109, which isTransformable
			// accepts.
			return null;
		}
	}
	
	/**
	 * Same mode resolution as createTransformer, but starts from a copy of the caller's factory
	 * chain, so that chain's aggregators replace the standard ones.
	 */
	protected TransformChain createTransformerOn(TransformChain factory, 
			TradingProfile position,
			byte mode)
	{
		if (mode == 107) {
			if (position == TradingProfile.SHANGHAI) {
				mode = 115;
			}
			if (position == TradingProfile.US) {
				mode = 116;
			}
			if (position == TradingProfile.SINGAPORE) {
				mode = 117;
			}
		}
		final DataProcessor oPrototype =
			CHART_TYPES.get(mode);

		if (oPrototype != null)
		{
			final TransformChain oChain =
				factory.copy();
			final DataProcessor oProcessor =
				oPrototype.newInstance();
			if (oProcessor instanceof GroupedPeriod) {
				((GroupedPeriod)oProcessor).setPeriodTable(position);
			}
			oChain.setProcessor(0, oProcessor);
			return oChain;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gives the mode that groups finer data into the given period type; one-minute, daily and
	 * unmatched types return -1. For example, weekly gives 110, which isTransformable accepts from
	 * daily or weekly data.
	 */
	public byte getTransformMode(int periodType)
	{
		if (PeriodType.isTimeBased(periodType))
		{
			if (PeriodType.isOneMinute(periodType))
			{
				return -1;
			}
			else if (PeriodType.isTwoMinute(periodType))
			{
				return 101;
			}
			else if (PeriodType.isThreeMinute(periodType))
			{
				return 102;
			}
			else if (PeriodType.isFiveMinute(periodType))
			{
				return 103;
			}
			else if (PeriodType.isTenMinute(periodType))
			{
				return 104;
			}
			else if (PeriodType.isFifteenMinute(periodType))
			{
				return 105;
			}
			else if (PeriodType.isThirtyMinute(periodType))
			{
				return 106;
			}
			else if (PeriodType.isHourly(periodType)) {
				return 107;
			}
			else if (periodType == 24)
			{
				return 108;
			}
		}
		else if (PeriodType.isDateBased(periodType))
		{
			if (PeriodType.isDaily(periodType))
			{
				return -1;
			}
			else if (PeriodType.isWeekly(periodType))
			{
				return 110;
			}
			else if (PeriodType.isMonthly(periodType))
			{
				return 111;
			}
			else if (PeriodType.isHalfYearly(periodType))
			{
				return 113;
			}
			else if (PeriodType.isYearly(periodType))
			{
				return 114;
			}
			else if (PeriodType.isQuarterly(periodType))
			{
				return 112;
			}
		}
		return -1;
	}

	public StockChartInfo transform(
			StockChartInfo data, byte transform) throws InvalidTransformException
	{
		return this.transformInto(data, transform, null);
	}
	
	public StockChartInfo transformInto(StockChartInfo sourceInfo,
			byte transform, StockChartInfo destInfo) throws InvalidTransformException
	{
		if(sourceInfo == null)
			throw new NullPointerException("Missing 'oInfo' in the arguments.");
		if (this.isTransformable(sourceInfo.getPeriod(), transform))
		{
			TransformChain oChain =
				this.createTransformer(sourceInfo.getDataSource(), transform);
			if (oChain != null)
			{
				// Returns the fresh processor to its initial state, so the first boundary scan
				// seeds its last key from row 0.
				oChain.getProcessor().reset();
				
				DataSet oFilterView = 
					oChain.createView(sourceInfo.getView(), 
							null, 0);
				oFilterView.setEventFiringMode((byte) -2);
				
				// A missing destination is filled with a copy of the source at offset 0; a
				// supplied one keeps its offset and only gets the new view.
				if(destInfo == null)
				{
					destInfo = (StockChartInfo) sourceInfo.copy();
					destInfo.setOffset(0);
				}
				
				destInfo.setView((DataSetContainer) oFilterView);
				// The source view gets the derived view as an observer, and the chain is pointed
				// at the source before it becomes the derived view's synchronizer, so source
				// updates flow through the chain.
				sourceInfo.getView().addObserver(destInfo.getView());
				oChain.setSynchronizingSource(sourceInfo.getView());
				destInfo.getView().setDataSynchronizer(oChain);
				
				destInfo = applyRangeValues(destInfo);
				
				return destInfo;
			}
		}
		// Reached when isTransformable returns false or no prototype exists; the caller's destInfo
		// comes back as given, possibly null.
		return destInfo;
	}
	
	/**
	 * Builds a transformed copy of the given chart info with a chain derived
	 * from the given factory chain, synchronized with the source series.
	 * Returns null if the info cannot be transformed.
	 */
	public <I extends TimedChartInfo> I transformInfo(
			I info, byte toPeriodType, TransformChain factory
		) throws InvalidTransformException
	{
		if(info == null)
			throw new NullPointerException("Missing 'oInfo' in the arguments.");
		// Unlike transformInto, this always copies the info, skips range values and returns null
		// when no chain is built.
		if (this.isTransformable(info.getPeriod(), toPeriodType))
		{
			TransformChain oChain =
				this.createTransformerOn(factory,
					info.getDataSource(),
					toPeriodType
				);
			if (oChain != null)
			{
				oChain.getProcessor().reset();
				
				DataSetContainer channel = info.getView();
				
				
				DataSet oFilterView = 
					oChain.createView(
						channel, 
						null, 0);
				oFilterView.setEventFiringMode((byte) -2);
				
				// Unchecked cast that assumes copy() returns the same runtime type as info.
				I dest = (I) info.copy();
				dest.setView((DataSetContainer) oFilterView);
				
				DataSet destChannel = dest.getView();
				
				channel.addObserver(destChannel);
				
				oChain.setSynchronizingSource(channel);
				
				destChannel.setDataSynchronizer(oChain);
				return dest;
			}
		}
		return null;
	}

	/**
	 * Scans four fields of the derived series and stores their extremes on the info; a null info
	 * passes through unchanged.
	 */
	protected StockChartInfo applyRangeValues(StockChartInfo info)
	{
		if (info != null)
		{
			final DataSet
				series = info.getView();
			final DataCursor 
				oCursor = series.deriveCursor(0, 0, series.getPadding(), 1, series.getLimit(),Double.MIN_VALUE, Double.MAX_VALUE);
			final int[]
				fields = new int[]
				{
					info.getFieldOffset(2),
					info.getFieldOffset(3),
					info.getFieldOffset(5),
					info.getFieldOffset(6)
				};
			final double[]
				ranges = new double[4];
			
			for (int i = 0; i < fields.length; ++i)
			{
				oCursor.resize(fields[i], series.getPadding(), 1, (byte) 2);
				oCursor.calculateMaxAndMin();
				// Only index 1 takes the minimum: range start is the max of field offset 2, range
				// end the min of offset 3, and range low and high the max of offsets 5 and 6.
				ranges[i] = (i != 1 ? oCursor.getMax() : oCursor.getMin());
			}
			
			info.setRangeStart(ranges[0]);
			info.setRangeEnd(ranges[1]);
			info.setRangeLow(ranges[2]);
			info.setRangeHigh(ranges[3]);
		}
		return info;
	}
}
