/*
 * Session-level variant of TimeLineChart. It removes the value padding, picks the number of
 * decimal places from the high series maximum, and feeds the high, low and previous close into the
 * reference lines. It also uses three fixed time labels and plain reference line styles.
 */
package app.chart2;

import android.content.Context;
import android.content.res.Resources;

import com.valletro.cms.R;

import app.chart3.StockChartInfo;
import app.series.LabelStyle;
import app.render.ChartRenderer;
import app.render.RenderDefaults;

public class SessionTimeLineChart extends TimeLineChart{

	public SessionTimeLineChart(final Context context, StockChartInfo stockData) {
		super(context, stockData);
		// The zero padding takes effect for the value setters below, which run after the base
		// constructor has finished.
		topPaddingRatio = 0;
		bottomPaddingRatio = 0;
		// An AssertionError stops the value block below, and every value step after the failing
		// call is left undone; the layout setup after it still runs.
		try{
		stockData.getHighSeries().calculateMaxAndMin();
		stockData.getLowSeries().calculateMaxAndMin();
		double max = stockData.getHighSeries().getMax();
		// Decimal places must be set before the values, because each setter formats its label text
		// at that moment. For example, a maximum of 85 gives 3 places, 512 gives 2 and 1500 gives
		// 0.
		if(max < 100){
			setDecimalPlaces(3);
		}else if(max < 1000){
			setDecimalPlaces(2);
		}else{
			setDecimalPlaces(0);
		}
		setHighValue(max);
		setLowValue(stockData.getLowSeries().getMin());
		setPreCloseValue(stockData.getPrevClose());
		}catch(AssertionError e){
		}
		try{

		setMargins(new int[] {0, 8, 5, 8});
		setRowCount(0);
		setTextSize(12);
		setLabelCount(0);
		setBarWidth(0);
		setRange(context.getResources().getColor(R.color.graph_high_low_line));
		setYAxisVisible(false);
		setLineWidth(5);
		setXLabelsVisible(false);
		}catch(AssertionError e){
			
		}
	}
	
	/**
	 * Runs from the base constructor through buildTimeLine, before this constructor's body. Unlike
	 * the base version it does not clear earlier labels; it places three labels at minute-of-day
	 * positions such as 9 * 60 + 30 = 570.
	 */
	@Override
	protected void addTimeLabels(final Context context, ChartRenderer renderer) {
		LabelStyle line = new LabelStyle(context).setText("9:30");
		renderer.addXTextLabel((double) 570, line);
		line = new LabelStyle(context).setText("13:00");
		renderer.addXTextLabel((double) 780, line);
		line = new LabelStyle(context).setText("16:00");
		renderer.addXTextLabel((double) 960, line);
	}

	/**
	 * Also runs inside the base constructor. showPreclose is ignored, and no icons or text boxes
	 * are set.
	 */
	@Override
	protected void initLines(final Context context, final boolean showPreclose) {
		Resources res = context.getResources();
		preCloseLine = new LabelStyle(context).setXOffset(100F).setYOffset(0.0F).setShowLine(true).setLineColor(res.getColor(R.color.graph_pre_close_line)).setLineStroke(RenderDefaults.REFERENCE_STROKE);
		highLine = new LabelStyle(context).setXOffset(100F).setYOffset(0.0F).setShowLine(true).setLineColor(res.getColor(R.color.graph_high_low_line));
		lowLine = new LabelStyle(context).setXOffset(100F).setYOffset(0.0F).setShowLine(true).setLineColor(res.getColor(R.color.graph_high_low_line));
		extraLine = null;
	}
}
