/*
 * Binds stock list rows that can open an intraday session chart. On top of the base row binding,
 * getView sets the open and previous-close text and sizes the secondary labels. It then derives a
 * chart code for the item and either draws a cached SessionTimeLineChart or asks the
 * ChartController to load the data. The chart is only built when a controller is set and the
 * item's item_expand extra is true or the device is in landscape. bindDataFields relabels the two
 * data columns by list position and orientation, and toggleVisible governs the expand/collapse
 * control and both toggles.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.Util;
import app.chart.ChartController;
import app.chart2.SessionTimeLineChart;
import app.model.MarketStatusIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Attributes general to any stock list that has an expandable content
 * for a specific stock display
 * 
 *
 */
public class ExpandableStockAdapter extends StockListAdapter {

	/**
	 * Attached only to the chart container of freshly created rows, so a recycled row keeps the
	 * listener it was given once.
	 */
	private View.OnClickListener chartClickListener;
	/**
	 * Supplies cached chart data and loads missing codes; while null, getView neither draws a
	 * chart nor requests data.
	 */
	private ChartController chartCallback;
	/**
	 * When false, the expand/collapse control is disabled and both toggles are made INVISIBLE,
	 * which keeps their layout space.
	 */
	private boolean toggleVisible = true;
	
	/**
	 * Creates an ExpandableStockAdapter for a specified Context
	 * 
	 * @param context Context for this adapter
	 */
	public ExpandableStockAdapter(
			Context context, List<MarketStatusIntent> stockPriceList,
			ChartController chartCallback, View.OnClickListener onClickListener) {
		// Delegates with the latest-search expandable row layout; subclasses choose a different
		// row layout through the protected constructor.
		this(context, stockPriceList, chartCallback, R.layout.list_expandable_item_latest_search_stock, onClickListener);
	}

	protected ExpandableStockAdapter(
			Context context, List<MarketStatusIntent> stockPriceList,
			ChartController chartCallback, int stockDataRowLayoutId, View.OnClickListener onClickListener) {
		super(context, stockPriceList, stockDataRowLayoutId);
		this.chartCallback = chartCallback;
		this.chartClickListener = onClickListener;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Must be captured before super.getView replaces v, because afterwards v no longer tells
		// whether a recycled view was passed in.
		boolean reused = true;
		if (null == v) {
			reused = false;
		}

		v = super.getView(position, v, parent);

		if (!reused) {
			View chartParent = v.findViewById(ViewIds.layout_chart);
			if (chartParent != null) {
				chartParent.setOnClickListener(this.chartClickListener);
			}
		}

		MarketStatusIntent item = getItem(position);
		TextView textView = null;
		
		textView = (TextView) v.findViewById(ViewIds.text_view_open_desp);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize);

