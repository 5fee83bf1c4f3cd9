/*
 * Shows a USD/HKD quote header with last, change, percent change, high, low, an arrow and a
 * coloured background, above a chart image loaded into a web view from a URL built from the chosen
 * period and the chart size. The header is the only row of a refreshable list whose adapter is
 * empty. The period is read from settings (default "5D") and changed by six buttons. Every change
 * reselects the buttons, reloads the chart and persists the period. onResume and event 1 send the
 * quote request with "against" set to USDHKD, and onResponse fills the header for high part 12.
 * Touches on the chart and the button row are passed on to the list once a vertical drag starts.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.mwinner.view.ChartWebView;

import app.data.SearchHistoryIntent;
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HkdQuoteFragment extends BaseFragment implements View.OnClickListener, ChartWebView.ChartWebViewListener, View.OnTouchListener {

	/**
	 * Formats with thousands grouping and three or four decimals; for example, 1234.5 becomes
	 * "1,234.500".
	 */
	private final static DecimalFormat priceFormat = new DecimalFormat("###,##0.000#");

	private Button button1d;
	private Button button5d;
	private Button button1y;
	private Button button3y;
	private Button button3m;
	private Button button6m;
	private TextView lastText;
	private TextView changeText;
	private TextView pctChangeText;
	private TextView highText;
	private TextView lowText;
	private ImageView arrowImage;
	private BounceListView listView;
	private ChartWebView chartView;
	private View buttonRow;
	private View headerView;
	private View topContainer;
	/**
	 * -111 is a negative placeholder, so loadChart ignores the stored size until a real width and
	 * height arrive.
	 */
	private int chartHeight = -111;
	private int chartWidth = -111;
	private SearchHistoryIntent settings;
	/**
	 * Holds one of "1D", "5D", "3M", "6M", "1Y" or "3Y"; it selects a button and is sent as the
	 * chart URL's period.
	 */
	private String period;
	/**
	 * Becomes true once the current drag has been handed to the list; it is reset on every
	 * ACTION_DOWN.
	 */
	private boolean scrolling = false;
	/**
	 * A copy of the last ACTION_DOWN, replayed to the list when a drag starts.
	 */
	private MotionEvent lastTouch = null;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hkd_quote, container, false);

		listView = (BounceListView) view.findViewById(R.ViewIds.list_view);
		// The header is inflated with the list as parent but not attached, so it gets layout
		// params whose height loadChart later changes.
		headerView = inflater.inflate(R.layout.view_hkd_quote, listView, false);

		lastText = (TextView) headerView.findViewById(R.ViewIds.text_view_last);
		changeText = (TextView) headerView.findViewById(R.ViewIds.text_view_change);
		pctChangeText = (TextView) headerView.findViewById(R.ViewIds.text_view_pct_change);
		highText = (TextView) headerView.findViewById(R.ViewIds.text_view_high);
		lowText = (TextView) headerView.findViewById(R.ViewIds.text_view_low);

		arrowImage = (ImageView) headerView.findViewById(R.ViewIds.image_view_arrow);
		topContainer = headerView.findViewById(R.ViewIds.layout_top_container);
		buttonRow = headerView.findViewById(R.ViewIds.linear_layout_usdi_horizontal_button);
		chartView = (ChartWebView) headerView.findViewById(R.ViewIds.web_view_chart);

		button1d = (Button) headerView.findViewById(R.ViewIds.button_1d);
		button5d = (Button) headerView.findViewById(R.ViewIds.button_5d);
		button3m = (Button) headerView.findViewById(R.ViewIds.button_3m);
		button6m = (Button) headerView.findViewById(R.ViewIds.button_6m);
		button1y = (Button) headerView.findViewById(R.ViewIds.button_1y);
		button3y = (Button) headerView.findViewById(R.ViewIds.button_3y);
		return view;
	}

	@Override
	protected void initViews(View rootView) {
		// EMPTY
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = ((MainActivity) getActivity());
		settings = activity.getAppSettings();
		period = settings.getStringExtra("hkd_quote_period");

		// With no saved period, the chart starts at five days.
		if (period == null) {
			period = "5D";
		}
	}

	@Override
	protected void bindListeners(View rootView) {
		listView.addHeaderView(headerView);

		// The adapter is empty, so the header is the list's only content.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));

		listView.setOnRefreshListener(this);
		listView.requestDisallowInterceptTouchEvent(false);

		button1d.setOnClickListener(this);
		button5d.setOnClickListener(this);
		button3m.setOnClickListener(this);
		button6m.setOnClickListener(this);
		button1y.setOnClickListener(this);
		button3y.setOnClickListener(this);

		// This call's loadChart does nothing until a non-negative size has been supplied, because
		// the sizes start at -111.
		refreshPeriodButtons();

		chartView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		chartView.setChartWebViewEventListener(this);
		// The chart and the button row both send their touches to onTouch.
		chartView.setOnTouchListener(this);
		buttonRow.setOnTouchListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		reloadQuote();
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		// Only the quote request with high part 12 records a page view.
		switch (request.getHighPart()) {
		case 12:
			MainActivity activity = (MainActivity) getActivity();
			int lang = activity.getAppSettings().getIntExtra("language", 0);
			activity.trackPage(activity.getTrackingPrefix(activity.hasFullAccess(), lang) + "hkd");
			break;
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int requestCode) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);

		// Only request code 0 gets high part 12 and a language extra.
		if (requestCode == 0) {
			request.setHighPart(12);
			MainActivity activity = (MainActivity) getActivity();
			int currLang = activity.getAppSettings().getIntExtra("language", 2);
			request.putExtra("language", currLang);
		}

		return request;
	}

	@Override
	public void onResponse(Response response) {
		// The refresh indicator is cleared before the status check, so it stops even when the
		// response fails.
		if (listView.isRefreshing() == true) {
			listView.setRefreshing(false);
		}

		if (response.getIntExtra("status", 5) != 0) {
			return;
		}

		// The response carries the request that produced it, and its high part selects how the
		// body is handled.
		PairedFlagIntent request = response.getParcelableExtra("request");

		switch (request.getHighPart()) {
		case 12:
			((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
			ArrayList<ForexItem> body = response.getParcelableArrayListExtra("body");

			// Only the first ForexItem of the body is read.
			ForexItem item = body.get(0);
			float last = item.getFloatExtra("last", 0);
			float change = item.getFloatExtra("change", 0);
			float pct_change = item.getFloatExtra("pct_change", 0);
			float high = item.getFloatExtra("high", 0);
			float low = item.getFloatExtra("low", 0);
			lastText.setText(priceFormat.format(last));
			// A positive change gets an explicit "+", a negative one keeps the formatter's "-",
			// and zero has no sign. Percent change is shown without its sign; for example, -0.16
			// shows as "0.160%", and direction comes only from the arrow and the colour.
			changeText.setText(((change > 0) ? "+" : "") + priceFormat.format(change));
			pctChangeText.setText(priceFormat.format(Math.abs(pct_change)) + "%");
			highText.setText(priceFormat.format(high));
			lowText.setText(priceFormat.format(low));
			// When Util.signMultiplier is 1, a rise uses the up background and a fall uses the
			// down background; otherwise the two are swapped. Util.themeIndex picks the entry in
			// each array.
			if (change > 0) {
				arrowImage.setVisibility(View.VISIBLE);
				arrowImage.setImageResource(R.drawable.hkd_quote_arrow_up);
				if (Util.signMultiplier == 1) {
					topContainer.setBackgroundResource(ResourceIdSets.upColorBackgrounds[Util.themeIndex]);
				} else {
					topContainer.setBackgroundResource(ResourceIdSets.downColorBackgrounds[Util.themeIndex]);
				}
			} else if (change < 0) {
				arrowImage.setVisibility(View.VISIBLE);
				arrowImage.setImageResource(R.drawable.hkd_quote_arrow_down);
				if (Util.signMultiplier == 1) {
					topContainer.setBackgroundResource(ResourceIdSets.downColorBackgrounds[Util.themeIndex]);
				} else {
					topContainer.setBackgroundResource(ResourceIdSets.upColorBackgrounds[Util.themeIndex]);
				}
			} else {
				// An exactly zero change hides the arrow and uses the unchanged background.
				arrowImage.setVisibility(View.GONE);
				topContainer.setBackgroundResource(ResourceIdSets.unchangedBackgrounds[Util.themeIndex]);
			}

			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each period button sets the period and then refreshes the buttons, the chart and the
		// saved setting; other ids are ignored.
		switch (v.getId()) {
		case R.ViewIds.button_1d:
			period = "1D";
			refreshPeriodButtons();
			break;
		case R.ViewIds.button_5d:
			period = "5D";
			refreshPeriodButtons();
			break;
		case R.ViewIds.button_3m:
			period = "3M";
			refreshPeriodButtons();
			break;
		case R.ViewIds.button_6m:
			period = "6M";
			refreshPeriodButtons();
			break;
		case R.ViewIds.button_1y:
			period = "1Y";
			refreshPeriodButtons();
			break;
		case R.ViewIds.button_3y:
			period = "3Y";
			refreshPeriodButtons();
			break;
		}
	}

	/**
	 * Adds the USDHKD pair to the base request, sends it, shows the loading dialog and records the
	 * page view.
	 */
	private void reloadQuote() {
		PairedFlagIntent request = getFirstRequest();
		request.putExtra("against", "USDHKD");

		MainActivity activity = ((MainActivity) getActivity());
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}

	/**
	 * Clears all six buttons and selects the one that matches the period, so an unrecognised
	 * period leaves none selected. It then reloads the chart with the last size and persists the
	 * period.
	 */
	private void refreshPeriodButtons() {
		button1d.setSelected(false);
		button5d.setSelected(false);
		button3m.setSelected(false);
		button6m.setSelected(false);
		button1y.setSelected(false);
		button3y.setSelected(false);

		if (period.equals("1D")) {
			button1d.setSelected(true);
		} else if (period.equals("5D")) {
			button5d.setSelected(true);
		} else if (period.equals("3M")) {
			button3m.setSelected(true);
		} else if (period.equals("6M")) {
			button6m.setSelected(true);
		} else if (period.equals("1Y")) {
			button1y.setSelected(true);
		} else if (period.equals("3Y")) {
			button3y.setSelected(true);
		}

		loadChart(chartWidth, chartHeight);

		settings.putExtra("hkd_quote_period", period);
		AppSettingsStore.saveHkdQuotePeriod(getActivity(), settings);
	}

	@Override
	public void onReceiveEvent(int eventId) {
		switch (eventId) {
		case 1:
			reloadQuote();
			loadChart(chartWidth, chartHeight);
			break;
		default:
			super.onReceiveEvent(eventId);
			break;
		}
	}

	// Forwards vertical drags on the chart area to the list so that it can scroll
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.ViewIds.linear_layout_usdi_horizontal_button:
		case R.ViewIds.web_view_chart:
			switch (event.getAction()) {
			// MotionEvent.obtain makes an independent copy, so the stored down event outlives the
			// one the framework passes in.
			case MotionEvent.ACTION_DOWN:
				scrolling = false;
				lastTouch = MotionEvent.obtain(event);
				break;
			// ACTION_UP is always passed to the list so that it can finish any drag in progress.
			case MotionEvent.ACTION_UP:
				listView.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// The first move more than 5 px vertically from the down point starts a drag. The
				// stored down event is replayed to the list, offset by buttonRow's top; for
				// example, a down at y=40 with the row top at 300 reaches the list as y=340.
				if (!scrolling && Math.abs(event.getY() - lastTouch.getY()) > 5) {
					scrolling = true;
					lastTouch.setLocation(lastTouch.getX(), lastTouch.getY() + buttonRow.getTop());
					listView.onTouchEvent(lastTouch);
				}

				// Once dragging, every later move gets the same offset and goes to the list.
				if (scrolling) {
					event.setLocation(event.getX(), event.getY() + buttonRow.getTop());
					listView.onTouchEvent(event);
				}
				break;
			}

			// Returning true consumes the event, so the chart or button row does not also handle
			// it; touches on other views return false.
			return true;
		}
		return false;
	}

	@Override
	public void loadChart(int width, int height) {
		// A negative width or height, such as the initial -111, loads nothing.
		if (width >= 0 && height >= 0) {

			// Stretch the header to the list height first; the chart is loaded on the next call
			if (headerView.getMeasuredHeight() != listView.getMeasuredHeight()) {
				headerView.getLayoutParams().height = listView.getMeasuredHeight();
				headerView.requestLayout();
				return;
			}

			// The size is stored only once the header matches the list height, because
			// buildChartUrl reads these fields.
			chartHeight = height;
			chartWidth = width;

			String chartUrl = buildChartUrl();
			// The chart is a single zero-margin img tag, loaded with no base URL.
			String html = "<html><body style=\"margin:0px 0px 0px 0px;\"><img src=\"" + chartUrl + "\"/></body></html>";
			chartView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}

	protected String buildChartUrl() {
		// Themes 0 and 2 use style 1; every other theme uses style 4.
		String postfix = (Util.themeIndex != 0 && Util.themeIndex != 2) ? "4" : "1";

		// For example, width 320, height 200, period "3M" and theme 0 give
		// "...?symbol=USDHKD&interval=8&theme=1&width=320&height=200&period=3M&style=1".
		String url = AppUrls.forexChartUrl + "?symbol=USDHKD&interval=8&theme=1&width=" + chartWidth + "&height=" + chartHeight + "&period=" + period + "&style=" + postfix;
		return url;
	}

}
