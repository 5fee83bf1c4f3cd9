/*
 * Shows a live quote screen for one security: price, change, bid and ask, day statistics, a
 * 52-week-style range badge, an intraday chart, dividend history and two lazily loaded web panels.
 * Requests are built in createRequest, sent through the MainActivity, filtered by canRequest and
 * handled in onResponse, which switches on the request's high part and feed message. selectedCode
 * is the code last asked for, and lastQuoteCode is the code a response has confirmed. Only
 * responses for lastQuoteCode update the views. onResume subscribes to the quote and trade feeds
 * for selectedCode and onPause unsubscribes them, while onCodeSelected moves the subscription from
 * one code to another.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.view.NonSwipeableViewPager;
import com.valletro.mwinner.view.QuoteItemView;
import com.valletro.mwinner.view.TradeItemView;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import org.greenrobot.eventbus.EventBus;

import app.adapter.DividendPagerAdapter;
import app.adapter.TeletextPagerAdapter;
import app.chart.ChartController;
import app.chart2.TimeLineChart;
import app.config.TaskCallback;
import app.data.PageState;
import app.data.SearchHistoryIntent;
import app.data.BubblePopup;
import app.data.TeletextIntent;
import app.dialog.StockInputDialogFragment;
import app.dialog2.LotPriceCalculatorDialog;
import app.model.AccountInfo;
import app.model.ArticleItem;
import app.model.DividendRecord;
import app.model.HeadlineIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.Response;
import app.anim.ViewManager;
import app.settings.Criteria;
import app.stock.HttpClient;
import app.stock.StockApi;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TeletextQuoteFragment extends TabbedFragment implements BidQueueView.BidQueueViewEventListener, TradeItemView.TradeItemViewEventListener, View.OnClickListener, StockInputDialogFragment.SelectionListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

    /**
     * Callback passed to every quote-feed request (create and delete stream). It is set only by
     * the two-argument constructor, so the no-argument constructor leaves it null.
     */
    private final TaskCallback quoteListener;

    private AccountInfo config;
    private SearchHistoryIntent preferences;
    private TeletextIntent teletextIntent;

    private MarketStatusIntent quoteData;
    private ArrayList<Portfolio> portfolios;

    private Handler retryHandler;
    /**
     * Code whose quote was last confirmed by a response. It starts at 1 and onPreCreateView
     * replaces it with the stored "last_quote".
     */
    private int lastQuoteCode = 1;
    /**
     * Number read from a symbol in the other-exchange list that ends in ".sh" (any letter case).
     * It is saved as the latest A-share search when the A button is tapped, and is 0 when parsing
     * fails.
     */
    private int shCode = 0;
    /**
     * Code most recently requested. It differs from lastQuoteCode only while a switch is in
     * flight, until case 16 of onResponse confirms or rejects it.
     */
    private int selectedCode = 1;
    /**
     * True when the "data_update_mode" setting is 1. Only then do price changes flash green or
     * red.
     */
    private boolean realtimeUpdate = true;
    /**
     * True until the first snapshot of a code has been handled. It makes the suspension dialog
     * appear at most once per loaded code.
     */
    private boolean firstLoad = true;

    private int language;
    /**
     * Code to return to when a switch started by switchToCode is cancelled through event 33.
     */
    private int previousCode;

    private Bundle arguments;

    private TeletextPagerAdapter pagerAdapter;
    private ChartController chartController;
    private TimeLineChart chartView;

    private Button addPanelButton;
    private Button aButton;
    private Button shHkButton;

    private GestureDetector gestureDetector;

    private View lastFlashGreen;
    private View lastFlashRed;
    private View bidFlashGreen;
    private View bidFlashRed;
    private View askFlashGreen;
    private View askFlashRed;

    private LinearLayout leftQuotePanel;
    private View emptyBubbleButton;
    private View clickableArea;
    private View bidBg;
    private View askBg;
    private View dividendLayout;
    private View[] pagerIndicators;
    private View progressBarChart;

    private TextView lastLabel;
    private TextView nameText;
    private TextView inputText;
    private TextView lastPriceText;
    private TextView changeText;
    private TextView bidPriceText;
    private TextView askPriceText;
    private TextView auctionText;
    private TextView dividendHeaderText;
    private TextView pagerIndicatorText;
    private TextView weekRangeBadge;
    private TextView quoteTab;
    private TextView bidAskTab;
    private TextView floatingSymbolText;

    private ImageView bubblePopupButton;
    private ImageView priceArrow;
    private ImageView keypadShortcut;
    private ImageView keypadShortcutCover;

    /**
     * Slots for up to seven label/value rows. Tablets fill all seven, and phones fill the first
     * six with high and low merged into one row.
     */
    private QuoteItemView []quoteItemViews = new QuoteItemView[7];

    private NonSwipeableViewPager quotePager;

    private ArrayList<DividendRecord> dividendHistory;
    private Dialog popupDialog;
    private AlertDialog suspensionDialog;

    private LotPriceCalculatorDialog calculatorFragment;

    private Portfolio tempPortfolio;

    private NestedScrollView scrollView;
    private LinearLayout contentContainer;

    private View webContainer;
    private View webProgress;

    private Handler delayHandler;
    /**
     * Ticks once a second on delayHandler and refreshes the pager's quote only when the offset
     * clock's seconds field is 0, that is once per minute. It reposts itself every time, so the
     * loop runs from onResume until onPause removes the callback.
     */
    private Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(Util.currentTimeWithOffset());
            if (calendar.get(Calendar.SECOND) == 0) {
                refreshTime();
            }
            delayHandler.postDelayed(clockRunnable, 1000);
        }
    };

    private View webContainer2;
    private View webProgressSub2;
    private WebView subWebView;
    private WebView subChartWebView;

    private boolean subWebLoaded = false;
    private boolean subChartLoaded = false;

    /**
     * Shared by both embedded web views. It uses the view argument to work out which panel's
     * progress bar to hide.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // "about:blank" is loaded to clear both panels when the code changes, so that page
            // finishing must not report a URL or hide the progress bars shown for the next load.
            super.onPageFinished(view, url);
            if(url.equals("about:blank"))
                return;
            Util.logInfo(className, "finished loading ... " + url);
            Util.openChartUrl(((MainActivity)getActivity()), preferences.getIntExtra("language", 0), "teletextquote", url);
            if(view == subWebView) {
                webProgress.setVisibility(View.GONE);
            } else if( view == subChartWebView) {
                webProgressSub2.setVisibility(View.GONE);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Intercepts the app's own URL scheme so the web page can open native info dialogs.
            // Any other target under that scheme, including a missing one, is swallowed without
            // navigating, and every other scheme loads normally in the web view.
            Util.logInfo(className, "shouldOverrideUrlLoading: " + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if("mwinner".equalsIgnoreCase(scheme)) {
                String target = uri.getQueryParameter("target");
                // A missing target is mapped to "" so the switch on a String does not throw a
                // NullPointerException.
                switch(target == null ? "" : target) {
                    case "info_mf":
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.money_flow_info), 0, Gravity.START, TeletextQuoteFragment.this);
                        dialog.show();
                        break;
                    case "info_bt":
                        dialog = Util.buildStyledMessageDialog(getActivity(), null,
                                getString(R.string.block_trade_info), 0, Gravity.START, TeletextQuoteFragment.this);
                        dialog.show();
                        break;
                }
                return true;
            }

            return false;
        }
    };

    /**
     * Keeps the dividend popup's "n/total" text and dots in step with its pager. The current
     * page's dot is disabled and all others are enabled, so the disabled state marks the current
     * page.
     */
    private ViewPager.OnPageChangeListener dividendPageListener= new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int newPosition) {
            // Positions are 0-based, so the text shows newPosition+1. For example, page index 1 of
            // 3 records reads "2/3".
            pagerIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, (newPosition+1)+"/"+pagerIndicators.length));
            for(int i = 0; i < pagerIndicators.length; i++) {
                pagerIndicators[i].setEnabled(i != newPosition);
                pagerIndicators[i].invalidate();
            }
        }
    };

    // re-requests the quote of the selected code after a rejected request
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted with a 5-second delay, so the fragment may be gone by the
            // time it runs. The check stops a request being sent from a detached fragment.
            if (isAdded() && !isDetached()) {
                requestQuoteData(selectedCode);
            }
        }
    };

    public TeletextQuoteFragment() {
        this(null, null);
    }

    /**
     * Copies the dividend header and records from the quote into the views. The dividend row stays
     * hidden unless there is at least one record, and tapping that row opens the popup built from
     * dividendHistory.
     */
    private void showDividendHistory(MarketStatusIntent quote) {
        if(quote == null)
            return;
        dividendHeaderText.setText(quote.getStringExtra("dividend_hisory_header"));
        dividendHistory = quote.getParcelableArrayListExtra("dividend_hisory");
        // Both the null and the empty list hide the row. This matters because onClick for the
        // dividend layout also does nothing on an empty list.
        dividendLayout.setVisibility(dividendHistory == null || dividendHistory.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Writes every static quote field into the header and stat rows. The code is shown through
     * formatNumberSigned with 5 digits and mirrored into the floating symbol shown when scrolled
     * down. Change and percent change are shown as absolute values, because the sign is shown by
     * the arrow and text colour set in updateChangeViews.
     */
    private void bindQuote(MarketStatusIntent quote) {
        if(quote == null)
            return;
        MainActivity a = (MainActivity)getActivity();
        String securityCode;
        nameText.setText(quote.getStringExtra("desp"));
        inputText.setText(Util.formatNumberSigned(quote.getIntExtra("code", 0), 5, false, 0));
        floatingSymbolText.setText(inputText.getText());

        lastPriceText.setText(Util.formatNumberSigned(quote.getFloatExtra("last", 0), 1, true, -1));
        changeText.setText(
                Util.formatNumberWithDigits(Math.abs(quote.getFloatExtra("change", 0)), false, 1, true, -1, false, 0, 0, "") +
                        "(" + Util.formatNumberWithDigits(Math.abs(quote.getFloatExtra("pct_change", 0)), false, 1, true, -1, false, 0, 0, "") + "%)");
        // The shrink runs after layout so that changeText has a measured width. The isAdded check
        // guards against the view being torn down before the posted runnable runs.
        changeText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdded() && !isRemoving()) {
                        Util.shrinkTextToFit(changeText, getResources().getDimensionPixelSize(R.dimen.teletext_change_text_size));
                    }
                } catch (Exception e) {
                    Util.logException(e);
                }
            }
        });

        // The A button is hidden first and shown again only when an ".sh" symbol is found and the
        // activity allows SH/HK links. If several ".sh" entries exist, the last one sets shCode.
        aButton.setVisibility(View.GONE);
        ArrayList<String> otherExchangeSymbols = quote.getStringArrayListExtra("symbols_in_other_exchanges");
        if(otherExchangeSymbols != null && otherExchangeSymbols.size() > 0) {
            for(int i = 0; i < otherExchangeSymbols.size(); i++) {
                securityCode = otherExchangeSymbols.get(i);
                // The four contains checks together match ".sh" in any letter case.
                if(securityCode.contains(".sh") || securityCode.contains(".SH") || securityCode.contains(".Sh") || securityCode.contains(".sH")) {
                    if(a.isShowShHk())
                        aButton.setVisibility(View.VISIBLE);
                    TokenReader r = TokenizerFactory.createFor(securityCode, ".");
                    try {
                        shCode = r.nextInt();
                    } catch(Exception e) {
                        shCode = 0;
                    }
                }
            }
        }

        securityCode = quote.getStringExtra("outbound_eligible");
        // The SH/HK button is shown only when "outbound_eligible" is "y" or "Y" and the activity
        // enables SH/HK. A null or empty value hides it.
        if(securityCode != null && !securityCode.equals("") && (securityCode.equalsIgnoreCase("y")) && a.isShowShHk())
            shHkButton.setVisibility(View.VISIBLE);
        else
            shHkButton.setVisibility(View.GONE);

        updateWeekRangeBadge(quote);

        bidPriceText.setText(Util.formatNumberSigned(quote.getFloatExtra("bid", 0), 1, true, -1));
        askPriceText.setText(Util.formatNumberSigned(quote.getFloatExtra("ask", 0), 1, true, -1));
        updateChangeViews(quote);

        int quoteType = quote.getIntExtra("quote_type", 1);
        // The tablet layout shows high and low in separate rows using all seven views. The phone
        // layout merges them into one "low-high" row, for example "9.80-10.20", so every later row
        // moves up one slot and quoteItemViews[6] is left untouched.
        if(Util.isTabletDevice(getActivity())) {
            quoteItemViews[0].setTextLeft(getString(R.string.quote_high));
            quoteItemViews[0].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("high", 0), 1, true, -1));
            quoteItemViews[1].setTextLeft(getString(R.string.quote_low));
            quoteItemViews[1].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("low", 0), 1, true, -1));
            quoteItemViews[2].setTextLeft(getString(R.string.open));
            quoteItemViews[2].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("open", 0), 1, true, -1));
            quoteItemViews[3].setTextLeft(getString(R.string.pre_cls));
            float previousClose = quote.getFloatExtra("prev_close", 0);
            // A NaN previous close is shown as blank instead of being passed to the formatter.
            if(Float.isNaN(previousClose)) {
                quoteItemViews[3].setTextRight("");
            } else {
                quoteItemViews[3].setTextRight(Util.formatNumberSigned(previousClose, 1, true, -1));
            }
            quoteItemViews[4].setTextLeft(getString(R.string.quote_avg_price));
            quoteItemViews[4].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true, -1));
            quoteItemViews[5].setTextLeft(getString(R.string.vol));
            quoteItemViews[5].setTextRight(Util.formatMoneyLocalized(quote.getLongExtra("volume", 0), true, 2, getActivity()));
            quoteItemViews[6].setTextLeft(getString(R.string.turn));
            quoteItemViews[6].setTextRight(Util.formatMoneyLocalized(quote.getLongExtra("turnover", 0), true, 2, getActivity()));
        } else {
            quoteItemViews[0].setTextLeft(getString(R.string.quote_high_low));
            quoteItemViews[0].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("low", 0), 1, true, -1) +
                    "-" +
                    Util.formatNumberSigned(quote.getFloatExtra("high", 0), 1, true, -1));
            quoteItemViews[1].setTextLeft(getString(R.string.open));
            quoteItemViews[1].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("open", 0), 1, true, -1));
            quoteItemViews[2].setTextLeft(getString(R.string.pre_cls));
            float previousClose = quote.getFloatExtra("prev_close", 0);
            if(Float.isNaN(previousClose)) {
                quoteItemViews[2].setTextRight("");
            } else {
                quoteItemViews[2].setTextRight(Util.formatNumberSigned(previousClose, 1, true, -1));
            }
            quoteItemViews[3].setTextLeft(getString(R.string.quote_avg_price));
            quoteItemViews[3].setTextRight(Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true, -1));
            quoteItemViews[4].setTextLeft(getString(R.string.vol));
            quoteItemViews[4].setTextRight(Util.formatMoneyLocalized(quote.getLongExtra("volume", 0), true, 2, getActivity()));
            quoteItemViews[5].setTextLeft(getString(R.string.turn));
            quoteItemViews[5].setTextRight(Util.formatMoneyLocalized(quote.getLongExtra("turnover", 0), true, 2, getActivity()));
        }
    }

    /**
     * Returns the portfolio whose "my_portfolio_id" equals index, or else builds a temporary empty
     * one. For example, index 2 with no match gives the default name with suffix "3", an empty
     * symbol list, realtime false (only index 0 is realtime) and "is_temp" true.
     */
    private Portfolio findOrCreatePortfolio(List<Portfolio> portfolios, int index) {
        for(Portfolio p : portfolios) {
            if(p.getIntExtra("my_portfolio_id", -1) == index) {
                return p;
            }
        }
        Portfolio p = new Portfolio();
        p.putExtra("my_portfolio_id", index);
        p.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (index + 1));
        p.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
        p.putExtra("my_portfolio_realtime", index == 0);
        p.putExtra("is_temp", true);
        return p;
    }

    /**
     * Places the bubble popup for a tab next to its button. x is the button's screen x, and y is
     * the button's offset from the content container's top. The height is the gap from the button
     * down to the chart, or 50dp converted to pixels when there is no chart view. The keypad
     * shortcut visibility is then synced through onTabReset.
     */
    private void positionBubblePopup(int tab) {
        int[] location = new int[2];
        bubblePopupButton.getLocationOnScreen(location);
        int[] contentContainerLocation = new int[2];
        contentContainer.getLocationOnScreen(contentContainerLocation);

        boolean hasChart = false;
        if(getView() != null) {
            View chart = getView().findViewById(R.id.layout_chart);
            if (chart!=null) {
                hasChart = true;
            }
            int[] chartLocation = new int[2];
            if(hasChart)
                chart.getLocationOnScreen(chartLocation);

            BubblePopup holder = getTabHolder(tab);
            holder.adjustPosition(location[0], location[1] - contentContainerLocation[1], hasChart ? chartLocation[1] - location[1] : (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        }

        onTabReset(tab);
    }

    /**
     * Reads portfolios for this device through the activity. When any are active, or when
     * ANDROID_ID is null or empty, it fakes a status-0 response for request type 2 (high part
     * 0xC4, which is 196) holding the stored "my_portfolio" list. That response is fed straight
     * into onResponse, so it takes the same path as a server reply, if canRequest accepts it.
     */
    private void requestPortfolios() {
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        List<Portfolio> activatedList = ((MainActivity)getActivity()).loadPortfolioForDevice(deviceId, this);
        if(activatedList.size() > 0 || deviceId == null || deviceId.length() == 0) {
            PairedFlagIntent request = getRequest(2);
            Response r = new Response();
            r.putExtra("status", 0);
            r.putExtra("request", request);
            r.putParcelableArrayListExtra("body", preferences.getParcelableArrayListExtra("my_portfolio"));
            if(canRequest(request)) {
                onResponse(r);
            }
        }
    }

    /**
     * Sends the whole portfolio list to the watchlist API, each code made non-negative with
     * Math.abs and formatted by formatNumberNoGrouping with width 5. All three callbacks are
     * empty, so success and failure are not reported to the user.
     */
    private void subscribePortfolioSymbols(ArrayList<Integer> symbols) {
        ArrayList<String> components = new ArrayList<>();
        for(Integer code : symbols) {
            components.add(Util.formatNumberNoGrouping(Math.abs(code), 5, false));
        }
        StockApi.updateWatchlist(true, true, preferences.getStringExtra("aa_device_id"), components, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String tag, Object result) {
            }

            @Override
            public void onError(String tag, String message) {
            }

            @Override
            public void onUnknownHost(String tag, String message) {

            }
        });
    }

    /**
     * Subscribes to both feeds for a code: type 0 (feed_message 1, quote and bid/ask) and type 1
     * (feed_message 3). Both results come back through quoteListener.
     */
    private void requestQuoteData(int code) {
        PairedFlagIntent request = getRequest(0);
        request.putExtra("code", code);
        ((MainActivity)getActivity()).sendRequest(request, quoteListener);

        request = getRequest(1);
        request.putExtra("code", code);
        ((MainActivity)getActivity()).sendRequest(request, quoteListener);
    }

    /**
     * Shows the flash overlay and restarts its frame animation. stop() before start() is needed
     * because start() on an AnimationDrawable that is still running does not rewind it, so a
     * second tick in a row would not flash again.
     */
    private void flashView(View v) {
        v.setVisibility(View.VISIBLE);
        Drawable bg = v.getBackground();
        if(bg instanceof AnimationDrawable) {
            AnimationDrawable background = (AnimationDrawable) bg;
            background.stop();
            background.start();
        }
    }

    /**
     * INVISIBLE keeps the overlay's layout space, so showing and hiding flashes never shifts the
     * price text.
     */
    private void hideView(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks at most one range-break badge. Only quote types 1 and 12 are eligible, and every other
     * type clears and hides the badge.
     */
    private void updateWeekRangeBadge(MarketStatusIntent quote) {
        if(quote == null) {
            return;
        }
        if(quote.getIntExtra("quote_type", 0) != 1 && quote.getIntExtra("quote_type", 0) != 12) {
            weekRangeBadge.setBackgroundResource(0);
            weekRangeBadge.setText("");
            weekRangeBadge.setVisibility(View.GONE);
            return;
        }
        // The badge is hidden again here and shown only if a break is found below. A last price of
        // 0 or less therefore leaves it hidden and keeps its old text.
        weekRangeBadge.setVisibility(View.GONE);

        float lastPrice = quote.getFloatExtra("last", 0);
        int resId = 0;
        int badgeType = 0;
        weekRangeBadge.setBackgroundResource(0);
        if(lastPrice > 0) {
            // Lows are checked before highs, from the longest window to the shortest, and the
            // first match wins. A zero bound counts as "no data". For example, last 9.5 with
            // "52_week_low" 10 gives badgeType -6, even if the 3-month low is also broken.
            if(lastPrice < quote.getFloatExtra("52_week_low", 0) && quote.getFloatExtra("52_week_low", 0) != 0) {
                badgeType = -6;
                resId = R.string.watchlist_break_52w_lo;
            } else if(lastPrice < quote.getFloatExtra("_3_month_low", 0) && quote.getFloatExtra("_3_month_low", 0) != 0) {
                badgeType = -5;
                resId = R.string.watchlist_break_3m_lo;
            } else if(lastPrice < quote.getFloatExtra("_1_month_low", 0) && quote.getFloatExtra("_1_month_low", 0) != 0) {
                badgeType = -3;
                resId = R.string.watchlist_break_1m_lo;
            } else if(lastPrice < quote.getFloatExtra("_2_week_low", 0) && quote.getFloatExtra("_2_week_low", 0) != 0) {
                badgeType = -2;
                resId = R.string.watchlist_break_10d_lo;
            } else if(lastPrice < quote.getFloatExtra("_1_week_low", 0) && quote.getFloatExtra("_1_week_low", 0) != 0) {
                badgeType = -1;
                resId = R.string.watchlist_break_5d_lo;
            } else if(lastPrice > quote.getFloatExtra("52_week_high", Float.MAX_VALUE) && quote.getFloatExtra("52_week_high", 0) != 0) {
                badgeType = 6;
                resId = R.string.watchlist_break_52w_hi;
            } else if(lastPrice > quote.getFloatExtra("_3_month_high", Float.MAX_VALUE) && quote.getFloatExtra("_3_month_high", 0) != 0) {
                badgeType = 5;
                resId = R.string.watchlist_break_3m_hi;
            } else if(lastPrice > quote.getFloatExtra("_1_month_high", Float.MAX_VALUE) && quote.getFloatExtra("_1_month_high", 0) != 0) {
                badgeType = 3;
                resId = R.string.watchlist_break_1m_hi;
            } else if(lastPrice > quote.getFloatExtra("_2_week_high", Float.MAX_VALUE) && quote.getFloatExtra("_2_week_high", 0) != 0) {
                badgeType = 2;
                resId = R.string.watchlist_break_10d_hi;
            } else if(lastPrice > quote.getFloatExtra("_1_week_high", Float.MAX_VALUE) && quote.getFloatExtra("_1_week_high", 0) != 0) {
                badgeType = 1;
                resId = R.string.watchlist_break_5d_hi;
            }

            // signMultiplier sets the colour convention. When it is 1, upward breaks get green
            // backgrounds and downward breaks red, and any other value swaps them.
            // updateChangeViews and the flash logic in onResponse use the same rule.
            if(Util.signMultiplier == 1) {
                if(badgeType > 0) {
                    weekRangeBadge.setBackgroundResource(ResourceIdSets.greenBadgeBackgrounds[Util.themeIndex]);
                    weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.greenBadgeTextColors[Util.themeIndex]));
                } else if(badgeType < 0) {
                    weekRangeBadge.setBackgroundResource(ResourceIdSets.redBadgeBackgrounds[Util.themeIndex]);
                    weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.redBadgeTextColors[Util.themeIndex]));
                } else {
                    weekRangeBadge.setBackgroundResource(0);
                }
            } else {
                if(badgeType > 0) {
                    weekRangeBadge.setBackgroundResource(ResourceIdSets.redBadgeBackgrounds[Util.themeIndex]);
                    weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.redBadgeTextColors[Util.themeIndex]));
                } else if(badgeType < 0) {
                    weekRangeBadge.setBackgroundResource(ResourceIdSets.greenBadgeBackgrounds[Util.themeIndex]);
                    weekRangeBadge.setTextColor(getResources().getColor(ResourceIdSets.greenBadgeTextColors[Util.themeIndex]));
                } else {
                    weekRangeBadge.setBackgroundResource(0);
                }
            }

            if(resId != 0) {
                weekRangeBadge.setText(resId);
                weekRangeBadge.setVisibility(View.VISIBLE);
            } else {
                weekRangeBadge.setText("");
            }
        }
    }

    private void onQuoteRefreshed() {
    }

    /**
     * Colours the last price and change text by the sign of "change" and picks the arrow. When
     * signMultiplier is 1, a rise gets a green up arrow and a fall a red down arrow, and otherwise
     * the colours swap. A change of exactly 0 removes the arrow and resets both texts to the
     * theme's default colour, overriding applyChangeColor.
     */
    private void updateChangeViews(MarketStatusIntent quote) {
        Util.applyChangeColor(getResources(), lastPriceText, quote.getFloatExtra("change", 0));
        Util.applyChangeColor(getResources(), changeText, quote.getFloatExtra("change", 0));
        if(quote.getFloatExtra("change", 0) > 0) {
            if(Util.signMultiplier == 1) {
                priceArrow.setImageResource(ResourceIdSets.greenUpArrows[Util.themeIndex]);
            } else {
                priceArrow.setImageResource(ResourceIdSets.redUpArrows[Util.themeIndex]);
            }
        } else if(quote.getFloatExtra("change", 0) < 0) {
            if(Util.signMultiplier == 1) {
                priceArrow.setImageResource(ResourceIdSets.redDownArrows[Util.themeIndex]);
            } else {
                priceArrow.setImageResource(ResourceIdSets.greenDownArrows[Util.themeIndex]);
            }
        } else {
            priceArrow.setImageDrawable(null);
            lastPriceText.setTextColor(getResources().getColor(ResourceIdSets.defaultTextColors[Util.themeIndex]));
            changeText.setTextColor(getResources().getColor(ResourceIdSets.defaultTextColors[Util.themeIndex]));
        }
    }

    @Override
    public boolean onKeywordSelected(String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString("code", keyword);

        ArrayList<Integer> history = preferences.getIntegerArrayListExtra("page_stack");
        history.remove(0);
        history.add(0, Integer.valueOf(0));

        ((MainActivity)getActivity()).openPageWithBundle(15, bundle);

        return true;
    }

    @Override
    public void onResponse(Response response) {
        // Status 13 means the request was rejected for now. Any pending retry is replaced, so only
        // one refresh of selectedCode runs 5 seconds later, and the loading dialog stays up until
        // a real response hides it.
        if(response.getIntExtra("status", 5) == 13) {
            // retry the quote request later
            retryHandler.removeCallbacks(refreshRunnable);
            retryHandler.postDelayed(refreshRunnable, 1000*5);
            ((MainActivity)getActivity()).showLoadingDialogOnUiThread();
            return;
        }
        PairedFlagIntent request = response.getParcelableExtra("request");
        // Failed responses are dropped, except for the news request (high part 300), whose case
        // below clears the news indicator on failure.
        if(!(request.getHighPart() == 300 || response.getIntExtra("status", 5) == 0)) {
            return;
        }
        realtimeUpdate = preferences.getIntExtra("data_update_mode", 1) == 1;
        super.onResponse(response);
        MainActivity activity = (MainActivity)getActivity();
        activity.hideLoadingDialogOnUiThread();
        switch(request.getHighPart()) {
            // Quote feed responses, matching high part 0x10 from createRequest types 0, 1, 4 and
            // 5. Only the first element of "body" is used.
            case 16:
                MarketStatusIntent temp = ((MarketStatusIntent) response.getParcelableArrayListExtra("body").get(0));
                // A streaming_response of 3 carries a full record, which is also the point where a
                // pending code switch is confirmed or rejected.
                if (response.getIntExtra("streaming_response", -1) == 3) {
                    teletextIntent.putExtra("stock_id", "" + temp.getIntExtra("code", 1));
                    AppSettingsStore.saveStockIds(getActivity(), teletextIntent);

                    // A switch is pending when selectedCode differs from lastQuoteCode and the
                    // record is for selectedCode. An empty description (after trim) is treated as
                    // an incorrect code. The selection goes back to lastQuoteCode, that code is
                    // re-requested, both feeds for the rejected code are unsubscribed (types 4 and
                    // 5), and an error is shown.
                    if(selectedCode != lastQuoteCode && temp.getIntExtra("code", 0) == selectedCode) {
                        if (temp.getStringExtra("desp").trim().length() == 0) {
                            int previousSelected = selectedCode;
                            selectedCode = lastQuoteCode;
                            requestQuoteData(lastQuoteCode);
                            PairedFlagIntent delStream = getRequest(4);
                            delStream.putExtra("code", previousSelected);
                            ((MainActivity) getActivity()).sendRequest(delStream, quoteListener);
                            delStream = getRequest(5);
                            delStream.putExtra("code", previousSelected);
                            ((MainActivity) getActivity()).sendRequest(delStream, quoteListener);

                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.incorrect_code), false, null);

                            EventBus.getDefault().post(new PageState(2));
                            break;
                        }
                        // Commits the switch. firstLoad re-arms the suspension dialog, and
                        // clearing both web flags lets the scroll listener load the money-flow and
                        // mini-chart pages for the new code. The code is then pushed to search
                        // history and saved as "last_quote".
                        firstLoad = true;
                        lastQuoteCode = selectedCode;
                        subChartLoaded = subWebLoaded = false;
                        preferences.addLatestSearch(lastQuoteCode);
                        preferences.putExtra("last_quote", lastQuoteCode);
                        AppSettingsStore.saveLatestSearch(getActivity(), preferences);
                        teletextIntent.putExtra("stock_id", "" + lastQuoteCode);
                    }
                } else {
                    firstLoad = false;
                }
                // Records for any other code, such as late ticks from a stream that was just
                // dropped, stop here, so the views only ever show lastQuoteCode.
                if(lastQuoteCode != temp.getIntExtra("code", 0)) {
                    break;
                }
                onQuoteRefreshed();
                // Dispatches on the feed the request asked for. feed_message 1 carries the quote
                // and bid/ask ticks split by streaming_response, and feed_message 3 goes straight
                // to the pager adapter.
                switch(request.getIntExtra("feed_message", -1)) {
                    case 1:
                        switch(response.getIntExtra("streaming_response", -1)) {
                            case 16:
                            case 17:
                                updateNominalLabels(quoteData);
                                break;
                            case 15:
                                if(pagerAdapter instanceof TaskCallback && pagerAdapter.canRequest(request))
                                    pagerAdapter.onResponse(response);
                                break;
                            case 6:
                                // Flashes by comparing the new bid with the number currently
                                // displayed, parsed after stripping commas. For example, a shown
                                // "1,234.5" parses to 1234.5, and a new bid of 1235 flashes the up
                                // colour. Equal values flash nothing, and an empty text skips the
                                // comparison.
                                if(realtimeUpdate && bidPriceText.getText().length() > 0) {
                                    float bidValue = Float.parseFloat(bidPriceText.getText().toString().replaceAll(",", ""));
                                    if(temp.getFloatExtra("bid", 0) > bidValue) {
                                        if(Util.signMultiplier == 1) {
                                            flashView(bidFlashGreen);
                                            hideView(bidFlashRed);
                                        } else {
                                            flashView(bidFlashRed);
                                            hideView(bidFlashGreen);
                                        }
                                    } else if(temp.getFloatExtra("bid", 0) < bidValue) {
                                        if(Util.signMultiplier == 1) {
                                            flashView(bidFlashRed);
                                            hideView(bidFlashGreen);
                                        } else {
                                            flashView(bidFlashGreen);
                                            hideView(bidFlashRed);
                                        }
                                    }
                                }
                                bidPriceText.setText(Util.formatNumberSigned(temp.getFloatExtra("bid", 0), 1, true, -1));
                                if(pagerAdapter instanceof TaskCallback && pagerAdapter.canRequest(request))
                                    pagerAdapter.onResponse(response);
                                break;
                            case 5:
                                if(realtimeUpdate && askPriceText.getText().length() > 0) {
                                    float askValue = Float.parseFloat(askPriceText.getText().toString().replaceAll(",", ""));
                                    if(temp.getFloatExtra("ask", 0) > askValue) {
                                        if(Util.signMultiplier == 1) {
                                            flashView(askFlashGreen);
                                            hideView(askFlashRed);
                                        } else {
                                            flashView(askFlashRed);
                                            hideView(askFlashGreen);
                                        }
                                    } else if(temp.getFloatExtra("ask", 0) < askValue) {
                                        if(Util.signMultiplier == 1) {
                                            flashView(askFlashRed);
                                            hideView(askFlashGreen);
                                        } else {
                                            flashView(askFlashGreen);
                                            hideView(askFlashRed);
                                        }
                                    }
                                }
                                askPriceText.setText(Util.formatNumberSigned(temp.getFloatExtra("ask", 0), 1, true, -1));
                                if(pagerAdapter instanceof TaskCallback && pagerAdapter.canRequest(request))
                                    pagerAdapter.onResponse(response);
                                break;
                            // Last-price ticks flash the same way as bid and ask. There is no
                            // break, so control falls into case 3 and the whole quote is rebound
                            // with the new record.
                            case 4:
                                if(realtimeUpdate && lastPriceText.getText().length() > 0) {
                                    float lastValue = Float.parseFloat(lastPriceText.getText().toString().replaceAll(",", ""));
                                    if(temp.getFloatExtra("last", 0) > lastValue) {
                                        if (Util.signMultiplier == 1) {
                                            flashView(lastFlashGreen);
                                            hideView(lastFlashRed);
                                        } else {
                                            flashView(lastFlashRed);
                                            hideView(lastFlashGreen);
                                        }
                                    } else if(temp.getFloatExtra("last", 0) < lastValue) {
                                        if (Util.signMultiplier == 1) {
                                            flashView(lastFlashRed);
                                            hideView(lastFlashGreen);
                                        } else {
                                            flashView(lastFlashGreen);
                                            hideView(lastFlashRed);
                                        }
                                    }
                                }
                            case 3:
                                // Stores the record as the current quote, then refreshes
                                // everything that depends on it.
                                quoteData = temp;
                                // Dividends are fetched again only when the cached history is
                                // empty or belongs to another code. The row is hidden until case
                                // 352 fills it.
                                if (dividendHistory == null || dividendHistory.size() == 0 || dividendHistory.size() > 0 && dividendHistory.get(0).getIntExtra("code", 0) != lastQuoteCode) {
                                    dividendLayout.setVisibility(View.GONE);
                                    PairedFlagIntent dividendRequest = getRequest(3);
                                    dividendRequest.putExtra("code", lastQuoteCode);
                                    ((MainActivity) getActivity()).sendRequest(dividendRequest, this);
                                }
                                // The chart is cleared and reloaded only when the controller holds
                                // no data for this code, so repeated ticks don't restart it.
                                if (chartController != null && !chartController.hasChartData(lastQuoteCode)) {
                                    chartController.clear();
                                    chartController.loadCodesByIndex(lastQuoteCode);
                                }
                                // Type 6 builds a high-part-300 request for this one code. Its
                                // reply sets the news indicator in case 300.
                                PairedFlagIntent realtimeRequest = getRequest(6);
                                realtimeRequest.putExtra("code_list", new int[]{quoteData.getIntExtra("code", 0)});
                                ((MainActivity)getActivity()).sendRequest(realtimeRequest, this);

                                getRequest(0);

                                updateNominalLabels(quoteData);
                                bindQuote(quoteData);

                                // Spreads are attached to the record before the pager adapter sees
                                // it, and only when the adapter accepts this request.
                                if (pagerAdapter instanceof TaskCallback && pagerAdapter.canRequest(request)) {
                                    ((MainActivity) getActivity()).attachSpreads(temp, this);
                                    pagerAdapter.onResponse(response);
                                }

                                // The suspension notice is shown only on a full snapshot while
                                // firstLoad is set, and any dialog already open is replaced.
                                // Clearing firstLoad stops later ticks of a suspended code from
                                // showing it again.
                                if(firstLoad && response.getIntExtra("streaming_response", -1) == 3 && temp.getBooleanExtra("suspense", false)) {
                                    if(suspensionDialog != null) suspensionDialog.dismiss();
                                    suspensionDialog = Util.buildOneButtonDialog(getActivity(),
                                            getResources().getString(R.string.suspension),
                                            getResources().getString(R.string.ok),
                                            null);
                                    suspensionDialog.show();
                                    firstLoad = false;
                                }
                                break;
                        }
                        break;
                    case 3:
                        if(pagerAdapter instanceof TaskCallback && pagerAdapter.canRequest(request))
                            pagerAdapter.onResponse(response);
                        break;
                }

                break;
            case 232:
                if(pagerAdapter instanceof TaskCallback && pagerAdapter.canRequest(request))
                    pagerAdapter.onResponse(response);
                break;
            case 352:
                // Dividend reply from request type 3. It merges the header and records into
                // quoteData, which case 3 always sets before sending this request, and then
                // redraws the dividend row.
                ArrayList<MarketStatusIntent> body = response.getParcelableArrayListExtra("body");
                if(body != null && body.size() > 0) {
                    MarketStatusIntent data = body.get(0);
                    quoteData.putExtra("dividend_hisory_header", data.getStringExtra("dividend_hisory_header"));
                    quoteData.putParcelableArrayListExtra("dividend_hisory", data.getParcelableArrayListExtra("dividend_hisory"));

                    showDividendHistory(quoteData);
                }
                break;
            case 196:
                // Portfolio reply (0xC4 is 196). For type_id 0 the list is rebuilt as exactly
                // three slots, ids 0, 1 and 2, using stored portfolios where they exist and
                // temporary defaults otherwise.
                if(request.getIntExtra("type_id", 0) == 0) {
                    final List<Portfolio> wino = response.getParcelableArrayListExtra("body");
                    if(portfolios == null)
                        portfolios = new ArrayList<>();
                    portfolios.clear();
                    for(int i = 0; i < 3; i++) {
                        portfolios.add(findOrCreatePortfolio(wino, i));
                    }
                }
                // Fills any slot still missing so the list reaches three entries, inserting a
                // default empty portfolio at index i when the entry there does not carry id i.
                for(int i = 0; i < 3 && portfolios.size() < 3; i++) {
                    if(!(i < portfolios.size() && portfolios.get(i).getIntExtra("my_portfolio_id", -1) == i)) {
                        Portfolio p = new Portfolio();
                        p.putExtra("my_portfolio_id", i);
                        p.putExtra("my_portfolio_name", getString(R.string.portfolio_default_name) + (i + 1));
                        p.putIntegerArrayListExtra("my_portfolio_list", new ArrayList<Integer>());
                        portfolios.add(i, p);
                    }
                }
                onQuoteRefreshed();
                break;
            case 300:
                ArrayList<HeadlineIntent> headlines = response.getParcelableArrayListExtra("body");
                // The news indicator is set only when the first headline belongs to the quote on
                // screen. A failed reply or an empty list clears the indicator text.
                if(response.getIntExtra("status", 5) == 0 && !headlines.isEmpty()) {
                    HeadlineIntent headline = headlines.get(0);
                    if (headline.getIntExtra("stock_code", 0) == lastQuoteCode) {
                        int tag = headline.getIntExtra("news_indicator", 0);
                        ((MainActivity) getActivity()).setNewsIndicatorText("" + tag);
                    }
                } else {
                    ((MainActivity)getActivity()).setNewsIndicatorText("");
                }
                break;
            default:
        }
    }

    @Override
    public boolean onCodeSelected(int code) {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(!(((MainActivity)getActivity()).hasFullAccess())) {
            return true;
        }

        int previousSelected = selectedCode;

        selectedCode = code;

        if(Util.isInvalidIndex(selectedCode)) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", selectedCode);
            pushPage(73, bundle);
        } else {
            // The tab is reset before resubscribing. Then the new code's two feeds are requested,
            // and the old code's feeds are dropped only when the code actually changed, so
            // reselecting the same code keeps its subscription.
            resetTab(0);

            PairedFlagIntent request;
            request = getRequest(0);
            request.putExtra("code", selectedCode);
            ((MainActivity)getActivity()).sendRequest(request, quoteListener);
            request = getRequest(1);
            request.putExtra("code", selectedCode);
            ((MainActivity)getActivity()).sendRequest(request, quoteListener);

            if(previousSelected != selectedCode) {
                PairedFlagIntent delStream = getRequest(4);
                delStream.putExtra("code", previousSelected);
                ((MainActivity) getActivity()).sendRequest(delStream, quoteListener);
                delStream = getRequest(5);
                delStream.putExtra("code", previousSelected);
                ((MainActivity) getActivity()).sendRequest(delStream, quoteListener);
            }

            // Scrolls back to the top and blanks both web panels with progress bars showing. The
            // new pages load only after the scroll listener sees enough scrolling, once case 16
            // has cleared the loaded flags.
            scrollView.smoothScrollTo(0,0);
            webProgress.setVisibility(View.VISIBLE);
            subWebView.loadUrl("about:blank");
            webProgressSub2.setVisibility(View.VISIBLE);
            subChartWebView.loadUrl("about:blank");
            updateSelectedPage();
        }
        return true;
    }

    @Override
    protected void loadBinaryData() {
        if(chartController != null) {
            if (chartController.isRunning())
                chartController.stop();
        }

        if(chartController != null) {
            chartController.destroy();
            chartController = null;
        }
        chartController = new ChartController(getActivity()) {
            @Override
            public void refresh() {
                // refresh may be called after the fragment has left the screen. Drawing is skipped
                // unless the fragment is added, resumed and not being removed or detached.
                if(!isAdded() || !isResumed() || isRemoving() || isDetached()) {
                    return;
                }

                Util.logMessage("ChartController", "chart ack: " + selectedCode);
                // The chart is drawn for selectedCode read at refresh time. The previous-close
                // line comes from quoteData, so this path expects a quote to have arrived.
                int code = selectedCode;
                chartView.selectFirstSeries();
                chartView.load(getActivity(), getChartInfo(code));
                chartView.setXData(getSeries(code));
                chartView.setYData(getChartData(code));
                chartView.setSpacingHint(getLastPrice(code));
                chartView.setLowValue(getMinPrice(code));
                chartView.setHighValue(getMaxPrice(code));
                chartView.setPreCloseValue(quoteData.getFloatExtra("prev_close", 0));
                chartView.refreshChart();

                progressBarChart.setVisibility(View.GONE);
            }
        };
        chartController.setChartType(Criteria.UpdateMode.LIVEUPDATE);
        chartController.start();
        chartController.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        chartController.getViewManager().flushViews();
        // When a quote is already cached, for example after the view is recreated, the chart
        // starts loading that code at once instead of waiting for the next snapshot.
        if(quoteData != null) {
            chartController.clear();
            chartController.loadCodesByIndex(quoteData.getIntExtra("code", 0));
        }
        if(!liveEnabled) {
            if (quoteData != null) {
                fillPerfInfo(quoteData);
                updateWeekRangeBadge(quoteData);
            }
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.putExtra("language", language);

        switch(type) {
            case 0:
                request.setParts(0x10, 0x00);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 1);
                return request;
            case 1:
                request.setParts(0x10, 0x00);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 3);
                return request;
            case 4:
                request.setParts(0x10, 0x00);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 5);
                return request;
            case 5:
                request.setParts(0x10, 0x00);
                request.putExtra("quality", 3);
                request.putExtra("ten_depth", config != null && config.getBooleanExtra("ten_depth", false));
                request.putExtra("feed_message", 7);
                return request;
            case 2:
                request.setParts(0xC4, 0x00);
                request.putExtra("type_id", 0);
                return request;
            case 7:
                request.setHighPart(308);
                MainActivity a = (MainActivity)getActivity();
                // Without a launch intent the literal string "null" is sent as the member id, not
                // a Java null.
                String memberId = "null";
                if(a.hasLaunchIntent()) {
                    memberId = a.getUserSession().getStringExtra("member_id");
                }
                request.putExtra("member_id", memberId);
                return request;
            case 6:
                request.setHighPart(300);
                return request;
            case 3:
                request.setHighPart(352);
                request.putExtra("quality", 0);
                return request;
            default: return null;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_teletext_bid_ask, container, false);

        addPanelButton = root.findViewById(R.id.button_add_panel);
        aButton = root.findViewById(R.id.button_a_button);
        shHkButton = root.findViewById(R.id.button_sh_hk_button);

        lastFlashGreen = root.findViewById(R.id.view_last_data_flash_green);
        lastFlashRed = root.findViewById(R.id.view_last_data_flash_red);

        bidFlashGreen = root.findViewById(R.id.view_bid_data_flash_green);
        bidFlashRed = root.findViewById(R.id.view_bid_data_flash_red);

        askFlashGreen = root.findViewById(R.id.view_ask_data_flash_green);
        askFlashRed = root.findViewById(R.id.view_ask_data_flash_red);

        progressBarChart = root.findViewById(R.id.progress_bar_chart);

        lastLabel = root.findViewById(R.id.text_view_last_label);
        nameText = root.findViewById(R.id.text_view_name);
        inputText = root.findViewById(R.id.text_view_input);
        lastPriceText = root.findViewById(R.id.text_view_last_price);
        changeText = root.findViewById(R.id.text_view_rise_drop);
        bidPriceText = root.findViewById(R.id.text_view_bid_price);
        askPriceText = root.findViewById(R.id.text_view_ask_price);
        emptyBubbleButton = root.findViewById(R.id.view_empty_bubble_popup_button);
        bubblePopupButton = root.findViewById(R.id.image_view_bubble_popup_button);
        auctionText = root.findViewById(R.id.text_view_auction);
        leftQuotePanel = root.findViewById(R.id.layout_left_quote_panel);
        bidBg = root.findViewById(R.id.view_bid_bg);
        askBg = root.findViewById(R.id.view_ask_bg);
        priceArrow = root.findViewById(R.id.image_view_price_arrow);
        dividendLayout = root.findViewById(R.id.layout_dividend_history);
        dividendHeaderText = root.findViewById(R.id.text_view_dividend_history_header);

        // Row ids in display order. A view that is not found leaves its slot null and is skipped
        // by the colour setup.
        int[] quoteIds = new int[]{
                R.id.quote_item_101, R.id.quote_item_102, R.id.quote_item_103,
                R.id.quote_item_104, R.id.quote_item_105, R.id.quote_item_106,
                R.id.quote_item_107
        };
        for(int i = 0; i < quoteItemViews.length; i++) {
            quoteItemViews[i] = root.findViewById(quoteIds[i]);
            if(quoteItemViews[i] != null) {
                quoteItemViews[i].setTextColorLeft(getResources().getColor(ResourceIdSets.defaultTextColors[Util.themeIndex]));
                quoteItemViews[i].setTextColorRight(getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
            }
        }

        quotePager = root.findViewById(R.id.view_pager_bid_ask);

        clickableArea = root.findViewById(R.id.view_clickable_area);
        weekRangeBadge = root.findViewById(R.id.text_view_52_weeks);
        quoteTab = root.findViewById(R.id.text_view_quote);
        bidAskTab = root.findViewById(R.id.text_view_bid_ask);

        keypadShortcut = root.findViewById(R.id.image_view_keypad_shortcut);
        keypadShortcutCover = root.findViewById(R.id.image_view_keypad_shortcut_cover);

        scrollView = root.findViewById(R.id.scroll_view);

        webContainer = root.findViewById(R.id.layout_webview_container);
        webProgress = root.findViewById(R.id.progress_bar_webview);
        subWebView = root.findViewById(R.id.web_view_sub_content);

        webContainer2 = root.findViewById(R.id.layout_webview_container_2);
        webProgressSub2 = root.findViewById(R.id.progress_bar_webview_2);
        subChartWebView = root.findViewById(R.id.web_view_sub_chart);

        contentContainer = root.findViewById(R.id.layout_content_contaienr);
        // Posted so it runs after layout, when the scroll view's height is known. Making the
        // content block exactly one viewport tall is what gives the scroll listener's thresholds
        // (height-50 and height) their meaning.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                contentContainer.getLayoutParams().height = scrollView.getHeight();
            }
        });

        floatingSymbolText = root.findViewById(R.id.text_view_floating_symbol);
        // Registers the bubble popup as tab 0, toggled by bubblePopupButton. Tab positioning and
        // reset come back through prepareTab and onTabReset.
        initTabs(root.findViewById(R.id.bubble_popup_1), null, bubblePopupButton, null);

        return root;
    }

    @Override
    protected void initViews(View root) {
        delayHandler = new Handler();
        if (pagerAdapter == null) {
            pagerAdapter = new TeletextPagerAdapter(getActivity(), this, this, preferences, config, this, this);
        }
        pagerAdapter.setUpgradeListener(this);

        retryHandler = new Handler();

        if(chartView == null)
            chartView = new TimeLineChart(getActivity(), null);

        if (quoteData != null) {
            updateNominalLabels(quoteData);
            bindQuote(quoteData);
            showDividendHistory(quoteData);
            pagerAdapter.clearTradeTicker();
            pagerAdapter.updateQuote(quoteData);
            pagerAdapter.updateBidQueue(quoteData);
            pagerAdapter.updateAskQueue(quoteData);
        }
    }

    /**
     * Called by the clock runnable at the start of each minute. It only asks the pager adapter to
     * redraw its quote page.
     */
    public void refreshTime() {
        pagerAdapter.refreshQuote();
    }

    private View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        firstLoad = true;
        preferences = ((MainActivity)getActivity()).getAppSettings();
        teletextIntent = ((MainActivity)getActivity()).getChartSettings();
        language = preferences.getIntExtra("language", 0);
        realtimeUpdate = preferences.getIntExtra("data_update_mode", 1) == 1;

        if (preferences.getIntegerArrayListExtra("latest_search") == null ||
                preferences.getIntegerArrayListExtra("latest_search").size() <= 0) {
            preferences.addLatestSearch(lastQuoteCode);
            preferences.putExtra("last_quote", lastQuoteCode);
            AppSettingsStore.saveLatestSearch(getActivity(), preferences);
            selectedCode = lastQuoteCode;
        } else {
            lastQuoteCode = preferences.getIntExtra("last_quote", 1);
            selectedCode = lastQuoteCode;
        }
        if(arguments != null)
            selectedCode = arguments.getInt("code", 1);
        config = ((MainActivity)getActivity()).getUserSession();

        tempPortfolio = AppSettingsStore.loadGroupedMyPortfolioHk(getContext());
    }

    /**
     * Reports which pager page is showing by joining the placeholder text for the current access
     * level and language with "teletextquote" (page 0) or "teletextbidask" (any other page).
     */
    public void updateSelectedPage() {
        String mSpecificPage = (preferences.getIntExtra("teletext_bid_ask_selected_page", 0) == 0 ?
                "teletextquote" : "teletextbidask");

        MainActivity activity = (MainActivity)getActivity();
        int language = activity.getAppSettings().getIntExtra("language", 0);

        String eventUrl = activity.getPlaceholderText(activity.hasFullAccess(), language) + mSpecificPage;

        activity.onPopupDismissed(eventUrl);
    }

    @Override
    public void onEventClick(int use, View sender) {
        if(use == 33) {
            if(pendingCodeSwitch) {
                pendingCodeSwitch = false;
                onCodeSelected(previousCode);
            } else
                super.onEventClick(22, sender);
        }
        super.onEventClick(use, sender);
    }

    private boolean pendingCodeSwitch = false;

    /**
     * Switches code while remembering the current one, so that a following event 33 can undo the
     * switch.
     */
    public void switchToCode(int code) {
        pendingCodeSwitch = true;
        previousCode = lastQuoteCode;
        onCodeSelected(code);
    }

    @Override
    protected void bindListeners(View root) {
        MainActivity a = (MainActivity) getActivity();
        // The pager adapter must already exist here, so initViews has to run before this method.
        pagerAdapter.setTradingSession(a.getAppInfo());
        ((ViewGroup) root.findViewById(R.id.layout_chart)).addView(chartView.initChart(getActivity()));
        ((ViewGroup) root.findViewById(R.id.layout_chart)).setOnClickListener(this);

        quotePager.setAdapter(pagerAdapter);
        quotePager.setOnPageChangeListener(this);

        inputText.setOnClickListener(this);
        addPanelButton.setOnClickListener(this);
        bidBg.setOnClickListener(this);
        askBg.setOnClickListener(this);
        dividendLayout.setOnClickListener(this);
        quoteTab.setOnClickListener(this);
        bidAskTab.setOnClickListener(this);
        clickableArea.setOnClickListener(this);
        aButton.setOnClickListener(this);

        // The keypad shortcut gets a click listener only when enabled. When disabled it stays gone
        // and cannot be tapped.
        if(preferences.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(View.VISIBLE);
            keypadShortcut.setOnClickListener(this);
            keypadShortcutCover.setVisibility(View.VISIBLE);
        } else {
            keypadShortcut.setVisibility(View.GONE);
            keypadShortcutCover.setVisibility(View.GONE);
        }

        bubblePopupButton.setOnClickListener(this);
        bubblePopupButton.setTag(0);

        // Used only by the chart web view. Scroll gestures are reported as handled, and a
        // confirmed single tap is turned into a click on the native chart layout, which opens the
        // full chart page.
        this.gestureDetector = new GestureDetector(
                getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                getView().findViewById(R.id.layout_chart).performClick();
                return true;
            }
        });

        // Returning true for ACTION_MOVE consumes drags, so the money-flow page does not scroll by
        // itself. Other touch actions still reach the web view.
        subWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        subWebView.getSettings().setJavaScriptEnabled(true);
        subWebView.getSettings().setUseWideViewPort(true);
        subWebView.getSettings().setLoadWithOverviewMode(true);
        subWebView.getSettings().setSavePassword(false);
        subWebView.setWebViewClient(webViewClient);

        subChartWebView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        subChartWebView.getSettings().setJavaScriptEnabled(true);
        subChartWebView.getSettings().setUseWideViewPort(true);
        subChartWebView.getSettings().setLoadWithOverviewMode(true);
        subChartWebView.getSettings().setSavePassword(false);
        subChartWebView.setWebViewClient(webViewClient);

        // Runs after JavaScript is enabled on both views, through the shared Util helper.
        Util.removeJsInterfaces(subWebView);
        Util.removeJsInterfaces(subChartWebView);

        // Shows the floating symbol once the header has scrolled out of view (50 px before the
        // content block's end). Each web panel loads its URL for lastQuoteCode the first time a
        // threshold is passed: 100 px for money flow, and past the full content block for the mini
        // chart. The flags stop reloads until a code switch clears them.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                floatingSymbolText.setVisibility((scrollY > (contentContainer.getHeight()-50)) ? View.VISIBLE : View.GONE);
                if(!subWebLoaded && scrollY > 100) {
                    subWebLoaded = true;
                    String url = Util.buildMoneyFlowUrl(!(((MainActivity)getActivity()).hasFullAccess()), preferences, lastQuoteCode);
                    Util.logInfo(className, "loading url... " + url);
                    subWebView.loadUrl(url);
                }
                if(!subChartLoaded && (scrollY > contentContainer.getHeight())) {
                    subChartLoaded = true;
                    String url = Util.buildMiniChartUrl(!(((MainActivity)getActivity()).hasFullAccess()), preferences, lastQuoteCode);
                    Util.logInfo(className, "loading url... " + url);
                    subChartWebView.loadUrl(url);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onQueueEvent(int[] codes) {

    }

    /**
     * Sets the bubble button, price label and auction marker from the quote's flags. The bubble
     * button is hidden only when both "is_cas_eligible" and "is_vcm_eligible" are "X".
     */
    public void updateNominalLabels(MarketStatusIntent quote) {
        if(quote == null)
            return;

        if("X".equals(quote.getStringExtra("is_cas_eligible")) && "X".equals(quote.getStringExtra("is_vcm_eligible"))) {
            bubblePopupButton.setVisibility(View.GONE);
        } else {
            bubblePopupButton.setVisibility(View.VISIBLE);
        }

        // Nominal type "C" labels the price as a closing price with the auction marker hidden.
        // Otherwise the marker shows only when CAS or POS eligibility comes with a positive
        // reference price, and an unparsable price counts as 0.
        if("C".equals(quote.getStringExtra("nominal_type"))) {
            lastLabel.setText(getContext().getString(R.string.closing_price)+"("+Util.getCurrencyName(getActivity(), quote.getStringExtra("currency"))+")");
            auctionText.setVisibility(View.INVISIBLE);
        } else {
            if((quote.isCasEligible() && Util.parseDoubleOr(quote.getStringExtra("cas_reference_price"), 0d) > 0)
                    || (quote.isPosEligible() && Util.parseDoubleOr(quote.getStringExtra("pos_reference_price"), 0d) > 0)) {
                lastLabel.setText(getContext().getString(R.string.quote_last)+"("+Util.getCurrencyName(getActivity(), quote.getStringExtra("currency"))+")");
                auctionText.setVisibility(View.VISIBLE);
            } else {
                lastLabel.setText(getContext().getString(R.string.quote_last)+"("+Util.getCurrencyName(getActivity(), quote.getStringExtra("currency"))+")");
                auctionText.setVisibility(View.INVISIBLE);
            }
        }

        // When selectTab returns true, the keypad shortcut and its cover are hidden while the
        // bubble button is selected, so they don't overlap the open popup.
        if(selectTab(0, quote)) {
            keypadShortcut.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            keypadShortcutCover.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        preferences.putExtra("teletext_bid_ask_selected_page", position);
        updateSelectedPage();
    }

    @Override
    protected void prepareTab(int position) {
        contentContainer.post(() -> TeletextQuoteFragment.this.positionBubblePopup(position));
    }

    @Override
    protected void onTabReset(int position) {
        if (preferences.getBooleanExtra("is_show_keypad_shortcut", true)) {
            keypadShortcut.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
            keypadShortcutCover.setVisibility(bubblePopupButton.isSelected() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onColumnsChanged(int[] symbols) {

    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        // Handles clicks from this fragment's views and from popups it inflates, which all pass
        // this fragment as their listener.
        switch (v.getId()) {
            case R.id.text_view_input:
                ((MainActivity) getActivity()).showPickerDialog((TextView) v, this, 6, false, StockInputDialogFragment.InputMode.VISIBLE_PASSWORD);
                break;
            case R.id.image_view_keypad_shortcut:
                inputText.performClick();
                break;
            // The two tab labels and the pager are kept in sync. Each branch sets both labels'
            // backgrounds and colours, and moves the pager without animation only if it is on the
            // other page.
            case R.id.text_view_quote:
                quoteTab.setBackgroundResource(ResourceIdSets.leftTabSelectedBackgrounds[Util.themeIndex]);
                bidAskTab.setBackgroundResource(ResourceIdSets.rightTabUnselectedBackgrounds[Util.themeIndex]);
                quoteTab.setTextColor(getResources().getColor(ResourceIdSets.selectedTabTextColors[Util.themeIndex]));
                bidAskTab.setTextColor(getResources().getColor(ResourceIdSets.unselectedTabTextColors[Util.themeIndex]));
                if(quotePager.getCurrentItem() != 0)
                    quotePager.setCurrentItem(0, false);
                break;
            case R.id.text_view_bid_ask:
                quoteTab.setBackgroundResource(ResourceIdSets.leftTabUnselectedBackgrounds[Util.themeIndex]);
                bidAskTab.setBackgroundResource(ResourceIdSets.rightTabSelectedBackgrounds[Util.themeIndex]);
                quoteTab.setTextColor(getResources().getColor(ResourceIdSets.unselectedTabTextColors[Util.themeIndex]));
                bidAskTab.setTextColor(getResources().getColor(ResourceIdSets.selectedTabTextColors[Util.themeIndex]));
                if(quotePager.getCurrentItem() != 1)
                    quotePager.setCurrentItem(1, false);
                break;
            // The shared area toggles between the two tabs by clicking whichever one is not
            // showing.
            case R.id.view_clickable_area:
                if(quotePager.getCurrentItem() == 0) {
                    bidAskTab.performClick();
                } else {
                    quoteTab.performClick();
                }
                break;
            // Opens the order page (503) with the displayed price. Tapping the ask side sets
            // is_buy true and the bid side false. Nothing happens before the first quote arrives.
            case R.id.view_bid_bg:
            case R.id.view_ask_bg:
                if(quoteData != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("market_position", 0);
                    bundle.putInt("code", Math.abs(lastQuoteCode));
                    bundle.putBoolean("is_buy", v.getId() == R.id.view_ask_bg);
                    bundle.putString("order_price", (v.getId() == R.id.view_bid_bg ? bidPriceText : askPriceText).getText().toString());
                    ((MainActivity) getActivity()).openPageWithBundle(503, bundle);
                }
                break;
            case R.id.button_upgrade_user:
                Bundle bundle = new Bundle();
                String url = AppUrls.regPaidUrls[preferences.getIntExtra("language", 0)];
                // The "is_tablet" string resource acts as a device flag. On tablets
                // "?enableviewport=0" is appended to the registration URL.
                bundle.putString("message", getString(R.string.is_tablet).equalsIgnoreCase("true") ? url + "?enableviewport=0": url);
                activity.handleFullScreenRequest(52, bundle,
                        R.id.container_landing);
                break;
            case R.id.button_dividend_history_more:
                ((MainActivity)getActivity()).dismissPopup();
                preferences.putExtra("search_dividend_history", quoteData.getIntExtra("code", 0));
                ((MainActivity)getActivity()).openPage(21);
                break;
            case R.id.layout_dividend_history:
                // Builds the dividend popup with one indicator dot per record. The first dot is
                // disabled to mark page 1, and with fewer than two records the dots are hidden.
                // The pager listener keeps dots and text in step afterwards.
                if(dividendHistory == null || dividendHistory.size() == 0)
                    break;
                View dividendHistoryView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_view_pager_dividend_history, null, false);
                dividendHistoryView.findViewById(R.id.button_dividend_history_more).setOnClickListener(this);
                ViewPager dividendPager = dividendHistoryView.findViewById(R.id.view_pager_dividend_history);
                dividendPager.setOnPageChangeListener(dividendPageListener);
                dividendPager.setAdapter(new DividendPagerAdapter(dividendHistory));
                ViewGroup pagerIndicatorsContainer = dividendHistoryView.findViewById(R.id.layout_pager_indicator);
                pagerIndicators = new View[dividendHistory.size()];
                for(int i = 0; i < dividendHistory.size(); i++) {
                    View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.view_pager_indicator, pagerIndicatorsContainer, false);
                    LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams)indicator.getLayoutParams();
                    indicatorParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    indicatorParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    indicator.setLayoutParams(indicatorParams);
                    pagerIndicators[i] = indicator.findViewById(R.id.view_indicator);
                    pagerIndicators[i].setEnabled(true);
                    pagerIndicatorsContainer.addView(indicator);
                }
                pagerIndicatorText = dividendHistoryView.findViewById(R.id.text_view_pager_indicator);
                pagerIndicatorText.setText(getString(R.string.quote_dividend_page_indicator, "1"+"/"+pagerIndicators.length));
                Util.logMessage(className, "mDividendHistory.size: "+dividendHistory.size());
                if(dividendHistory.size() < 2) {
                    pagerIndicatorsContainer.setVisibility(View.GONE);
                } else {
                    pagerIndicators[0].setEnabled(false);
                }

                String adjustedSymbol = nameText.getText().toString()+" "+Util.formatNumberNoGrouping(dividendHistory.get(0).getIntExtra("code", 0), 5, false);
                ((MainActivity)getActivity()).showPopupMenu(dividendLayout, adjustedSymbol, dividendHistoryView);
                int language = ((MainActivity)getActivity()).getAppSettings().getIntExtra("language", 0);
                String eventUrl = ((MainActivity)getActivity()).getPlaceholderText(((MainActivity)getActivity()).hasFullAccess(), language) + "event_countdown";
                ((MainActivity)getActivity()).onPopupDismissed(eventUrl);
                break;
            case R.id.button_add_panel:
                ((MainActivity)getActivity()).dismissPopup();

                // Adds the saved "last_quote" code to the front of the grouped portfolio. The
                // portfolio is saved and resubscribed only when the code is new, and nothing is
                // added once the activity already holds 200 or more portfolio symbols.
                if(tempPortfolio == null)
                    break;
                if(activity.getPortfolioSymbols().size() >= 200) {
                    Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_over_200_stocks), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (this.quoteData != null) {
                    int previousCode = preferences.getIntExtra("last_quote", 1);
                    if(!tempPortfolio.getIntegerArrayListExtra("my_portfolio_list").contains(previousCode)) {
                        tempPortfolio.getIntegerArrayListExtra("my_portfolio_list").add(0, previousCode);
                        tempPortfolio.putExtra("is_temp", false);
                        AppSettingsStore.saveGroupedMyPortfolioHk(getContext(), tempPortfolio);
                        subscribePortfolioSymbols(tempPortfolio.getIntegerArrayListExtra("my_portfolio_list"));
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_add), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.cms_watchlist_portfolio_my_portfolio_added), Toast.LENGTH_SHORT).show();
                    }
                    onQuoteRefreshed();
                }
                break;

            case R.id.button_a_button:
                // Stores shCode as the latest A-share search, then opens the A-share page chosen
                // by "default_quote_type". Type 0 opens page 72 if the last access was 1 and page
                // 73 otherwise, type 1 opens 72, type 2 opens 73, and any other value opens
                // nothing.
                preferences.addAShareLatestSearch(shCode);
                preferences.putExtra("last_quote_sh", shCode);
                AppSettingsStore.saveLatestSearchSh(activity, preferences);

                int quoteType = preferences.getIntExtra("default_quote_type", 2);
                switch (quoteType) {
                    case 0:
                    {
                        if (preferences.getIntExtra("last_access_quote", 2) == 1) {
                            activity.openPage(72);
                        } else {
                            activity.openPage(73);
                        }
                        break;
                    }
                    case 1:
                        activity.openPage(72);
                        break;
                    case 2:
                        activity.openPage(73);
                        break;
                }
                break;

            case R.id.button_sh_hk_button:
                activity.openPage(86);
                break;

            case R.id.button_popup_add_portfolio_confirm:
            case R.id.button_popup_add_portfolio_cancel:
                popupDialog.dismiss();
                break;

            case R.id.button_add_price_alert:
                ((MainActivity)getActivity()).dismissPopup();

                // When the like gate is switched on and the user has not liked, the price-alert
                // page opens instead of an alert.
                if(activity.getAppInfo() != null && activity.getAppInfo().getBooleanExtra("is_facebook_like_on", false)) {
                    if(!preferences.getBooleanExtra("price_alert_facebook_like", false)) {
                        activity.openPriceAlertPage();
                        break;
                    }
                }

                // Until the user agrees to the reminder once, the agreement is asked first.
                // Agreeing saves the flag and opens the alert for lastQuoteCode, so later taps
                // skip the dialog.
                if(!preferences.getBooleanExtra("price_alert_agree_reminder", false)) {
                    dialog = Util.buildConfirmDialog(getActivity(),
                            getString(R.string.price_alert_reminder_message),
                            getString(R.string.price_alert_reminder_agree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preferences.putExtra("price_alert_agree_reminder", true);
                                    AppSettingsStore.savePriceAlertAgreeReminder(getActivity(), preferences);
                                    ((MainActivity) getActivity()).showTempPriceAlert(null, 0, null, true, lastQuoteCode);
                                }
                            },
                            getString(R.string.price_alert_reminder_disagree), null);
                    dialog.show();
                    break;
                }

                activity.showTempPriceAlert(null, 0, null, true, lastQuoteCode);
                break;

            case R.id.image_view_bubble_popup_button:

                // Toggles the bubble popup. When opened, it shows VCM details during a VCM
                // cooling-off period at the offset clock time, and CAS/POS details otherwise. This
                // needs quoteData, which the button only gets once a quote has arrived.
                v.setSelected(!v.isSelected());
                if(v.isSelected()) {
                    prepareTab(0);
                    if(this.quoteData.isInVcmCoolingOff(Util.currentTimeWithOffset()) ) {
                        getTabHolder(0).showVcm();
                    } else {
                        getTabHolder(0).showCasPos();
                    }
                } else if (preferences.getBooleanExtra("is_show_keypad_shortcut", true)) {
                    keypadShortcut.setVisibility(View.VISIBLE);
                    keypadShortcutCover.setVisibility(View.VISIBLE);
                }
                getTabHolder(0).setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);

                break;
            case R.id.button_popup_confirm:
                if(dialog != null)
                    dialog.dismiss();
                break;
            case R.id.button_popup_cancel:
                if(dialog != null)
                    dialog.dismiss();
                break;

            case R.id.button_quote_calculator_11:
            case R.id.button_quote_calculator_12:
            case R.id.button_quote_calculator_13:
            case R.id.button_quote_calculator_14:
                if(calculatorFragment == null) {
                    calculatorFragment = new LotPriceCalculatorDialog();
                }
                // Any calculator already registered under the same tag is removed with commitNow
                // before showing again, so the manager never holds two dialogs with one tag. The
                // dialog is then given the current quote.
                if(getActivity().getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName())!=null)
                {
                    LotPriceCalculatorDialog f = (LotPriceCalculatorDialog) getActivity()
                            .getSupportFragmentManager().findFragmentByTag(calculatorFragment.getClass().getCanonicalName());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(f).commitNow();
                }
                calculatorFragment.setArgs(quoteData);
                calculatorFragment.show(getActivity().getSupportFragmentManager(), calculatorFragment.getClass().getCanonicalName());
                break;

            case R.id.layout_chart:
                if(quoteData != null) {

                    // Opens the full chart. Codes for which isInvalidIndex is true are saved as
                    // "stock_id_sh" and open page 75, and all others are saved as "stock_id" and
                    // open page 8.
                    int code = quoteData.getIntExtra("code", 1);
                    if (Util.isInvalidIndex(code)) {
                        teletextIntent.putExtra("stock_id_sh", "" + code);
                        AppSettingsStore.saveStockIds(getActivity(), teletextIntent);
                        ((MainActivity)getActivity()).openPage(75);
                    } else {
                        teletextIntent.putExtra("stock_id", "" + code);
                        AppSettingsStore.saveStockIds(getActivity(), teletextIntent);
                        ((MainActivity)getActivity()).openPage(8);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        if(chartController != null) {
            chartController.destroy();
            chartController = null;
        }
        resetTab(0);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MainActivity activity = (MainActivity)getActivity();
        activity.dismissPopup();
        ArticleItem item = (ArticleItem)activity.getMessageList().get(position);
        Bundle params = new Bundle();
        params.putString("message", item.getStringExtra("url"));
        params.putString("main_title", item.getStringExtra("name"));
        int language = activity.getAppSettings().getIntExtra("language", 0);
        String eventUrl = activity.getPlaceholderText(activity.hasFullAccess(), language) + "trade_" + item.getIntExtra("id", 0);
        activity.onPopupDismissed(eventUrl);
        activity.openPageWithBundle(57, params);
    }

    @Override
    public void onPause() {
        delayHandler.removeCallbacks(clockRunnable);
        if(chartController != null) {
            if (chartController.isRunning())
                chartController.stop();
        }
        if(popupDialog != null) popupDialog.dismiss();
        if(suspensionDialog != null) suspensionDialog.dismiss();

        // unsubscribe Quote and Trade
        PairedFlagIntent delStream = getRequest(4);
        delStream.putExtra("code", selectedCode);
        ((MainActivity) getActivity()).sendRequest(delStream, quoteListener);
        delStream = getRequest(5);
        delStream.putExtra("code", selectedCode);
        ((MainActivity) getActivity()).sendRequest(delStream, quoteListener);

        super.onPause();
        if(calculatorFragment != null)
            calculatorFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 86400000 ms is 24 hours. The keypad shortcut cover plays its attention animation at most
        // once per day, and the time is saved as soon as it starts.
        long timestamp = preferences.getLongExtra("keypad_shortcut_show_timestamp", 0);
        long now = Util.currentTimeWithOffset();
        if(now - timestamp > 86400000) {
            // Change state to visible
            keypadShortcutCover.setVisibility(View.VISIBLE);
            Animation blingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_set_keypad_bling);
            keypadShortcutCover.setAnimation(blingAnimation);
            blingAnimation.start();
            blingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    keypadShortcutCover.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            preferences.putExtra("keypad_shortcut_show_timestamp", now);
            AppSettingsStore.saveKeypadShortcutShowTimestamp(getActivity(), preferences);
        } else {
            keypadShortcutCover.setVisibility(View.GONE);
        }

        // Restarts the one-second clock that onPause stopped, restores the saved tab by clicking
        // it, then subscribes to selectedCode and reloads portfolios.
        delayHandler.postDelayed(clockRunnable, 1000);
        if(preferences.getIntExtra("teletext_bid_ask_selected_page", 0) == 0) {
            quoteTab.performClick();
        } else {
            bidAskTab.performClick();
        }
        requestQuoteData(selectedCode);
        requestPortfolios();
        scrollView.scrollTo(0,0);
    }

    @Override
    public boolean canRequest(PairedFlagIntent request) {
        if(request.getHighPart() == 308) {
            return super.canRequest(request);
        }
        return super.canRequest(request) &&
                (request.getHighPart() == 232 || request.getHighPart() == 196 ||
                        request.getHighPart() == 300 || request.getHighPart() == 352 ||
                        (((request.getIntExtra("feed_message", -1) == 1 || request.getIntExtra("feed_message", -1) == 7 ||
                                request.getIntExtra("feed_message", -1) == 3 || request.getIntExtra("feed_message", -1) == 5 ||
                                request.getIntExtra("feed_message", -1) == 6) &&
                                request.getIntExtra("code", 0) == selectedCode)));
    }

    /**
     * Stores the feed callback and optional arguments. A "code" entry in the arguments chooses the
     * first code requested.
     */
    public TeletextQuoteFragment(TaskCallback quoteListener, Bundle arguments) {
        this.quoteListener = quoteListener;
        this.arguments = arguments;
    }
}