		textView = (TextView) v.findViewById(ViewIds.text_view_pre_cls_desp);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize);

		textView = (TextView) v.findViewById(ViewIds.text_view_open);
		textView.setText(Util.formatNumberWithDoubles(
				item.getFloatExtra("open", 0), 
				1, 
				true, 
				this.sortIndex >= 0 ? 2 : -1, 
				true, 
				0, 
				0, 
				""));
		// Value text uses secondaryTextSize plus textSizeOffset, while the description labels
		// above use secondaryTextSize alone.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize + this.textSizeOffset);

		textView = (TextView) v.findViewById(ViewIds.text_view_prev_close);
		textView.setText(Util.formatNumberSigned(
				item.getFloatExtra("prev_close", 0), 
				1, 
				true, 
				this.sortIndex >= 0 ? 2 : -1));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize + this.textSizeOffset);
		
		textView = (TextView) v.findViewById(ViewIds.text_view_label_volume);
		if (null != textView) {
			// INVISIBLE rather than GONE keeps the volume label's space, so the neighbouring
			// columns do not shift when sortIndex is non-negative.
			textView.setVisibility(this.sortIndex >= 0 ? View.INVISIBLE : View.VISIBLE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize);
		}
		
		View view = v.findViewById(ViewIds.text_view_label_turn);
		if (null != view) {
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize);
		}
		
		ViewGroup chartParent = (ViewGroup) v.findViewById(ViewIds.layout_chart);
		// The chart code is taken from the symbol extra if present, otherwise from the string code
		// when hasStockCode is true, otherwise built from the integer code.
		String chartCode = "";
		if (item.hasExtra("symbol")) {
			chartCode = item.getStringExtra("symbol");
		} else {
			if (item.hasStockCode()) {
				chartCode = item.getStringExtra("code");
			} else {
				int code = item.getIntExtra("code", 0);
				// The absolute code is formatted with 5 as the second argument and suffixed .SH or
				// .HK depending on Util.isInvalidIndex.
				chartCode = Util.formatNumberNoGrouping(Math.abs(code), 5, false) + (Util.isInvalidIndex(code) ? ".SH" : ".HK");
				// An exchange containing SZ or a negative code replaces the result: for code -1,
				// the formatter gets 1 and 6, and the suffix becomes .SZ whatever isInvalidIndex
				// returned.
				if ((null != item.getStringExtra("exchange") && item.getStringExtra("exchange").contains("SZ")) || code < 0) {
					chartCode = Util.formatNumberNoGrouping(Math.abs(code), 6, false) + ".SZ";
				}
			}
		}
		// Stores the code as a keyed tag, using the container's own id as the key, so the row's
		// container carries the code of the item currently bound.
		chartParent.setTag(chartParent.getId(), chartCode);
		// Clears the chart left from the item this recycled row showed before; otherwise a
		// collapsed row could keep another stock's chart.
		chartParent.removeAllViews();
		// Landscape forces the chart for every row, even when item_expand is false.
		if (this.chartCallback != null && (item.getBooleanExtra("item_expand", false)
				|| getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			if (item.hasExtra("symbol")) {
				String originalSymbol = item.getStringExtra("symbol");
				if (this.chartCallback.hasChartDataByCode(originalSymbol)) {
					SessionTimeLineChart sessionChart = new SessionTimeLineChart(
							getContext(), this.chartCallback.getChartInfoByCode(originalSymbol));
					// Only this symbol path gives the chart the item's prev_close; the code path
					// below builds it without one.
					sessionChart.setPreCloseValue(item.getFloatExtra("prev_close", 0));
					chartParent.addView(sessionChart.initChart(getContext()));
					
					view = v.findViewById(ViewIds.progress_bar_chart);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					// Load Chart
					view = v.findViewById(ViewIds.progress_bar_chart);
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					ArrayList<String> symbolList = new ArrayList<String>();
					symbolList.add(item.getStringExtra("symbol"));
					this.chartCallback.loadCodes(symbolList);
				}
			} else {
				if (this.chartCallback.hasChartDataByCode(chartCode)) {
					SessionTimeLineChart sessionChart = new SessionTimeLineChart(
							getContext(), this.chartCallback.getChartInfoByCode(chartCode));
					chartParent.addView(sessionChart.initChart(getContext()));
					
					view = v.findViewById(ViewIds.progress_bar_chart);
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				} else {
					// Load Chart
					view = v.findViewById(ViewIds.progress_bar_chart);
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					ArrayList<String> codeList = new ArrayList<String>(1);
					codeList.add(chartCode);
					this.chartCallback.loadCodes(codeList);
				}
			}
		}
		
		view = v.findViewById(ViewIds.layout_expand_collapse);
		if (view != null) {
			// Disabling rather than hiding leaves the control in place but makes it unresponsive.
			view.setEnabled(this.toggleVisible);
		}
		
		view = v.findViewById(ViewIds.layout_data_column_toggle);
		if (view != null) {
			if (this.toggleVisible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
		
		view = v.findViewById(ViewIds.layout_change_toggle);
		if (view != null) {
			if (this.toggleVisible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
		
		return v;
	}

	/**
	 * Assigns the controller that supplies and loads the chart data
	 * 
	 * @param chartCallback data callback to be assigned
	 */
	public void setChartCallback(ChartController chartCallback) {
		this.chartCallback = chartCallback;
	}
	
	/**
	 * Determines if the expand/collapse control is enabled and the toggle buttons are displayed
	 * 
	 * @param toggleVisible boolean value
	 */
	public void setToggleVisible(boolean toggleVisible) {
		this.toggleVisible = toggleVisible;
	}

	@Override
	protected View bindDataFields(int position, View view, MarketStatusIntent stockPrice) {
		// Runs the base binding first, so the labels and values set below overwrite whatever it
		// put in the data fields.
		super.bindDataFields(position, view, stockPrice);
		// Any orientation other than landscape counts as portrait here.
		boolean bPortorait =
				getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		switch (position) {
		// Row 0 keeps exactly what the base binding produced.
		case 0:
			break;
		case 1:
			// In portrait, row 1 shows volume in field 1 and turnover in field 2, both in the
			// plain text colour.
			if (bPortorait) {
				TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_1);
				textView.setText(Util.formatMoneyLocalized(
						stockPrice.getLongExtra("volume", 0), false, 2, getContext()));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize);
				textView.setTextColor(this.textColor);
				
				textView = (TextView) view.findViewById(ViewIds.text_view_data_field_2);
				String stringTurnover = stockPrice.getStringExtra("turnover_s");
				// A non-empty preformatted turnover_s string takes precedence over the numeric
				// turnover extra.
				if (stringTurnover != null && !stringTurnover.isEmpty()) {
					textView.setText(stringTurnover);
				} else {
					long lcl = stockPrice.getLongExtra("turnover", 0);
					// Long.MIN_VALUE is treated as no turnover and leaves the field blank instead
					// of formatting it.
					if (lcl == Long.MIN_VALUE) {
						textView.setText("");
					} else {
						textView.setText(Util.formatMoneyLocalized(lcl, false, 2, getContext()));
					}
				}
				
				textView.setTextColor(this.textColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize);
				break;
			} else {
				// In landscape, row 1 hides its data column and blanks both labels and values,
				// since a recycled view may still hold text from another position.
				view.findViewById(ViewIds.layout_data_column).setVisibility(View.GONE);
				TextView textView = null;
				textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
				if (null != textView) {
					textView.setText("");
				}
				
				textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
				if (null != textView) {
					textView.setText("");
				}
				
				textView = (TextView) view.findViewById(ViewIds.text_view_data_field_1);
				if (null != textView) {
					textView.setText("");
				}
				
				textView = (TextView) view.findViewById(ViewIds.text_view_data_field_2);
				if (null != textView) {
					textView.setText("");
				}
			}
			break;
		// Row 2 is relabelled P/E and yield in both orientations.
		case 2: {
				// P/E
				TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
				if (null != textView) {
					textView.setText(R.string.watchlist_pe);
				}
				
				// Yld
				textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
				if (null != textView) {
					textView.setText(R.string.watchlist_yield);
				}
			}
			break;
		case 3: {
				// Rows 3 to 9 are only relabelled in landscape; in portrait they keep the base
				// binding's labels.
				if (!bPortorait) {
					// NAV
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_nav_premium);
					// (empty)
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText("");
				}
			}
			break;
		case 4: {
				if (!bPortorait) {
					// Mkt Cap
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_mark_cap);
					// 10-Day Chg
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText(R.string.watchlist_10_day_chg);
				}
			}
			break;
		case 5: {
				if (!bPortorait) {
					// 1-Mon Chg
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_1_mon_chg);
					// 2-Mon Chg
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText(R.string.watchlist_2_mon_chg);
				}
			}
			break;
		case 6: {
				if (!bPortorait) {
					// Today Hi
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_today_hi);
					// 52W Hi
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText(R.string.watchlist_52w_hi);
				}
			}
			break;
		case 7: {
				if (!bPortorait) {
					// Today Hi
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_today_hi);
					// %
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText(R.string.watchlist_pct_52w_today_hi);
				}
			}
			break;
		case 8: {
				if (!bPortorait) {
					// Today Lo
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_today_lo);
					// 52W Lo
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText(R.string.watchlist_52w_lo);
				}
			}
			break;
		case 9: {
				if (!bPortorait) {
					// Today Lo
					TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_1);
					textView.setText(R.string.watchlist_today_lo);
					// %
					textView = (TextView) view.findViewById(ViewIds.text_view_data_field_label_2);
					textView.setText(R.string.watchlist_pct_52w_today_lo);
				}
			}
			break;
		// Positions outside 0 to 9 hide the data column entirely.
		default:
			view.findViewById(ViewIds.layout_data_column).setVisibility(View.GONE);
			break;
		}
		
		// Every position except 3 enlarges both value fields by textSizeOffset; row 3 keeps the
		// sizes the base binding set.
		switch (position) {
		default:
			TextView textView = (TextView) view.findViewById(ViewIds.text_view_data_field_1);
			if (null != textView) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize + this.textSizeOffset);
			}
			
			textView = (TextView) view.findViewById(ViewIds.text_view_data_field_2);
			if (null != textView) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.secondaryTextSize + this.textSizeOffset);
			}
			break;
		case 3:
			break;
		}
		
		return view;
	}
	
}
