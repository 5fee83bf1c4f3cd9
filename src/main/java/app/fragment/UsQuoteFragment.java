/*
 * Shows one US stock quote and lets the user search codes, add the code to a grouped portfolio,
 * start a buy or sell, and open a full chart. A search request (type 2) returns the code's
 * details. Its response commits the pending code and sends a quote request: type 0 for access
 * levels 0 and 3, type 1 for level 1. Quote responses fill the views through showQuote, which also
 * loads a chart image into a web view. At level 3 a handler task repeats the quote request every
 * 3000 ms until pause or the next search result. onPreCreateView must run before createView, and
 * initViews before bindListeners.
 */
package app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.DateFormats;
import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.order.BaseTradingFragment;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.ChartWebView;

import java.util.ArrayList;
import java.util.Date;

public class UsQuoteFragment extends BaseTradingFragment implements ChartWebView.ChartWebViewListener,
        View.OnTouchListener, View.OnClickListener, StockInputDialogFragment.SelectionListener {

    /**
     * Label views for the ten quote fields, paired by index with QUOTE_VALUE_IDS; bindListeners
     * fills their text from a string array.
     */
    private static final int[] QUOTE_FIELD_IDS = new int[] {
            R.id.text_view_quote_field_1,
            R.id.text_view_quote_field_2,
            R.id.text_view_quote_field_3,
            R.id.text_view_quote_field_4,
            R.id.text_view_quote_field_5,
            R.id.text_view_quote_field_6,
            R.id.text_view_quote_field_7,
            R.id.text_view_quote_field_8,
            R.id.text_view_quote_field_9,
            R.id.text_view_quote_field_10
    };

    /**
     * Value views in the same order as the labels: showQuote writes open (0), previous close (1),
     * volume (2), exchange (3), 52-week high and low (4, 5), 1-month high and low (6, 7) and
     * 3-month high and low (8, 9).
     */
    private static final int[] QUOTE_VALUE_IDS = new int[] {
            R.id.text_view_quote_value_1,
            R.id.text_view_quote_value_2,
            R.id.text_view_quote_value_3,
            R.id.text_view_quote_value_4,
            R.id.text_view_quote_value_5,
            R.id.text_view_quote_value_6,
            R.id.text_view_quote_value_7,
            R.id.text_view_quote_value_8,
            R.id.text_view_quote_value_9,
            R.id.text_view_quote_value_10,
    };

    /**
     * App settings taken from the activity: the source of language, theme, page stack and the last
     * US code, and updated with search history after each successful search.
     */
    private SearchHistoryIntent stateIntent;
    /**
     * Chart settings; onTouch writes the origin page and code here before it opens the chart page.
     */
    private TeletextIntent navIntent;
    /**
     * Last quote or search result received. onResume sets it to null, so the add, bid and ask
     * clicks do nothing until a response arrives.
     */
    private MarketStatusIntent quote;
    /**
     * Grouped US portfolio loaded in onPreCreateView; the add button inserts codes at its front
     * and saves it back.
     */
    private Portfolio portfolio;

    private View focusView;
    private TextView nameView;
    private TextView currencyView;
    private ImageView priceArrow;
    private TextView week52View;
    private TextView lastPriceView;
    private TextView changeView;
    private TextView pctChangeView;
    private RelativeLayout bidContainer;
    private RelativeLayout askContainer;
    private RelativeLayout snapshotRefresh;
    private LinearLayout snapshotRefreshContainer;
    private TextView snapshotRefreshTime;
    private TextView bid;
    private TextView ask;
    private TextView bidLabel;
    private TextView askLabel;
    private TextView input;
    private Button addPanelButton;

    private ChartWebView chartView;
    /**
     * Confirmed code used for quote requests, snapshots, the chart URL and chart taps. It is read
     * from settings in initViews, set to empty on resume at level 1, and replaced by pendingCode
     * when a search succeeds.
     */
    private String usQuote;
    private TextView quoteMethod;
    private TextView lastUpdate;
    private TextView high;
    private TextView low;
    private TextView[] fieldViews;
    private TextView[] valueViews;

    /**
     * Code sent in the latest search; it becomes usQuote only when that search's response arrives.
     */
    private String pendingCode;
    /**
     * Snapshot count from the previous type-1 response, kept so that onResponse can see it fall to
     * zero.
     */
    private int snapshotCount = 0;
    /**
     * True while refreshTask is posted. showQuote also checks it, so the repeating refreshes do
     * not reload the chart every 3 seconds.
     */
    private boolean snapshotScheduled = false;
    /**
     * Chart size stored by loadChart. It stays zero until the first loadChart call, and showQuote
     * skips loading the chart until then.
     */
    private int chartWidth;
    private int chartHeight;
    // US access level of the user: 1 uses snapshot refresh, 3 streams quotes
    private int accessLevel = 0;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler refreshHandler = new Handler();
    /**
     * Each run sends a snapshot and then posts itself again, so it repeats every 3000 ms until
     * removeCallbacks is called in onPause or after a search result.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            requestSnapshot();
            refreshHandler.postDelayed(refreshTask, 3000);
        }
    };

    /**
     * Caches the activity's settings intents, sizes the view arrays from the id tables and loads
     * the portfolio. createView fills those arrays, so this must run first.
     */
    @Override
    public void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        MainActivity main = (MainActivity) getActivity();
        stateIntent = main.getAppSettings();
        navIntent = main.getChartSettings();
        fieldViews = new TextView[QUOTE_FIELD_IDS.length];
        valueViews = new TextView[QUOTE_VALUE_IDS.length];
        portfolio = AppSettingsStore.loadGroupedMyPortfolioUs(getContext());
    }

    /**
     * Event 1 sends a fresh request for the current code. It is skipped when the last result
     * carries market_id -1, the same marker onResponse uses to blank the views. Other events go to
     * the base class.
     */
    @Override
    public void onReceiveEvent(int event) {
        switch (event) {
            case 1:
                if (quote.getIntExtra("market_id", 0) == -1) {
                    break;
                }
                requestQuote(usQuote);
                break;
            default:
                super.onReceiveEvent(event);
        }
    }

    /**
     * Inflates the quote layout and keeps references to every view the other methods update; the
     * two arrays are filled by index from the id tables.
     */
    @Override
    protected View createView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_us_quote_hd,
                container, false);

        focusView = root.findViewById(R.id.view_focus);
        nameView = (TextView) root.findViewById(R.id.text_view_name);
        currencyView = (TextView) root.findViewById(R.id.text_view_currency);
        priceArrow = (ImageView) root.findViewById(R.id.image_view_price_arrow);
        week52View = (TextView) root.findViewById(R.id.text_view_52_weeks);
        lastPriceView = (TextView) root.findViewById(R.id.text_view_current_price);
        changeView = (TextView) root.findViewById(R.id.text_view_change);
        pctChangeView = (TextView) root.findViewById(R.id.text_view_pct_change);
        high = (TextView) root.findViewById(R.id.text_view_high);
        low = (TextView) root.findViewById(R.id.text_view_low);

        quoteMethod = (TextView) root.findViewById(R.id.text_view_quote_method);
        lastUpdate = (TextView) root.findViewById(R.id.text_view_last_update);

        bidContainer = (RelativeLayout) root.findViewById(R.id.layout_bid_container);
        askContainer = (RelativeLayout) root.findViewById(R.id.layout_ask_container);
        bid = (TextView) root.findViewById(R.id.text_view_bid);
        ask = (TextView) root.findViewById(R.id.text_view_ask);
        bidLabel = (TextView) root.findViewById(R.id.text_view_bid_label);
        askLabel = (TextView) root.findViewById(R.id.text_view_ask_label);

        input = (TextView) root.findViewById(R.id.text_view_input);

        snapshotRefreshTime = (TextView) root.findViewById(R.id.text_view_snapshot_refresh_time);
        snapshotRefresh = (RelativeLayout) root.findViewById(R.id.layout_snapshot_refresh);
        snapshotRefreshContainer = (LinearLayout) root.findViewById(R.id.layout_snapshot_refresh_container);

        addPanelButton = (Button) root.findViewById(R.id.button_add_panel);

        chartView = (ChartWebView) root.findViewById(R.id.web_view_chart);

        for (int i = 0; i < QUOTE_FIELD_IDS.length; i++) {
            fieldViews[i] = (TextView) root.findViewById(QUOTE_FIELD_IDS[i]);
        }

        for (int i = 0; i < QUOTE_VALUE_IDS.length; i++) {
            valueViews[i] = (TextView) root.findViewById(QUOTE_VALUE_IDS[i]);
        }

        return root;
    }

    /**
     * Reads the US access level from the session only when there is a launch intent and the user
     * is logged in; otherwise level 0 applies. Also reads the saved code into usQuote.
     */
    @Override
    protected void initViews(View root) {
        MainActivity main = (MainActivity) getActivity();
        if (main.hasLaunchIntent() && main.isLoggedIn()) {
            accessLevel = main.getUserSession().getIntExtra("access_level_us", 0);
        } else {
            accessLevel = 0;
        }
        usQuote = stateIntent.getStringExtra("us_quote");
    }

    /**
     * The manual refresh layout is shown only at access level 1. Levels 0 and 3 never show it.
     */
    @Override
    protected void bindListeners(View root) {
        snapshotRefresh.setOnClickListener(this);
        snapshotRefresh.setVisibility((accessLevel == 1) ? View.VISIBLE : View.GONE);
        bidContainer.setOnClickListener(this);
        askContainer.setOnClickListener(this);
        input.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);

        // Sets the themed default colour; showQuote later recolours this view by the sign of the
        // change.
        TextView lastPriceView = (TextView) root.findViewById(R.id.text_view_current_price);
        lastPriceView.setTextColor(getResources().getColor(ResourceIdSets.idSet295[Util.themeIndex]));

        // Hidden until showQuote has a quote to show.
        chartView.setVisibility(View.GONE);
        chartView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        chartView.setChartWebViewEventListener(this);
        chartView.setOnTouchListener(this);
        chartView.setBackgroundColor(getResources().getColor(ResourceIdSets.idSet1[Util.themeIndex]));

        // The array is read by the same index as the id table, so it needs at least ten entries.
        String[] fieldNames = getResources().getStringArray(R.array.quote_field_name_us_quote_hd);

        for (int i = 0; i < QUOTE_FIELD_IDS.length; i++) {
            fieldViews[i].setText(fieldNames[i]);
        }

        refreshPortfolioState();
    }

    /**
     * Clears quote so that stale data cannot drive clicks. At levels 0 and 3 the code comes from
     * the "code" argument, or from the saved code when there are no arguments, and is always
     * searched. At level 1 a "code" argument is searched. With no arguments, level 1 sends a
     * type-1 request with an empty code and no search.
     */
    @Override
    public void onResume() {
        super.onResume();
        quote = null;

        switch (accessLevel) {
            case 0:
            case 3:
                if (getArguments() != null) {
                    pendingCode = getArguments().getString("code");
                } else {
                    pendingCode = stateIntent.getStringExtra("us_quote");
                }
                requestSearch(pendingCode);
                break;
            case 1:
                usQuote = "";
                if (getArguments() != null) {
                    pendingCode = getArguments().getString("code");
                    requestSearch(pendingCode);
                } else {
                    pendingCode = "";
                    requestQuote("");
                }
                break;
        }
    }

    /**
     * Only level 3 starts the repeating task, so only level 3 stops it. Resetting the flag lets
     * the next quote response after resume schedule it again.
     */
    @Override
    public void onPause() {
        if (accessLevel == 3) {
            snapshotScheduled = false;
            refreshHandler.removeCallbacks(refreshTask);
        }
        super.onPause();
    }

    /**
     * For type-0 requests (high part 52), passes the activity a placeholder text chosen by
     * streaming access and language, followed by "usquote".
     */
    @Override
    public void onRequestPrepared(PairedFlagIntent request) {
        switch (request.getHighPart()) {
            case 52:
                MainActivity main = (MainActivity) getActivity();
                int languageCode = main.getAppSettings().getIntExtra("language", 0);
                main.onPopupDismissed(main.getPlaceholderText(accessLevel == 3, languageCode) + "usquote");
                break;
        }
    }

    /**
     * Handles the add button, the bid and ask boxes, and the code input box.
     */
    @Override
    public void onClick(View v) {
        // This local shadows the field; the bid and ask branch uses this.usQuote on purpose.
        String usQuote;
        Bundle args;
        MainActivity main = (MainActivity) getActivity();

        switch (v.getId()) {
            case R.id.button_add_panel:
                // The limit of 200 counts every symbol the activity reports across the portfolio,
                // not only this group.
                if (main.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(getContext(),
                            getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (quote != null) {
                    // Reads the code saved in settings, which onResponse sets to usQuote when a
                    // search succeeds. A code already in the list only gets the "already added"
                    // toast. A new code is inserted at index 0, is_temp is cleared, the portfolio
                    // is saved and the server is told.
                    usQuote = stateIntent.getStringExtra("us_quote");
                    ArrayList<String> list = portfolio.getStringArrayListExtra("my_portfolio_list");
                    if (!list.contains(usQuote)) {
                        portfolio.getStringArrayListExtra("my_portfolio_list").add(0, usQuote);
                        portfolio.putExtra("is_temp", false);
                        AppSettingsStore.saveGroupedMyPortfolioUs(getContext(), portfolio);
                        reportPortfolioAdd();
                        Toast.makeText(getContext(),
                                getString(R.string.cms_watchlist_portfolio_my_portfolio_add),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.cms_watchlist_portfolio_my_portfolio_added),
                                Toast.LENGTH_SHORT).show();
                    }
                    refreshPortfolioState();
                }
                break;
            // Opens trading page 503 for the current code. Tapping the ask box sets is_buy to
            // true, and tapping the bid box sets it to false.
            case R.id.layout_bid_container:
            case R.id.layout_ask_container:
                if (quote != null) {
                    args = new Bundle();
                    args.putInt("market_position", 5);
                    args.putString("code", this.usQuote);
                    args.putBoolean("is_buy", v.getId() == R.id.layout_ask_container);
                    main = (MainActivity) getActivity();
                    main.openPageWithBundle(503, args);
                }
                break;
            // Opens the picker with this fragment as the listener; its results come back through
            // onCodeSelected or onKeywordSelected.
            case R.id.text_view_input:
                main.showPickerDialog((TextView) v, this,
                        6, false, StockInputDialogFragment.InputMode.DEFAULT);
                break;
        }
    }

    /**
     * Sends a type-2 request (high part 108) for the keyword in market 7 and shows the loading
     * dialog, which onResponse hides.
     */
    private void requestSearch(String keyword) {
        PairedFlagIntent request = createRequest(2);
        request.putExtra("keyword", keyword);
        request.putExtra("market_id", 7);
        MainActivity main = (MainActivity) getActivity();
        main.sendRequest(request, this);
        main.showLoadingDialogOnUiThread();
    }

    private void refreshPortfolioState() {
    }

    /**
     * Fills every quote view from the response. A null quote is ignored and leaves the views
     * unchanged.
     */
    private void showQuote(MarketStatusIntent quote) {
        if (quote == null) {
            return;
        }

        this.quote = quote;

        MainActivity main = (MainActivity) getActivity();

        chartView.setVisibility(View.VISIBLE);


        String currency = quote.getStringExtra("currency");
        currencyView.setText("(" + Util.getCurrencyName(main, currency) + ")");

        input.setText(usQuote.toUpperCase());

        float last = quote.getFloatExtra("last", 0f);
        String shownPrice = Util.formatDefault(last);

        // The check is on the length of the formatted string: for example "123.45" has 6
        // characters and keeps the normal size, while "1234.567" has 8 and gets the small size.
        if (shownPrice.length() >= 7) {
            lastPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_last_text_size_small));
        } else {
            lastPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.quote_last_text_size));
        }

        lastPriceView.setText(shownPrice);

        // The percentage is shown as an absolute value, so a change of -1.5 shows no minus sign;
        // the sign appears only through colour and the arrow.
        pctChangeView.setText("(" + Util.formatNumberPlain(Math.abs(quote.getFloatExtra("pct_change", 0f)), false, 3) + "%)");


        float change = quote.getFloatExtra("change", 0f);
        // A NaN change turns the price, change and percentage gray and shows the NaN text instead
        // of a number.
        if (Float.isNaN(change)) {
            changeView.setText(R.string.nan);
            lastPriceView.setTextColor(getResources().getColor(R.color.gray));
            changeView.setTextColor(getResources().getColor(R.color.gray));
            pctChangeView.setTextColor(getResources().getColor(R.color.gray));
        } else {
            if (change < 0) {
                changeView.setText(Util.formatDefault(change));
                // Util.signMultiplier chooses between two drawable sets for rises and falls; when
                // it is not 1, falls use the green down arrow.
                if (Util.signMultiplier == 1) {
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet261[Util.themeIndex]));
                } else {
                    priceArrow.setImageDrawable(getResources().getDrawable(R.drawable.quote_arrow_green_down));
                }
            } else if (change > 0) {
                changeView.setText("+" + Util.formatDefault(change));
                if (Util.signMultiplier == 1) {
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet263[Util.themeIndex]));
                } else {
                    priceArrow.setImageDrawable(getResources().getDrawable(ResourceIdSets.idSet262[Util.themeIndex]));
                }
            } else {
                // A change of exactly zero shows "0.000" and removes the arrow.
                changeView.setText("0.000");
                priceArrow.setImageDrawable(null);
            }

            Util.applyChangeColor(getResources(), lastPriceView, change);
            Util.applyChangeColor(getResources(), changeView, change);
            Util.applyChangeColor(getResources(), pctChangeView, change);
        }

        float lastPrice = quote.getFloatExtra("last", 0);
        int breakIndicator = quote.getIntExtra("high_low_indicator", 0);

        int labelId = 0;
        int drawable = 0;
        int drawableIndicator = 0;

        // The break badge is updated only for a positive last price; otherwise week52View keeps
        // its previous text and background. Negative indicators are lows and positive ones are
        // highs: 7, 14, 30, 90 and 365 map to the 5-day, 10-day, 1-month, 3-month and 52-week
        // labels. For example -90 gives the 3-month low label with drawableIndicator -1.
        if (lastPrice > 0) {
            switch (breakIndicator) {
                case -365:
                    labelId = R.string.watchlist_break_52w_lo;
                    drawableIndicator = -1;
                    break;
                case -90:
                    labelId = R.string.watchlist_break_3m_lo;
                    drawableIndicator = -1;
                    break;
                case -30:
                    labelId = R.string.watchlist_break_1m_lo;
                    drawableIndicator = -1;
                    break;
                case -14:
                    labelId = R.string.watchlist_break_10d_lo;
                    drawableIndicator = -1;
                    break;
                case -7:
                    labelId = R.string.watchlist_break_5d_lo;
                    drawableIndicator = -1;
                    break;
                case 7:
                    labelId = R.string.watchlist_break_5d_hi;
                    drawableIndicator = 1;
                    break;
                case 14:
                    labelId = R.string.watchlist_break_10d_hi;
                    drawableIndicator = 1;
                    break;
                case 30:
                    labelId = R.string.watchlist_break_1m_hi;
                    drawableIndicator = 1;
                    break;
                case 90:
                    labelId = R.string.watchlist_break_3m_hi;
                    drawableIndicator = 1;
                    break;
                case 365:
                    labelId = R.string.watchlist_break_52w_hi;
                    drawableIndicator = 1;
                    break;
            }

            // As with the arrows, signMultiplier swaps which background goes with highs and which
            // with lows.
            if (Util.signMultiplier == 1) {
                drawable = (drawableIndicator > 0) ? ResourceIdSets.idSet56[Util.themeIndex] :
                        ((drawableIndicator < 0) ? ResourceIdSets.idSet57[Util.themeIndex] : 0);
            } else {
                drawable = (drawableIndicator > 0) ? ResourceIdSets.idSet57[Util.themeIndex] :
                        ((drawableIndicator < 0) ? ResourceIdSets.idSet56[Util.themeIndex] : 0);
            }
            week52View.setBackgroundResource(drawable);

            if (labelId != 0) {
                week52View.setText(labelId);
            } else {
                week52View.setText("");
            }
        }

        float highValue = quote.getFloatExtra("high", 0f);
        if (Float.isNaN(highValue)) {
            high.setText(R.string.nan);
        } else {
            high.setText(Util.formatDefault(highValue));
        }

        float lowValue = quote.getFloatExtra("low", 0f);
        if (Float.isNaN(lowValue)) {
            low.setText(R.string.nan);
        } else {
            low.setText(Util.formatDefault(lowValue));
        }

        // Streaming users see no update time. Other levels see last_update formatted as a date and
        // time with " EST" appended; a missing value gives 0, which is the epoch.
        if (accessLevel == 3) {
            lastUpdate.setVisibility(View.GONE);
        } else {
            lastUpdate.setVisibility(View.VISIBLE);
            lastUpdate.setText(DateFormats.dateTime.format(new Date(quote.getLongExtra("last_update", 0))) + " EST");
        }

        bid.setText(Util.formatDefault(quote.getFloatExtra("bid", 0f)));
        ask.setText(Util.formatDefault(quote.getFloatExtra("ask", 0f)));

        valueViews[0].setText(Util.formatDefault(quote.getFloatExtra("open", 0f)));

        float previousClose = quote.getFloatExtra("prev_close", 0f);
        if (Float.isNaN(previousClose)) {
            valueViews[1].setText(R.string.nan);
        } else {
            valueViews[1].setText(Util.formatDefault(previousClose));
        }
        // Volume uses the localized money formatter instead of formatDefault.
        valueViews[2].setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0f),
                true, 2, main));

        valueViews[3].setText(quote.getStringExtra("exchange"));

        float _52wh = quote.getFloatExtra("52_week_high", 0f);

        if (Float.isNaN(_52wh)) {
            valueViews[4].setText(R.string.nan);
        } else {
            valueViews[4].setText(Util.formatDefault(_52wh));
        }
        float _52wl = quote.getFloatExtra("52_week_low", 0f);

        if (Float.isNaN(_52wl)) {
            valueViews[5].setText(R.string.nan);
        } else {
            valueViews[5].setText(Util.formatDefault(_52wl));
        }

        float _1mh = quote.getFloatExtra("_1_month_high", 0f);

        if (Float.isNaN(_1mh)) {
            valueViews[6].setText(R.string.nan);
        } else {
            valueViews[6].setText(Util.formatDefault(_1mh));
        }

        float _1ml = quote.getFloatExtra("_1_month_low", 0f);

        if (Float.isNaN(_1ml)) {
            valueViews[7].setText(R.string.nan);
        } else {
            valueViews[7].setText(Util.formatDefault(_1ml));
        }

        float _3mh = quote.getFloatExtra("_3_month_high", 0f);

        if (Float.isNaN(_3mh)) {
            valueViews[8].setText(R.string.nan);
        } else {
            valueViews[8].setText(Util.formatDefault(_3mh));
        }

        float _3ml = quote.getFloatExtra("_3_month_low", 0f);

        if (Float.isNaN(_3ml)) {
            valueViews[9].setText(R.string.nan);
        } else {
            valueViews[9].setText(Util.formatDefault(_3ml));
        }

        // The chart is reloaded only when no refresh is scheduled and loadChart has already stored
        // a positive size. At level 3 this means only the first quote after a search or resume
        // reloads it.
        if (!snapshotScheduled) {
            int chartWidth = this.chartWidth;
            if (chartWidth > 0) {
                int chartHeight = this.chartHeight;
                if (chartHeight > 0) {
                    loadChart(chartWidth, chartHeight);
                }
            }
        }

        refreshPortfolioState();
    }

    /**
     * Blanks every quote field and hides the chart. The input box still shows the current code in
     * upper case.
     */
    private void clearQuote() {
        input.setText(this.usQuote.toUpperCase());
        chartView.setVisibility(View.GONE);
        currencyView.setText("");
        lastPriceView.setText("");
        currencyView.setText("");
        week52View.setText("");
        lastPriceView.setText("");
        changeView.setText("");
        pctChangeView.setText("");
        high.setText("");
        low.setText("");
        quoteMethod.setText("");
        lastUpdate.setText("");
        bid.setText("");
        ask.setText("");
        bidLabel.setText("");
        askLabel.setText("");

        valueViews[0].setText("");
        valueViews[1].setText("");
        valueViews[2].setText("");
        valueViews[3].setText("");
        valueViews[4].setText("");
        valueViews[5].setText("");
        valueViews[6].setText("");
        valueViews[7].setText("");
        valueViews[8].setText("");
        valueViews[9].setText("");
    }

    /**
     * Handles every request this fragment sends: status checks first, then per-type labels, then
     * the shared showQuote step.
     */
    @Override
    public void onResponse(Response response) {
        MainActivity main = (MainActivity) getActivity();
        if (main.isDialogShowing()) {
            main.hideLoadingDialogOnUiThread();
        }

        // A missing status reads as 5. Statuses 4 and 2 show the network error, and any other
        // non-zero status is handled by request type below.
        if (response.getIntExtra("status", 5) == 4 ||
                response.getIntExtra("status", 5) == 2) {
            Util.showSuccessFailSimple(
                    getChildFragmentManager(),
                    getString(R.string.network_error), false, null);
            return;
        }

        if (response.getIntExtra("status", 5) != 0) {
            // Failed quote requests (52 or 800) blank the views. A failed search (108) tells the
            // user the code is wrong.
            int code = ((PairedFlagIntent) response.getParcelableExtra("request")).getHighPart();
            switch (code) {
                case 52:
                case 800:
                    clearQuote();
                    break;
                case 108:
                    Util.showSuccessFailSimple(
                            getChildFragmentManager(),
                            getString(R.string.incorrect_code), false, null);
                    break;
            }
            return;
        }

        PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
        switch (request.getHighPart()) {
            // The type-0 response sets the source label: streaming bid and ask labels at level 3,
            // and delayed labels at other levels.
            case 52:
                if (accessLevel == 3) {
                    quoteMethod.setText(getString(R.string.cms_quote_streaming_us));
                    bidLabel.setText(R.string.bid);
                    askLabel.setText(R.string.ask);
                } else {
                    quoteMethod.setText(getString(R.string.delay_quote) + " "
                            + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
                    bidLabel.setText(R.string.delay);
                    askLabel.setText(R.string.delay);
                }
                break;
            case 800:
                String quoteType = response.getStringExtra("quote_type");
                // A quote_type of "R", in any case, marks real-time data. Anything else, including
                // null, gets the delayed labels.
                if (quoteType != null && quoteType.equalsIgnoreCase("R")) {
                    quoteMethod.setText(getString(R.string.real_time) + " "
                            + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
                    bidLabel.setText(R.string.bid);
                    askLabel.setText(R.string.ask);
                } else {
                    quoteMethod.setText(getString(R.string.delay_quote) + " "
                            + getString(R.string.cms_us_quote_source_from_nasdaq_basic));
                    bidLabel.setText(R.string.delay);
                    askLabel.setText(R.string.delay);
                }
                String temp = response.getStringExtra("quote_meter");
                try {
                    int countAvailable = Integer.parseInt(temp);
                    // Alerts only when the count drops to zero from a positive value, for example
                    // 1 then 0. A repeated 0 then 0 stays silent. A null or non-numeric meter is
                    // logged and leaves snapshotCount unchanged.
                    if (snapshotCount > countAvailable && countAvailable == 0) {
                        Util.showSuccessFailSimple(getChildFragmentManager(),
                                getString(R.string.cms_snapshot_count_used_up), false, null);
                    }
                    snapshotCount = countAvailable;
                } catch (Exception e) {
                    Util.logException(e);
                }

                // Without a body the labels and meter are updated but the quote views keep their
                // old values.
                if (!response.hasExtra("body")) {
                    return;
                }
                break;
            // Search success: commits the pending code, records it in search history and saves it.
            // The first result is kept in quote so that onReceiveEvent can check its market_id.
            case 108:
                usQuote = pendingCode;
                quote = (MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0);
                stateIntent.addUsLatestSearch(usQuote);
                stateIntent.putExtra("us_quote", usQuote);
                AppSettingsStore.saveLatestSearchUs(main, stateIntent);

                nameView.setText(quote.getStringExtra("desp"));
                input.setText(usQuote.toUpperCase());

                // Stops repeating refreshes for the old code; the quote response that follows
                // schedules them again at level 3.
                snapshotScheduled = false;
                refreshHandler.removeCallbacks(refreshTask);
                // A result with market_id -1 blanks the views and sends a quote request with an
                // empty code instead of the searched one.
                if (quote.getIntExtra("market_id", 0) == -1) {
                    requestQuote("");
                    clearQuote();
                } else {
                    requestQuote(pendingCode);
                }
                return;
            // Responses of any other type are ignored.
            default:
                return;
        }

        // Both quote types (52 and 800) reach this point and show the first body entry.
        showQuote((MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0));
        // Posted only once; after that refreshTask reposts itself.
        if (accessLevel == 3 && !snapshotScheduled) {
            snapshotScheduled = true;
            refreshHandler.postDelayed(refreshTask, 3000);
        }
    }


    /**
     * Replaces the top of the saved page stack with 15, the id this fragment also passes as
     * from_page. It then opens page 0 for a valid code, or page 73 when Util.isInvalidIndex
     * rejects it.
     */
    @Override
    public boolean onCodeSelected(int interfaceCode) {
        ArrayList<Integer> pageStack = stateIntent.getIntegerArrayListExtra("page_stack");
        pageStack.remove(0);
        pageStack.add(0, 15);

        Bundle args = new Bundle();
        args.putInt("code", interfaceCode);
        MainActivity main = (MainActivity) getActivity();
        if (!Util.isInvalidIndex(interfaceCode)) {
            main.openPageWithBundle(0, args);
        } else {
            main.openPageWithBundle(73, args);
        }

        return true;
    }

    /**
     * An empty keyword is ignored. Otherwise the keyword is upper-cased, so "aapl" becomes "AAPL",
     * and searched. The method returns true in both cases.
     */
    @Override
    public boolean onKeywordSelected(String input) {
        if (!input.equals("")) {
            pendingCode = input.toUpperCase();
            requestSearch(pendingCode);
        }

        return true;
    }

    /**
     * Type 0 builds a high-part 52 request with member id, sending the string "null" when there is
     * no launch intent. Type 2 builds a 108 search in category "4". Type 1 builds an 800 request
     * with quality 0. Types 0 and 1 default the language to 2, and type 2 defaults it to 0. Any
     * other type returns a request with only the action set.
     */
    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(TAG);

        MainActivity main;
        switch (type) {
            case 0:
                main = (MainActivity) getActivity();
                request.setHighPart(52);
                request.putExtra("language", stateIntent.getIntExtra("language", 2));
                request.putExtra("member_id", main.hasLaunchIntent() ?
                        main.getUserSession().getStringExtra("member_id") : "null");
                break;
            case 2:
                request.setHighPart(108);
                request.putExtra("language", stateIntent.getIntExtra("language", 0));
                request.putExtra("category_id", String.valueOf(4));
                break;
            case 1:
                request.setHighPart(800);
                request.putExtra("quality", 0);
                request.putExtra("language", stateIntent.getIntExtra("language", 2));
                break;
        }
        return request;
    }

    /**
     * Lifting a finger on the chart while a code is set records this page and the code in the
     * chart settings, then opens page 70. The method always returns false, so the web view still
     * receives the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MainActivity main = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.web_view_chart:
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        !usQuote.equals("")) {
                    navIntent.putExtra("from_page", 15);
                    navIntent.putExtra("stock_id_us", usQuote);
                    main.openPage(70);
                    return false;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Builds the chart image URL from the code, language, theme and chart size.
     */
    private String buildChartUrl() {
        MainActivity main = (MainActivity) getActivity();
        String usQuote = Util.identityText(this.usQuote);
        Intent state = stateIntent;

        int languageCode;
        // Settings language 1 maps to chart language 2, and 0 maps to 3. Any other value maps to
        // 1, including the default 2 used when the setting is missing.
        switch (state.getIntExtra("language", 2)) {
            case 1:
                languageCode = 2;
                break;
            case 0:
                languageCode = 3;
                break;
            default:
                languageCode = 1;
                break;
        }

        int appTheme = stateIntent.getIntExtra("theme", 0);
        // Themes 1 and 3 request colour scheme 7; all other themes request scheme 1.
        int colorCode = (appTheme == 1 || appTheme == 3) ? 7 : 1;

        int appChartWidth = chartWidth;
        int appChartHeight = chartHeight;

        boolean isTablet = getString(R.string.is_tablet).equalsIgnoreCase("true");
        // On tablets the size is scaled by 100/initialScale. Multiplying before dividing keeps
        // integer precision, and the result is truncated.
        if (isTablet) {
            int temp = AppUrls.initialScale;
            // Example: a width of 400 with initialScale 80 gives 400 * 100 / 80 = 500.
            appChartWidth = appChartWidth * 100 / temp;
            appChartHeight = appChartHeight * 100 / temp;
        }

        String url;

        // With full access, level 3 requests period 0 and other levels request period 20. Without
        // full access the period is always 20. Both URLs ask for 1.5 times the size: for example
        // 500 becomes Math.round(750.0) = 750.
        if (main.hasFullAccess()) {
            url = "http://charts.example/servlet/Charts?com=70002&stockid=" +
                    usQuote +
                    ".US&period=" +
                    (accessLevel == 3 ? "0" : "20") +
                    "&lang=" +
                    languageCode +
                    "&scheme=" +
                    colorCode +
                    "&chartwidth=" +
                    Math.round(appChartWidth * 1.5) +
                    "&chartheight=" +
                    Math.round(appChartHeight * 1.5) +
                    "&type=5&fontsize=12&15MinDelay=T&isGifType=T&vol=0&titlestyle=3";
            Util.logMessage(TAG, "url: " + url);
            return url;
        }

        url = "http://charts.example/servlet/Charts?com=70002&stockid=" +
                usQuote +
                ".US&period=20&lang=" +
                languageCode +
                "&scheme=" +
                colorCode +
                "&chartwidth=" +
                Math.round(appChartWidth * 1.5) +
                "&chartheight=" +
                Math.round(appChartHeight * 1.5) +
                "&type=5&fontsize=12&15MinDelay=T&isGifType=T&vol=0&titlestyle=3";
        Util.logMessage(TAG, "url: " + url);

        return url;
    }

    /**
     * Stores the size for later showQuote calls. It then shows the chart image in a bare HTML page
     * whose img tag uses the unscaled size, so the larger image from buildChartUrl is shown in
     * that box.
     */
    @Override
    public void loadChart(int width, int height) {
        chartWidth = width;
        chartHeight = height;
        chartView.loadDataWithBaseURL(null,
                "<html><body style=\"margin:0px 0px 0px 0px;\"><img " +
                        "height=\"" +
                        chartHeight +
                        "\" " +
                        "width=\"" +
                        chartWidth +
                        "\" " +
                        "src=\"" +
                        NetUtil.localUrl(buildChartUrl()) +
                        "\"/></body></html>",
                "text/html", "utf-8", null);
    }

    /**
     * Sent every 3000 ms by refreshTask. It builds a high-part 52 request by hand with quality 0,
     * the member id and the current code, and it shows no loading dialog, so the repeating
     * refreshes do not put the dialog up.
     */
    public void requestSnapshot() {
        MainActivity main = (MainActivity) getActivity();
        PairedFlagIntent request = new PairedFlagIntent();
        request.setHighPart(52);
        request.putExtra("quality", 0);
        request.putExtra("language", stateIntent.getIntExtra("language", 2));
        request.putExtra("member_id", main.hasLaunchIntent() ?
                main.getUserSession().getStringExtra("member_id") : "null");
        request.putExtra("us_quote", Util.identityText(usQuote));
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Level 0 uses a type-0 request, level 3 uses the same type with quality 0 added, and level 1
     * uses type 1. The code is passed through Util.identityText first, and the loading dialog is
     * shown until onResponse hides it.
     */
    private void requestQuote(String usQuote) {
        usQuote = Util.identityText(usQuote);
        PairedFlagIntent request = null;
        switch (accessLevel) {
            case 0:
                request = createRequest(0);
                break;
            case 3:
                request = createRequest(0);
                request.putExtra("quality", 0);
                break;
            case 1:
                request = createRequest(1);
                break;
        }
        request.putExtra("us_quote", usQuote);
        MainActivity main = (MainActivity) getActivity();
        main.sendRequest(request, this);
        main.showLoadingDialogOnUiThread();
    }

    /**
     * Sends the activity's full symbol list and the stored device id to the watchlist service. All
     * three callbacks are empty, so its outcome is not acted on.
     */
    private void reportPortfolioAdd() {
        MainActivity main = (MainActivity) getActivity();
        String device_id = stateIntent.getStringExtra("aa_device_id");
        StockApi.updateWatchlist(true, true, device_id,
                main.getPortfolioSymbols(), new HttpClient.ResponseListener() {
                    @Override
                    public void onSuccess(String request, Object response) {
                    }

                    @Override
                    public void onError(String request, String message) {
                    }

                    @Override
                    public void onUnknownHost(String request, String message) {
                    }
                });
    }
}
