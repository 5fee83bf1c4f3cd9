/*
 * Extends the chart info model for a stock chart so that it also listens to the data view of the
 * chart's indicator sub-chart and turns that view's changes into named property events. setInfo
 * must run before indicator events are forwarded, because it registers this object on both views
 * and records how many fields make one indicator record. Ask and bid prices go into the chart
 * info's max and min values and are pushed down to dependent observers, while captions are pushed
 * up to sources.
 */
package app.market;

import app.chart3.IndicatorChartInfo;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import com.valletro.struc.DataSet;

/**
 * Chart info model for a stock chart that also observes the data view of the
 * chart's indicator sub-chart and forwards its changes.
 */
public class ChartInfoObserver extends ChartInfoModel<StockChartInfo> {

	/**
	 * Field count of the indicator chart's field spec; a change covering exactly this many values
	 * counts as one record, any other size as several.
	 */
	private int indicatorSpan;	
	private IndicatorChartInfo indicatorChart;
	
	public ChartInfoObserver(StockChartInfo info) {
		super(info);
	}
	
	/**
	 * After the base model, and only for the indicator view, fires the single-record event when
	 * limit minus offset equals indicatorSpan (span 3, offset 6, limit 9) and the multi-record
	 * event otherwise.
	 */
	public void dataAdded(DataSet<?> dSet, int offset, int limit, int capacity) {
		super.dataAdded(dSet, offset, limit, capacity);
		if (indicatorChart != null && dSet == indicatorChart.getView()) {
			if (limit - offset == indicatorSpan) {
				super.setObject("_CI_AT", null, info);
			} else {
				super.setObject("_CI_ATS", null, info);
			}
		}
	}

	public void dataInserted(DataSet<?> dSet, int offset, int limit,
			int capacity) {
	    super.dataInserted(dSet, offset, limit, capacity);
		if (indicatorChart != null && dSet == indicatorChart.getView()) {
	    	super.setObject("_CI_ITS", null, indicatorChart);
	    }	
	}

	/**
	 * Same single-versus-multi split as dataAdded, but the single-record event carries the
	 * indicator chart and the multi-record one the stock chart info.
	 */
	public void dataUpdated(DataSet<?> dSet, int offset, int limit, int capacity) {
		super.dataUpdated(dSet, offset, limit, capacity);
		if (indicatorChart != null && dSet == indicatorChart.getView()) {
			if (limit - offset == indicatorSpan) {
				super.setObject("_CI_UT", null, indicatorChart);
			} else {
				super.setObject("_CI_UTS", null, info);				
			}
		}		
	}

	public void datumAdded(DataSet<?> dSet, int field, double value, int polarity) {
		super.datumAdded(dSet, field, value, polarity);
		if (indicatorChart != null && dSet == indicatorChart.getView()) {
			super.setObject("_CI_AT", null, info);
		}
	}

	public void datumUpdated(DataSet<?> dSet, int field, double value) {
		super.datumUpdated(dSet, field, value);
		if (indicatorChart != null && dSet == indicatorChart.getView()) {
			super.setObject("_CI_UT", null, info);
		}
	}

	public void limitChanged(DataSet<?> dSet, int limit) {
		super.limitChanged(dSet, limit);
	}

	public void offsetChanged(DataSet<?> dSet, int offset) {
		super.offsetChanged(dSet, offset);
	}

	/**
	 * Stores the ask as the chart info's max value, fires the change with the previous max, then
	 * repeats on each non-null dependent that is a ChartInfoObserver.
	 */
	public void setAskPrice(double askPrice) {
		double oldValue = info.getMaxValue();
		info.setMaxValue(askPrice);
		super.setDouble("_C_AP", oldValue, askPrice);
		if (dependents == null) {
			return;
		}
		int n = this.dependents.size();
		for (int i = 0; i < n; i++) {
			ChartInfoModel obv = this.dependents.get(i);
			if (obv == null) {
				continue;
			}
			if (obv instanceof ChartInfoObserver) {
				((ChartInfoObserver) obv).setAskPrice(askPrice);
			}
		}
	}

	public void setBidPrice(double bidPrice) {
		double oldValue = info.getMinValue();
		info.setMinValue(bidPrice);
		super.setDouble("_C_BP", oldValue, bidPrice);
		if (dependents == null) {
			return;
		}
		int n = this.dependents.size();
		for (int i = 0; i < n; i++) {
			ChartInfoModel obv = this.dependents.get(i);
			if (obv == null) {
				continue;
			}
			if (obv instanceof ChartInfoObserver) {
				((ChartInfoObserver) obv).setBidPrice(bidPrice);
			}
		}
	}	
	
	/**
	 * The old view is detached only when the info actually changes. A sub-chart replaces the
	 * previous indicator and resets indicatorSpan; with no sub-chart the previous indicator stays
	 * attached. The span is recomputed before the info event fires.
	 */
	public void setInfo (StockChartInfo chartInfo) {
		TimedChartInfo oldInfo = this.info;
		if (oldInfo != null && oldInfo != chartInfo) {
			((StockChartInfo)oldInfo).getView().deleteObserver(this);
		}
		this.info = chartInfo;
		this.info.getView().addFinalObserver(this);
		IndicatorChartInfo ici = this.info.getSubChart();
		if (ici != null) {
			if (indicatorChart != null && indicatorChart != ici) {
				System.out.println("Adding indicator chart info");
				indicatorChart.getView().deleteObserver(this);
			}
			indicatorChart = ici;
			indicatorChart.getView().addFinalObserver(this);
			indicatorSpan = indicatorChart.getFieldSpec().getFieldCount();
		}
		this.span = this.info.getFieldSpec().getFieldCount();
		super.setObject("_CI_IT", null, this.info);
	}
	
	/**
	 * Applies the captions to this chart info if present, then repeats on each non-null source
	 * that is a ChartInfoObserver.
	 */
	public void setCaption (String captionLine1, String captionLine2, String captionLine3) {
		if (info != null) {
			info.setChartIdentity(captionLine2, captionLine1, captionLine3);			
		}
		if (sources != null) {
			int n = sources.size();
			for (int i = 0; i < n; i++) {
				ChartInfoModel cim = sources.get(i);
				if (cim == null) {
					continue;
				}
				if (cim instanceof ChartInfoObserver) {
					((ChartInfoObserver)cim).setCaption(captionLine1,  captionLine2,  captionLine3);
				}
			}
		}		
	}
	
	
}
