/*
 * Shows a US dollar index quote with either a forex list or a chart and its range statistics, and
 * keeps these in step with server responses. After the listeners are bound, a request with high
 * part 204 loads the list, and its reply triggers the quote request (high part 192) that fills the
 * header plus the list or the statistics. The graphMode flag picks which half is shown; it changes
 * on a quote tap, the back key or event 23, and each change re-requests the quote with a matching
 * data type. The chart period is saved to the app settings, and the chart reloads once the chart
 * view reports its size.
 */
package app.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.ForexAdapter;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.QuoteBundle;
import app.model.Response;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.mwinner.view.ChartWebView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment that acts as its own click, refresh and chart-view listener, so every control handled
 * in onClick shares one dispatch on view id.
 */
public class UsDollarIndexFragment extends BaseFragment
        implements View.OnClickListener, ChartWebView.ChartWebViewListener {

    private ImageView quoteArrow;
    private TextView lastUpdateText;
    private TextView lastText;
    private LinearLayout changeLayout;
    private TextView changeText;
    private TextView pctChangeText;
    private TextView lowHighText;
    private TextView openText;
    private LinearLayout quoteLayout;
    private Button quoteButton;
    private RelativeLayout despLayout;
    private RelativeLayout graphLayout;
    private LinearLayout dataLayout;
    private Button button1d;
    private Button button5d;
    private Button button3m;
    private Button button6m;
    private Button button1y;
    private Button button3y;
    /**
     * Pull-to-refresh list; onResponse ends its refreshing state after every reply.
     */
    private BounceListView listView;

    private TextView text5d;
    private TextView text1m;
    private TextView text2m;
    private TextView text3m;
    private TextView text52w;
    private TextView text10dSma;
    private TextView text20dSma;
    private TextView text50dSma;
    private TextView text100dSma;
    private TextView text250dSma;
    private ChartWebView chartView;
    /**
     * Chart settings taken from the activity in onPreCreateView; the tech-chart click writes the
     * chosen stock id and origin page into it before saving.
     */
    private TeletextIntent techChartIntent;
    /**
     * App settings from the activity, read for the language and the saved chart period and written
     * back when the period changes; it must be set before initViews and bindListeners use it.
     */
    private SearchHistoryIntent intent;
    /**
     * Backs the adapter as built in initViews; the 192 reply refills it in list mode, then
     * notifies the adapter.
     */
    private ArrayList<ForexItem> forexList;
    /**
     * Filled by the 204 reply and handed to the adapter with setForexList.
     */
    private ArrayList<ForexItem> quoteList;
    private ForexAdapter adapter;
    /**
     * True while the chart and statistics are shown instead of the description and list.
     */
    private boolean graphMode = false;
    /**
     * Data type sent with the quote request: 2 in list mode, 3 in graph mode.
     */
    private int dataType = 2;

    /**
     * Chart size in pixels, zero until loadChart first runs; the 192 reply reloads the chart only
     * once both are positive.
     */
    private int chartWidth;
    private int chartHeight;
    /**
     * One of "1D", "5D", "3M", "6M", "1Y" or "3Y" when set by a button; first read from the saved
     * settings.
     */
    private String chartPeriod;

    /**
     * isStarted runs from initViews until onStop; isResumed runs from onResume until a pause while
     * started. initViews keeps graph mode only while isResumed is still true.
     */
    private boolean isStarted = false;
    private boolean isResumed = false;

    /**
     * Sends the first request from the base class with a data type that matches the current mode,
     * then passes it to onRequestPrepared so the page view is tracked.
     */
    private void requestQuote() {

        PairedFlagIntent request = getFirstRequest();
        // data type 3 for the graph view, 2 otherwise
        if (!graphMode) {
            dataType = 2;
        } else {
            dataType = 3;
        }
        request.putExtra("data_type", dataType);
        ((MainActivity) getActivity()).sendRequest(request, this);
        onRequestPrepared(request);
    }

    /**
     * Asks for the forex list (high part 204) in the saved language, falling back to 2, and shows
     * the loading dialog; the dialog is hidden when the 192 reply comes.
     */
    private void requestForexList() {

        PairedFlagIntent request = new PairedFlagIntent();
        request.setHighPart(204);

        request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));

        MainActivity activity = (MainActivity) getActivity();
        activity.sendRequest(request, this);
        activity.showLoadingDialogOnUiThread();
    }

    /**
     * Selects only the button that matches chartPeriod and saves the period. An unmatched value
     * leaves no button selected but is still saved.
     */
    private void updateChartPeriod() {

        // update display
        button1d.setSelected(false);
        button5d.setSelected(false);
        button3m.setSelected(false);
        button6m.setSelected(false);
        button1y.setSelected(false);
        button3y.setSelected(false);

        if (chartPeriod.equals("1D")) {
            button1d.setSelected(true);
        } else if (chartPeriod.equals("5D")) {
            button5d.setSelected(true);
        } else if (chartPeriod.equals("3M")) {
            button3m.setSelected(true);
        } else if (chartPeriod.equals("6M")) {
            button6m.setSelected(true);
        } else if (chartPeriod.equals("1Y")) {
            button1y.setSelected(true);
        } else if (chartPeriod.equals("3Y")) {
            button3y.setSelected(true);
        }

        // update intent
        intent.putExtra("usdi_chart", chartPeriod);
        AppSettingsStore.saveUsdiChart(getActivity(), intent);
    }

    /**
     * Toggles two groups: list mode shows the description, the list and the quote button; graph
     * mode shows the chart and the data panel. The button becomes INVISIBLE, not GONE, so it still
     * takes up layout space.
     */
    private void updateLayoutMode() {

        if (!graphMode) {

            despLayout.setVisibility(View.VISIBLE);

            listView.setVisibility(View.VISIBLE);

            graphLayout.setVisibility(View.GONE);

            dataLayout.setVisibility(View.GONE);

            quoteButton.setVisibility(View.VISIBLE);

        } else {

            despLayout.setVisibility(View.GONE);

            listView.setVisibility(View.GONE);

            graphLayout.setVisibility(View.VISIBLE);

            dataLayout.setVisibility(View.VISIBLE);

            quoteButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResponse(Response response) {

        int status = response.getIntExtra("status", 5);

        switch (status) {
            case 0:

                // The original request travels back in the reply; its high part tells which call
                // is being answered.
                PairedFlagIntent request = response.getParcelableExtra("request");

                int highFlag = request.getHighPart();
                switch (highFlag) {

                    case 204:

                        // Replacing the contents, not the list object, keeps the instance that the
                        // adapter holds.
                        quoteList.clear();

                        ArrayList<ForexItem> list =
                                response.getParcelableArrayListExtra("body");

                        quoteList.addAll(list);
                        adapter.setForexList(quoteList);

                        // The list reply chains into the quote request, so the quote always
                        // follows a fresh list load.
                        requestQuote();

                        break;

                    case 192:

                        ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

                        QuoteBundle bundle = response.getParcelableExtra("body");

                        // not graph mode
                        if (!graphMode) {

                            forexList.clear();

                            ArrayList<ForexItem> list1 =
                                    bundle.getParcelableArrayListExtra("forex");

                            forexList.addAll(list1);
                            adapter.notifyDataSetChanged();

                        } else { // graph mode

                            // Every range below is shown as high then low, for example
                            // 104.20-101.35, while today's range further down is low then high. A
                            // missing key reads as 0, not NaN, so "N/A" appears only when the
                            // value itself is NaN.
                            float d5High = bundle.getFloatExtra("5d_high", 0);
                            float d5Low = bundle.getFloatExtra("5d_low", 0);
                            if (!Float.isNaN(d5High) && !Float.isNaN(d5Low)) {
                                text5d.setText(Util.formatNumberFixed(d5High, 2)
                                        + "-" + Util.formatNumberFixed(d5Low, 2));
                            } else {
                                text5d.setText("N/A");
                            }

                            float m1High = bundle.getFloatExtra("1m_high", 0);
                            float m1Low = bundle.getFloatExtra("1m_low", 0);
                            if (!Float.isNaN(m1High) && !Float.isNaN(m1Low)) {
                                text1m.setText(Util.formatNumberFixed(m1High, 2)
                                        + "-" + Util.formatNumberFixed(m1Low, 2));
                            } else {
                                text1m.setText("N/A");
                            }

                            float m2High = bundle.getFloatExtra("2m_high", 0);
                            float m2Low = bundle.getFloatExtra("2m_low", 0);
                            if (!Float.isNaN(m2High) && !Float.isNaN(m2Low)) {
                                text2m.setText(Util.formatNumberFixed(m2High, 2)
                                        + "-" + Util.formatNumberFixed(m2Low, 2));
                            } else {
                                text2m.setText("N/A");
                            }

                            float m3High = bundle.getFloatExtra("3m_high", 0);
                            float m3Low = bundle.getFloatExtra("3m_low", 0);
                            if (!Float.isNaN(m3High) && !Float.isNaN(m3Low)) {
                                text3m.setText(Util.formatNumberFixed(m3High, 2)
                                        + "-" + Util.formatNumberFixed(m3Low, 2));
                            } else {
                                text3m.setText("N/A");
                            }

                            float d52wHigh = bundle.getFloatExtra("1y_high", 0);
                            float d52wLow = bundle.getFloatExtra("1y_low", 0);
                            if (!Float.isNaN(d52wHigh) && !Float.isNaN(d52wLow)) {
                                text52w.setText(Util.formatNumberFixed(d52wHigh, 2)
                                        + "-" + Util.formatNumberFixed(d52wLow, 2));
                            } else {
                                text52w.setText("N/A");
                            }

                            float sma10d = bundle.getFloatExtra("10d_sma", 0);
                            if (!Float.isNaN(sma10d)) {
                                text10dSma.setText(Util.formatNumberFixed(sma10d, 2));
                            } else {
                                text10dSma.setText("N/A");
                            }

                            float sma20d = bundle.getFloatExtra("20d_sma", 0);
                            if (!Float.isNaN(sma20d)) {
                                text20dSma.setText(Util.formatNumberFixed(sma20d, 2));
                            } else {
                                text20dSma.setText("N/A");
                            }

                            float sma50d = bundle.getFloatExtra("50d_sma", 0);
                            if (!Float.isNaN(sma50d)) {
                                text50dSma.setText(Util.formatNumberFixed(sma50d, 2));
                            } else {
                                text50dSma.setText("N/A");
                            }

                            float sma100d = bundle.getFloatExtra("100d_sma", 0);
                            if (!Float.isNaN(sma100d)) {
                                text100dSma.setText(Util.formatNumberFixed(sma100d, 2));
                            } else {
                                text100dSma.setText("N/A");
                            }

                            float sma250d = bundle.getFloatExtra("250d_sma", 0);
                            if (!Float.isNaN(sma250d)) {
                                text250dSma.setText(Util.formatNumberFixed(sma250d, 2));
                            } else {
                                text250dSma.setText("N/A");
                            }

                            // The chart's size is known only after loadChart has run once, so
                            // before that the statistics appear without a chart.
                            if (chartWidth > 0 && chartHeight > 0) {
                                loadChart(chartWidth, chartHeight);
                            }
                        }

                        // both mode
                        float change = bundle.getFloatExtra("change", 0);
                        // A positive change gets a "+" prefix on both values; a negative one has
                        // its sign from the formatted number. Util.signMultiplier == 1 selects the
                        // Alt arrow and background sets. A change of exactly 0 clears the arrow
                        // and shows fixed zero strings.
                        if (!Float.isNaN(change)) {

                            if (change > 0) {
                                if (Util.signMultiplier == 1) {
                                    quoteArrow.setImageResource(ResourceIdSets.upArrowIconsAlt[Util.themeIndex]);
                                    changeLayout.setBackgroundResource(ResourceIdSets.upChangeBackgroundsAlt[Util.themeIndex]);
                                } else {
                                    quoteArrow.setImageResource(ResourceIdSets.upArrowIcons[Util.themeIndex]);
                                    changeLayout.setBackgroundResource(ResourceIdSets.upChangeBackgrounds[Util.themeIndex]);
                                }

                                changeText.setText("+" + Util.formatNumberFixed(change, 2));

                                // The percentage is read only when the change is non-zero, and it
                                // is not checked for NaN.
                                float pctChange = bundle.getFloatExtra("pct_change", 0);
                                pctChangeText.setText("+" + Util.formatNumberFixed(pctChange, 2) + "%");

                            } else if (change < 0) {
                                if (Util.signMultiplier == 1) {
                                    quoteArrow.setImageResource(ResourceIdSets.downArrowIconsAlt[Util.themeIndex]);
                                    changeLayout.setBackgroundResource(ResourceIdSets.downChangeBackgroundsAlt[Util.themeIndex]);
                                } else {
                                    quoteArrow.setImageResource(ResourceIdSets.downArrowIcons[Util.themeIndex]);
                                    changeLayout.setBackgroundResource(ResourceIdSets.downChangeBackgrounds[Util.themeIndex]);
                                }

                                changeText.setText(Util.formatNumberFixed(change, 2));

                                float pctChange = bundle.getFloatExtra("pct_change", 0);
                                pctChangeText.setText(Util.formatNumberFixed(pctChange, 2) + "%");

                            } else {
                                quoteArrow.setImageDrawable(null);
                                changeLayout.setBackgroundResource(ResourceIdSets.flatChangeBackgrounds[Util.themeIndex]);

                                changeText.setText("0.00");
                                pctChangeText.setText("0.00%");
                            }
                        } else {
                            changeText.setText("N/A");
                            pctChangeText.setText("N/A");
                        }

                        // The value is formatted before the NaN check. A formatted length over
                        // five characters, such as "103.45" (six), sets the text to size 24, and
                        // nothing in this class sets it back.
                        float last = bundle.getFloatExtra("last", 0);
                        String lastStr = Util.formatNumberSigned(last, 2, false, 2);
                        if (lastStr.length() > 5) {
                            lastText.setTextSize(24);
                        }
                        if (!Float.isNaN(last)) {
                            lastText.setText(lastStr);
                        } else {
                            lastText.setText("N/A");
                        }

                        // Runs even when change is NaN, so the colour rule for NaN is left to
                        // Util.
                        Util.applyChangeColor(getResources(), lastText, change);

                        float open = bundle.getFloatExtra("open", 0);
                        if (!Float.isNaN(open)) {
                            openText.setText(Util.formatNumberFixed(open, 2));
                        } else {
                            openText.setText("N/A");
                        }

                        // The time is stored as a long in epoch milliseconds; 0 means it was not
                        // sent.
                        long date = bundle.getLongExtra("last_update", 0);
                        if (date != 0) {
                            lastUpdateText.setText(DateFormats.dateTimeFormat.format(new Date(date)));
                        } else {
                            lastUpdateText.setText("N/A");
                        }

                        float low = bundle.getFloatExtra("low", 0);
                        float high = bundle.getFloatExtra("high", 0);
                        if (!Float.isNaN(low) && !Float.isNaN(high)) {
                            lowHighText.setText(Util.formatNumberFixed(low, 2)
                                    + "-" + Util.formatNumberFixed(high, 2));
                        } else {
                            lowHighText.setText("N/A");
                        }

                        break;

                }

                break;

            default:
                break;
        }

        // A pull-to-refresh in progress ends whatever the status.
        if (listView.isRefreshing()) {
            listView.setRefreshing(false);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int pos) {

        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);

        switch (pos) {
            case 0:
                request.setHighPart(192);
                request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
                break;
        }

        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_us_dollar_index, container, false);

        listView = (BounceListView) v.findViewById(R.id.list_view_forex);

        quoteArrow = (ImageView) v.findViewById(R.id.image_view_quote_arrow);

        lastUpdateText = (TextView) v.findViewById(R.id.text_view_last_update);

        lastText = (TextView) v.findViewById(R.id.text_view_last);

        changeLayout = (LinearLayout) v.findViewById(R.id.linear_layout_change);

        changeText = (TextView) v.findViewById(R.id.text_view_change);

        pctChangeText = (TextView) v.findViewById(R.id.text_view_pct_change);

        lowHighText = (TextView) v.findViewById(R.id.text_view_low_high);

        openText = (TextView) v.findViewById(R.id.text_view_open);

        quoteLayout = (LinearLayout) v.findViewById(R.id.linear_layout_usdi_quote);

        quoteButton = (Button) v.findViewById(R.id.button_usdi_quote);

        despLayout = (RelativeLayout) v.findViewById(R.id.relative_layout_usdi_desp);

        graphLayout = (RelativeLayout) v.findViewById(R.id.relative_layout_usdi_graph);

        dataLayout = (LinearLayout) v.findViewById(R.id.linear_layout_usdi_data);

        button1d = (Button) v.findViewById(R.id.button_1d);

        button5d = (Button) v.findViewById(R.id.button_5d);

        button3m = (Button) v.findViewById(R.id.button_3m);

        button6m = (Button) v.findViewById(R.id.button_6m);

        button1y = (Button) v.findViewById(R.id.button_1y);

        button3y = (Button) v.findViewById(R.id.button_3y);

        text5d = (TextView) v.findViewById(R.id.text_view_5d);

        text1m = (TextView) v.findViewById(R.id.text_view_1m);

        text2m = (TextView) v.findViewById(R.id.text_view_2m);

        text3m = (TextView) v.findViewById(R.id.text_view_3m);

        text52w = (TextView) v.findViewById(R.id.text_view_52w);

        text10dSma = (TextView) v.findViewById(R.id.text_view_10d_sma);

        text20dSma = (TextView) v.findViewById(R.id.text_view_20d_sma);

        text50dSma = (TextView) v.findViewById(R.id.text_view_50d_sma);

        text100dSma = (TextView) v.findViewById(R.id.text_view_100d_sma);

        text250dSma = (TextView) v.findViewById(R.id.text_view_250d_sma);

        chartView = (ChartWebView) v.findViewById(R.id.web_view_usdi);

        return v;
    }

    @Override
    protected void initViews(View v) {

        // The lists and adapter survive view recreation because they are built only once, when
        // forexList is still null; a new view reattaches the same adapter.
        if (forexList == null) {
            forexList = new ArrayList<>();
            quoteList = new ArrayList<>();
            adapter = new ForexAdapter(getActivity(), forexList, this);
        }

        listView.setAdapter(adapter);

        chartPeriod = intent.getStringExtra("usdi_chart");

        // Outside a resume, the fragment always starts in list mode with data type 2.
        if (!isResumed) {
            graphMode = false;
            dataType = 2;
        }

        isStarted = true;
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && graphMode) {
            onReceiveEvent(23);
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {

        super.onPreCreateView(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        intent = activity.getAppSettings();
        techChartIntent = activity.getChartSettings();
    }

    @Override
    public void onReceiveEvent(int eventCode) {

        MainActivity activity = (MainActivity) getActivity();

        switch (eventCode) {

            // back event
            case 23:

                // Leaving graph mode re-requests the quote, which now uses data type 2 and refills
                // the list.
                if (graphMode) {
                    graphMode = false;
                    updateLayoutMode();
                    requestQuote();
                } else {
                    // In list mode, back is passed to the activity with a null event.
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                }

                break;

            default:
                super.onReceiveEvent(eventCode);
                break;
        }
    }

    @Override
    protected void bindListeners(View v) {

        listView.setOnRefreshListener(this);

        quoteLayout.setOnClickListener(this);
        button1d.setOnClickListener(this);
        button5d.setOnClickListener(this);
        button3m.setOnClickListener(this);
        button6m.setOnClickListener(this);
        button1y.setOnClickListener(this);
        button3y.setOnClickListener(this);

        updateChartPeriod();

        chartView.setBackgroundColor(getResources().getColor(ResourceIdSets.chartBackgroundColors[Util.themeIndex]));
        chartView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        chartView.setChartWebViewEventListener(this);

        updateLayoutMode();

        requestForexList();
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent request) {

        if (request.getHighPart() == 192) {

            MainActivity activity = (MainActivity) getActivity();

            int rand = activity.getAppSettings().getIntExtra("language", 0);

            String requestCode = activity.getTrackingPrefix(activity.hasFullAccess(), rand);

            if (!requestCode.endsWith("_")) {
                requestCode += "_";
            }

            requestCode += "usdi";

            if (graphMode) {
                requestCode += "_data";
            }

            activity.trackPage(requestCode);
        }
    }

    /**
     * Style is "1" for theme index 0 or 2 and "4" otherwise. With width 320, height 200 and period
     * "3M" on theme 0, the query is
     * ?symbol=UDI&interval=8&theme=1&width=320&height=200&period=3M&style=1; the theme parameter
     * is always 1.
     */
    protected String buildChartUrl() {

        String style;

        if (Util.themeIndex == 0 || Util.themeIndex == 2) {
            style = "1";
        } else {
            style = "4";
        }

        String url = AppUrls.forexChartUrl + "?symbol=UDI&interval=8&theme=" + 1
                + "&width=" + chartWidth + "&height=" + chartHeight
                + "&period=" + chartPeriod + "&style=" + style;

        return url;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Tapping the quote area enters graph mode only from list mode, and then requests the
            // data-type-3 quote.
            case R.id.linear_layout_usdi_quote: {
                if (!graphMode) {
                    graphMode = true;
                    updateLayoutMode();
                    requestQuote();
                }
                break;
            }

            case R.id.button_1d: {
                // Each period button saves the new period, then redraws with the stored size,
                // which is still 0 if the chart view has not reported one.
                chartPeriod = "1D";
                updateChartPeriod();
                loadChart(chartWidth, chartHeight);
                break;
            }

            case R.id.button_5d: {
                chartPeriod = "5D";
                updateChartPeriod();
                loadChart(chartWidth, chartHeight);
                break;
            }

            case R.id.button_3m: {
                chartPeriod = "3M";
                updateChartPeriod();
                loadChart(chartWidth, chartHeight);
                break;
            }

            case R.id.button_6m: {
                chartPeriod = "6M";
                updateChartPeriod();
                loadChart(chartWidth, chartHeight);
                break;
            }

            case R.id.button_1y: {
                chartPeriod = "1Y";
                updateChartPeriod();
                loadChart(chartWidth, chartHeight);
                break;
            }

            case R.id.button_3y: {
                chartPeriod = "3Y";
                updateChartPeriod();
                loadChart(chartWidth, chartHeight);
                break;
            }

            // This case is empty and falls through, so the tech-chart button and its cover share
            // one handler.
            case R.id.button_tech_chart: {
            }

            case R.id.view_tech_chart_cover: {

                // The stock id comes from the clicked view's tag, which the adapter is expected to
                // set; page 65 opens after the choice is saved.
                String stockId = (String) v.getTag();

                techChartIntent.putExtra("stock_id_forex", stockId);
                techChartIntent.putExtra("from_page", 3);
                AppSettingsStore.saveStockIds(getActivity(), techChartIntent);

                ((MainActivity) getActivity()).openPage(65);

                break;
            }
        }
    }

    @Override
    public void onPause() {

        // Clearing isResumed only while started means a pause after onStop leaves it unchanged.
        if (isStarted) {
            isResumed = false;
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        isResumed = true;

        super.onResume();
    }

    @Override
    public void onStop() {

        isStarted = false;

        super.onStop();
    }

    @Override
    public void loadChart(int width, int height) {

        chartHeight = height;
        chartWidth = width;

        String url = buildChartUrl();
        String html = "<html><body style=\"margin:0px 0px 0px 0px;\"><img src=\"" + url + "\"/></body></html>";

        chartView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
