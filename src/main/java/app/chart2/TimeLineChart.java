/*
 * Builds a one-series intraday line chart whose x axis counts minutes from the first trading
 * session's start, with the breaks between sessions removed. Session times come from the data's
 * TradingProfile. Construction binds the data, which rebuilds the axis range, skipped ranges and
 * time labels, and then creates the reference line styles. The high, low and previous-close
 * setters record their values, widen a shared running minimum and maximum, and call updateAxes,
 * which sets the value scale and offset from that range with padding and re-adds the three
 * reference lines. selectFirstSeries clears all of this state.
 */
package app.chart2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.valletro.struc.DataSet;

import app.chart3.StockChartInfo;
import app.format.ValueFormatter;
import app.series.DataSeries;
import app.series.LabelStyle;
import app.series.SeriesConfig;
import trading.TradingProfile;
import app.render.ChartRenderer;
import app.render.LineRenderer;
import app.render.RenderDefaults;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TimeLineChart extends IndicatorChart {

	protected final long emptyMarker = -1;
	/**
	 * Initial x axis max set by createRenderer. buildTimeLine replaces it with the last session's
	 * end index when the profile has more than one session.
	 */
	protected final long maxXDefault = 329;

	/**
	 * Maps an x index to its time text joined as HHMM, which formatTime turns into HH:MM.
	 */
	protected Map<Integer, String> timeLabels;
	protected LabelStyle preCloseLine;
	protected LabelStyle highLine;
	protected LabelStyle lowLine;
	protected LabelStyle extraLine;

	private double preCloseValue = 0;
	private double highValue = -Double.MAX_VALUE;
	private double lowValue = Double.MAX_VALUE;
	private double extraValue = 0;
	private int decimalPlaces = -1;
	/**
	 * Running extremes over every value set since the last selectFirstSeries. updateAxes rescales
	 * only once both have left these starting values.
	 */
	private double maxValue = -Double.MAX_VALUE;
	private double minValue = Double.MAX_VALUE;
	
	/**
	 * Fractions of the value range added above the maximum and below the minimum; with a range of
	 * 10 the bottom gets 0.5 extra.
	 */
	protected double topPaddingRatio = 0.000000000001;
	protected double bottomPaddingRatio = 0.05;

	private boolean showIntervalLabels = true;

	public TimeLineChart(final Context context, StockChartInfo stockChartInfo) {
		this(context, stockChartInfo, -1);
	}

	public TimeLineChart(final Context context, StockChartInfo stockChartInfo, final boolean showPreClose) {
		this(context, stockChartInfo, -1, showPreClose);
	}

	public TimeLineChart(final Context context, StockChartInfo stockChartInfo, int decimalPlaces) {
		this(context, stockChartInfo, decimalPlaces, true);
	}

	/**
	 * Order matters here. load rebuilds the time line and may dispatch to subclass overrides
	 * before a subclass constructor body runs. initLines must come before any value setter,
	 * because the setters write text into the line styles it creates. The shorter constructors
	 * pass -1 for decimalPlaces.
	 */
	public TimeLineChart(final Context context, StockChartInfo stockChartInfo, int decimalPlaces, boolean showPreclose) {
		super(context, stockChartInfo);
		timeLabels = new HashMap<Integer, String>();
		this.decimalPlaces = decimalPlaces;
		setSeriesVisible(true);
		load(context, stockChartInfo);
		initLines(context, showPreclose);
		if(!showPreclose) {
			setXLabelsVisible(false);
		}
	}

	/**
	 * Expects HHMM text, so "0930" gives "09:30". Empty text is returned as is, and any other text
	 * needs at least four characters.
	 */
	private String formatTime(String time) {
		if(time.equals("")) {
			return time;
		}
		String h = (String) time.subSequence(0, 2);
		String m = time.substring(2, 4);
		return h + ":" + m;
	}

	/**
	 * The index is ignored: any selection resets the stored values and selects series 0.
	 */
	@Override
	public void selectSeries(int index) {
		selectFirstSeries();
	}

	@Override
	protected DataSeries[] createSeriesData(DataSet<?> timeSeries, DataSet<?> priceSeries, StockChartInfo stockChartInfo, int size) {
		DataSeries[] seriesData = new DataSeries[] { new DataSeries("") };
		applySeriesData(seriesData, timeSeries, priceSeries, stockChartInfo);
		return seriesData;
	}

	@Override
	protected ChartRenderer createRenderer(final Context context) {
		ChartRenderer renderer = new ChartRenderer(context);
		renderer.setChartTitle("");
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setAxesColor(context.getResources().getColor(R.color.graph_axes));
		renderer.setXLabelsColor(context.getResources().getColor(R.color.graph_label_x));
		renderer.setYLabelsColor(0, context.getResources().getColor(R.color.graph_label_y));
		renderer.setGridColor(context.getResources().getColor(R.color.graph_grid));
		renderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);
		renderer.setAxisTitleTextSize(12.0F);
		renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.valletro_chart_label_x_text_size));
		renderer.setYLabels(5);
		renderer.setXLabels(3);
		renderer.setMarginsColor(Color.TRANSPARENT);
		renderer.setPointSize(8);
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowGridX(true);
		renderer.setShowGridY(true);
		renderer.setShowLabels(true);
		renderer.setShowLegend(false);
		renderer.setGridLineWidth(1.0F);
		renderer.setAxisLineWidth(2);
		renderer.setShowAxes(false);
		renderer.setAntialiasing(false);
		renderer.setClickEnabled(false);
		renderer.setMargins(new int[] { 5, 10, 5, 10 });
		// These are defaults. buildTimeLine clears the skipped ranges when a trading profile is
		// present and resets the x range from its sessions.
		renderer.setXAxisMin(-1);
		renderer.setXAxisMax(maxXDefault);
		renderer.addSkippedRange(721, 780);
		return renderer;
	}

	@Override
	protected org.achartengine.GraphicalView  createChart(Context context, SeriesConfig dataset, ChartRenderer renderer) {
		return org.achartengine.ChartFactory.getLineChartView(context, dataset, renderer);
	}

	@Override
	protected LineRenderer[] createSeriesRenderers(Context context, int size) {
		LineRenderer r = new LineRenderer();
		r.setPointStyle(MarkerShape.POINT);
		r.setFillPoints(true);
		r.setGradientEnabled(true);
		r.setColor(context.getResources().getColor(R.color.graph_line));
		r.setGradientStart(0.0D, context.getResources().getColor(R.color.graph_fill_start));
		r.setGradientStop(0.0D, context.getResources().getColor(R.color.graph_fill_end));
		r.setFillBelowLine(true);
		r.setStroke(RenderDefaults.LINE_STROKE);
		r.setLineWidth(1.0F);
		r.setPointStrokeWidth(2.5f);
		return new LineRenderer[] { r };
	}

	@Override
	protected synchronized void applySeriesData(DataSeries[] seriesData, DataSet<?> timeSeries, DataSet<?> priceSeries, StockChartInfo stockChartInfo) {
		seriesData[0].clear();
		seriesData[0].setXValues(timeSeries);
		seriesData[0].setYValues(priceSeries);
	}

	protected void addTimeLabels(final Context context, ChartRenderer renderer) {
		// Rebuilds every x label from timeLabels. A label sitting on the axis min is shifted 8 to
		// the left, and one on the axis max is shifted 8 to the right.
		renderer.clearXTextLabels();
		int color = context.getResources().getColor(R.color.graph_mid_day_line);
		for (Integer label : timeLabels.keySet()) {
			LabelStyle line = new LabelStyle(context).setText(formatTime(timeLabels.get(label))).setLineColor(color);
			if (label == (int) renderer.getXAxisMin()) {
				line.setXOffset(-8F);
			} else if (label == (int) renderer.getXAxisMax()) {
				line.setXOffset(8F);
			}
			renderer.addXTextLabel((double) label, line);
		}
	}

	protected void initLines(final Context context, final boolean showPreclose) {
		Resources res = context.getResources();
		int cPreClose = res.getColor(R.color.graph_pre_close_line);
		int cHighLow = res.getColor(R.color.graph_high_low_line);
		float lineWidth = context.getResources().getDimension(R.dimen.valletro_chart_label_line_width);

		// With preclose shown, all three lines draw on top, with icons or a text box. Otherwise
		// high and low get a plain line with x offset 500 and no icon.
		if (showPreclose) {
			preCloseLine = new LabelStyle(context).setXOffset(-38F).setYOffset(0.0F).setTextColor(cPreClose).setShowLine(true).setLineColor(cPreClose)
					.setLineStroke(RenderDefaults.REFERENCE_STROKE).setShowTextBox(true).setLineWidth(lineWidth).setDrawOnTop(true);
			lowLine = new LabelStyle(context).setXOffset(-38F).setYOffset(6.0F)
					.setIcon(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.low))).setIconXOffset(0.0F)
					.setIconYOffset(-48F).setShowLine(true).setLineColor(cHighLow).setLineWidth(lineWidth).setDrawOnTop(true);
			highLine = new LabelStyle(context).setXOffset(-38F).setYOffset(-6.0F)
					.setIcon(new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.high))).setIconXOffset(-13F)
					.setIconYOffset(-48F).setShowLine(true).setLineColor(cHighLow).setLineWidth(lineWidth).setDrawOnTop(true);
		} else {
			preCloseLine = new LabelStyle(context).setXOffset(-38F).setYOffset(2.0f).setTextColor(cPreClose).setAlignInside(true).setShowLine(true).setLineColor(cPreClose)
					.setLineStroke(RenderDefaults.REFERENCE_STROKE).setShowTextBox(true).setLineWidth(lineWidth).setDrawOnTop(true);
			lowLine = new LabelStyle(context).setShowLine(true).setLineColor(cHighLow).setXOffset(500F).setLineWidth(lineWidth);
			highLine = new LabelStyle(context).setShowLine(true).setLineColor(cHighLow).setXOffset(500F).setLineWidth(lineWidth);
		}
	}

	public void setHighValue(final double val) {
		setHighValueAt(val, 0);
	}

	/**
	 * The high value's text goes on lowLine, and updateAxes draws lowLine at highValue, so the
	 * pair stays consistent. setLowValueAt does the reverse with highLine.
	 */
	public void setHighValueAt(final double val, final int size) {
		highValue = val;
		lowLine.setText(ValueFormatter.formatNumber(val, decimalPlaces));
		maxValue = Math.max(val, maxValue);
		updateAxes(size);
	}

	public void setSpacingHint(final double hint) {

	}

	public void setLowValue(final double val) {
		setLowValueAt(val, 0);
	}

	public void setLowValueAt(final double val, final int size) {
		lowValue = val;
		highLine.setText(ValueFormatter.formatNumber(val, decimalPlaces));
		minValue = Math.min(minValue, val);
		updateAxes(size);
	}

	public void setPreCloseValue(final double val) {
		setPreCloseValueAt(val, 0);
	}

	/**
	 * Only a positive previous close widens the range; a value of zero or less still sets the text
	 * and the line.
	 */
	public void setPreCloseValueAt(final double val, final int size) {
		preCloseValue = val;
		preCloseLine.setText(ValueFormatter.formatNumber(val, decimalPlaces));
		if (val > 0) {
			minValue = Math.min(minValue, val);
			maxValue = Math.max(val, maxValue);
		}
		updateAxes(size);
	}

	public void load(Context context, StockChartInfo mStockData) {
		bindData(context, mStockData, true);
	}

	/**
	 * With showIntervalLabels false, buildTimeLine skips addTimeLabels, and refreshLabels then
	 * calls it once after the build.
	 */
	public void bindData(Context context, StockChartInfo stockChartInfo, boolean showIntervalLabels) {
		stockData = stockChartInfo;
		this.showIntervalLabels = showIntervalLabels;
		buildTimeLine(context, stockChartInfo, getRenderer());
		
		if(!showIntervalLabels) {
			refreshLabels(context, null);
		}
	}

	protected void buildTimeLine(Context context, StockChartInfo stockChartInfo, ChartRenderer renderer) {
		// Nothing changes without data, a renderer or a trading profile; the old labels and
		// skipped ranges stay as they were.
		if(stockChartInfo == null || renderer == null) {
			return;
		}
		TradingProfile tp = stockChartInfo.getDataSource();
		if(tp == null){
			return;
		}
		renderer.clearSkippedRanges();
		int[] firstStartTime = null;
		int[] skipStartTime;
		int[] skipEndTime;
		int x_index;
		int x_start = 0;
		int x_skipped_index = 0;
		int sessCount = tp.getSessionCount();
		boolean startTimeUnset = true; 
		String dataStartTime = "";
		try {
			// A 7-digit value is left-padded to 8. Other lengths are kept as they are. The
			// comparison below slices characters 4-6 and 6 onward, so it needs at least 6
			// characters: a chart with no records yet (its first value reads -1) starts at
			// "00000000" as one whose first value can't be read.
			dataStartTime = stockData.getRecordCount() == 0 ? "00000000" : "" + stockData.getFirstValue();
			if(dataStartTime.length() == 7) {
				dataStartTime = "0" + dataStartTime;
			}
		} catch (Exception e) {
			e.printStackTrace();
			dataStartTime = "00000000";
		}
		Util.logInfo(logTag, "[setTimeLine] dataStartTime=" + dataStartTime);
		timeLabels.clear();
		// Example with sessions 09:30-12:00 and 13:00-16:00. x_start is 570, and the first label
		// sits at 0. The gap gives a label at 720 - 570 - 0 = 150 and adds 60 to x_skipped_index.
		// The last session ends at 960 - 60 - 570 = 330, which becomes the x axis max. With a
		// single session, only the start label is added and the x max keeps its earlier value.
		for (int j = 0; j < sessCount; j++) {
			if (j == 0) {//first session
				firstStartTime = tp.getSessionStartHM(j);
				renderer.setXAxisMin(0);
				x_start = firstStartTime[0] * 60 + firstStartTime[1];
				timeLabels.put(x_index = 0, ValueFormatter.formatDecimal(firstStartTime[0], 2, true, 0) + ValueFormatter.formatDecimal(firstStartTime[1], 2, true, 0));
				Util.logMessage(logTag, "[setTimeLine] start=" + Arrays.toString(firstStartTime));
			} else if (j == (sessCount - 1)) {//last session
				skipEndTime = tp.getSessionEndHM(j);
				// Hours earlier than the first start hour belong to the next day, so 24 is added.
				// For example, with a 21:00 start an end at 02:00 counts as 26:00, and labels
				// print the hour modulo 24.
				if (skipEndTime[0] < firstStartTime[0]) {//base on the first session's start hour
					skipEndTime[0] += 24;
				}
				timeLabels.put(x_index = skipEndTime[0] * 60 + skipEndTime[1] - x_skipped_index - x_start, ValueFormatter.formatDecimal(skipEndTime[0] % 24, 2, true, 0) + ValueFormatter.formatDecimal(skipEndTime[1], 2, true, 0));
				renderer.setXAxisMax(x_index);
				Util.logTrace(logTag, "[setTimeLine] X max=" + x_index);
				Util.logMessage(logTag, "[setTimeLine] End=" + Arrays.toString(skipEndTime));
			}
			if (!(j == (sessCount - 1))) {//not the last session: gap up to the next session
				skipStartTime = tp.getSessionEndHM(j);
				skipEndTime = tp.getSessionStartHM(j + 1);
				if (skipEndTime[0] < firstStartTime[0]) {//base on the first session's start hour
					skipEndTime[0] += 24;
				}
				if (skipStartTime[0] < firstStartTime[0]) {//base on the first session's start hour
					skipStartTime[0] += 24;
				}
				Util.logMessage(logTag, "[setTimeLine] skipStartTime=" + Arrays.toString(skipStartTime));
				Util.logMessage(logTag, "[setTimeLine] skipEndTime=" + Arrays.toString(skipEndTime));
				int middle_label_index = skipStartTime[0] * 60 + skipStartTime[1] - x_start - x_skipped_index;
				timeLabels.put(middle_label_index, ValueFormatter.formatDecimal(skipStartTime[0]%24, 2, true,0) + ValueFormatter.formatDecimal(skipStartTime[1], 2, true, 0));
				// Only the first gap ending after hour 6 (modulo 24) sets the start time, at that
				// gap's label index.
				if(startTimeUnset && skipEndTime[0]%24 > 6){
					setStartTime(middle_label_index);
					startTimeUnset = false;
				}
				Util.logWarning(logTag, "[setTimeLine] middle_label_index=" + middle_label_index);
				
				// Marks the gap when the first record's characters 4-6 equal the gap's end hour
				// and its characters from 6 on equal the end minute or the minute after it. A
				// 13:00 session start therefore matches minutes 00 and 01.
				if(ValueFormatter.formatDecimal(skipEndTime[0]%24, 2, true,0).equals(dataStartTime.substring(4, 6))
						&& ( ValueFormatter.formatDecimal(skipEndTime[1], 2, true, 0).equals(dataStartTime.substring(6)) 
								|| ValueFormatter.formatDecimal(skipEndTime[1] + 1, 2, true, 0).equals(dataStartTime.substring(6)))){
					getSeriesData()[0].setGapIndex(middle_label_index);
				}
				
				// Gap length in minutes. It is subtracted from every later index, so trading
				// minutes sit next to each other on the axis.
				x_skipped_index += Math.abs(skipEndTime[0] * 60 + skipEndTime[1] - skipStartTime[0] * 60 - skipStartTime[1]);//skipped_index
			}
		}
		Util.logTrace(logTag, "[setTimeLine] X skipped Index=" + x_skipped_index + " ;X start=" + x_start);
		if(showIntervalLabels){
			addTimeLabels(context, renderer);
		}
	}
	
	/**
	 * labels is not read; the renderer's x labels are rebuilt from timeLabels.
	 */
	public void refreshLabels(Context context, String[] labels){
		addTimeLabels(context, getRenderer());
	}

	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	protected void updateAxes(final int size) {
		// addReferenceLine runs for all three lines on every call, even for values still at their
		// starting extremes.
		getRenderer().setDataSize(size);
		if ((minValue != Double.MAX_VALUE) && (maxValue != -Double.MAX_VALUE)) {
			//adjust scale & offset 
			double valueRange = maxValue - minValue;
			// Example: min 95 and max 105 give a range of 10, a scale of 105 plus a negligible top
			// margin, and an offset of 95 - 10 * 0.05 = 94.5. A zero range uses maxValue as the
			// range instead.
			valueRange = valueRange == 0 ? maxValue : valueRange;
			setScale(maxValue + valueRange * topPaddingRatio);
			setOffset(minValue - valueRange *bottomPaddingRatio);
		}
		addReferenceLine(lowValue, highLine, size);
		addReferenceLine(highValue, lowLine, size);
		addReferenceLine(preCloseValue, preCloseLine, size);
	}

	@Override
	public void selectFirstSeries() {
		maxValue = -Double.MAX_VALUE;
		minValue = Double.MAX_VALUE;
		highValue = -Double.MAX_VALUE;
		lowValue = Double.MAX_VALUE;
		preCloseValue = 0;
		extraValue = 0;
		// super is required here: this class's selectSeries calls back into this method, so
		// calling it would recurse. decimalPlaces is not reset.
		super.selectSeries(0);
	}
}
