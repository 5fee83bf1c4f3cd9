/*
 * Drives a two-page ViewPager for one security quote. Page 0 shows labelled quote fields. Page 1
 * shows bid and ask depth, a trade ticker and a second field list. instantiateItem inflates each
 * page and keeps its child views in fields; the update methods later write into those fields, so
 * they need the pages to exist first. Streaming responses arrive in onResponse, which sends each
 * feed and response code to the quote, queue or ticker update. The last quote is cached so setting
 * toggles, the ten-depth button and refreshQuote can redraw without new data.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.fragment.TeletextQuoteFragment;
import app.model.AccountInfo;
import app.model.AppInfoIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;
import com.valletro.mwinner.view.QuoteItemView;
import com.valletro.mwinner.view.TradeItemView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TeletextPagerAdapter extends PagerAdapter implements TaskCallback, OnClickListener {

    //region Constants
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The static formatters are shared by every adapter instance. dayMonthFormat turns the parsed
     * short-sell time into day/month text, which updateQuote appends in parentheses to the
     * short-sell row labels. timeFormat, above it, parses session bounds and the current time as
     * times of day in tradingVolumeRatio.
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    /**
     * isoDateFormat and fullDateFormat work as a pair to convert the last trade date. The incoming
     * string is parsed with the day-first pattern and formatted again year first, so dd/MM/yyyy
     * input is shown as yyyy/MM/dd.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    //endregion

    //region Members
    private final String className = getClass().getCanonicalName();
    /**
     * The Context is held weakly so the adapter does not keep it reachable by itself. The update
     * methods call get() each time they need resources, colours or strings. instantiateItem uses
     * the container's own context for inflation and row colours.
     */
    private WeakReference<Context> contextRef;
    /**
     * Handed to the bid queue view when page 1 is instantiated; the adapter never calls it itself.
     */
    private BidQueueView.BidQueueViewEventListener bidQueueListener;
    /**
     * Handed to the trade ticker view when page 1 is instantiated, in the same way as the bid
     * queue listener.
     */
    private TradeItemView.TradeItemViewEventListener tradeItemListener;
    /**
     * When a clickable underlying row is tapped, onClick calls its switchToCode with the parsed
     * underlying code.
     */
    private TeletextQuoteFragment actionHandler;
    /**
     * Set through setTradingSession. While it is null, tradingVolumeRatio returns 0, so the
     * volume-ratio rows show a zero ratio.
     */
    private AppInfoIntent tradingSession;
    /**
     * A shared settings intent. It is read for the update mode, the hi/lo period and the one-time
     * fade-out flag. It is written when the period switch toggles and when the fade-out flag is
     * used up on page 1.
     */
    private SearchHistoryIntent settings;
    /**
     * Its access_level decides what each update draws. Above 2 gives the full queues and the
     * ticker. Exactly 2 gives the single-depth layout with a flash highlight. Below 2 leaves the
     * sample data that instantiateItem puts behind the upgrade prompt.
     */
    private AccountInfo userProfile;
    /**
     * Holds two layouts, the phone or tablet pair chosen once in the constructor. Its length is
     * the page count, and an index into it is the position handled by instantiateItem: 0 for quote
     * fields, 1 for bid and ask.
     */
    private int[] layoutIds;
    /**
     * Calculator-button clicks on either page are forwarded to this listener from onClick when it
     * is non-null.
     */
    private OnClickListener calculatorListener;
    /**
     * Set through setUpgradeListener; onClick forwards upgrade-button clicks to it.
     */
    private OnClickListener upgradeListener;
    /**
     * The most recent data passed to updateQuote. refreshQuote, the period toggle, the ten-depth
     * toggle and response high part 232 redraw from it. It stays null until the first quote, and
     * every update method returns early on null data, so redraws before then do nothing.
     */
    private MarketStatusIntent lastQuote;
    /**
     * A page 1 view that is bound in instantiateItem. It must exist before updateTradeTicker,
     * clearTradeTicker or the ten-depth click run, because they use it directly.
     */
    private TradeItemView tradeItemView;
    /**
     * Page 1's bid queue. Its row count is switched between 5 and 10 by the ten-depth button, and
     * updateBidQueue reads that count as maxLine.
     */
    private BidQueueView bidQueueView;
    /**
     * Page 1's ask queue. It is kept at the same row count as the bid queue by the ten-depth
     * toggle.
     */
    private AskQueueView askQueueView;
    /**
     * Fifteen slots that match the fifteen item ids bound on page 0. A slot stays null when the
     * inflated layout lacks that id. updateQuote and canRequest treat a non-null slot 0 as the
     * sign that page 0 is ready.
     */
    private QuoteItemView[] quoteItems = new QuoteItemView[15];
    /**
     * Fourteen slots that match the fourteen item ids bound on page 1. The row used for a field
     * depends on quote type, access level and device type, as chosen in updateQuote.
     */
    private QuoteItemView[] bidAskItems = new QuoteItemView[14];
    /**
     * Indexed like quoteItems. Only the indexes given a non-zero id in instantiateItem hold a
     * button. showOnlyButton makes visible the one at the row index where updateQuote wrote the
     * lot size with a dollar amount.
     */
    private Button[] calculatorButtons = new Button[15];
    /**
     * Indexed like bidAskItems. Only indexes 10 and 11 can hold a button, and these match the
     * indexes that updateQuote passes to showOnlyButton for page 1.
     */
    private Button[] bidAskCalculatorButtons = new Button[14];
    /**
     * Toggles between ten-row queues and five-row queues with the ticker. It is visible only when
     * the user profile has ten_depth set.
     */
    private ImageButton tenDepthButton;
    /**
     * True when data_update_mode is 1, which is also the default. It gates row highlighting in the
     * queues and the ticker flash. It is read in the constructor and again on each successful
     * response.
     */
    private boolean realtimeUpdate = true;
    /**
     * Exists only in the tablet page 0 layout. It holds the single period switch that stock quotes
     * use for their combined low-high row.
     */
    private View switchButtonLayout;
    /**
     * The tablet double period switch that ETF quotes use for separate high and low rows. Stock
     * quotes set it invisible; warrant and CBBC quotes hide it together with the single switch.
     */
    private View doubleSwitchButtonLayout;
    /**
     * These labels sit inside the two switch layouts. On tablets, updateQuote sets them to the
     * one-month or 52-week period strings to match the range shown.
     */
    private TextView switchButtonText;
    private TextView doubleSwitchUpText;
    private TextView doubleSwitchDownText;
    /** View of extra fields in bid ask layout */
    private View itemExtraLayout;
    /**
     * Each access-level branch of updateQuote sets this view and depthSingleLayout to opposite
     * visibilities. The advanced view is shown above level 2, and the single-depth view is shown
     * at level 2.
     */
    private View depthAdvanceLayout;
    /**
     * Holds the first-depth share and order text views and their flash images, which are used by
     * the level-2 paths of the queue updates.
     */
    private View depthSingleLayout;
    /** TextView of first bid depth shares */
    private TextView bidSharesView;
    /** TextView of first bid depth order count */
    private TextView bidOrdersView;
    /** TextView of first ask depth shares */
    private TextView askSharesView;
    /** TextView of first ask depth order count */
    private TextView askOrdersView;
    /** ImageView for data change highlight of first bid depth */
    private ImageView bidFlashView;
    /** ImageView for data change highlight of first ask depth */
    private ImageView askFlashView;
    /** Handler for bid depth flash timeout */
    private Handler bidFlashHandler = new Handler();
    /** Handler for ask depth flash timeout */
    private Handler askFlashHandler = new Handler();
    /** Code of current warrant or CBBC underlying, 0 means none */
    private int underlyingCode;
    /**
     * Clears the highlight that updateBidQueue sets at access level 2. It is posted one second
     * after each such update, and any pending copy is removed first, so only the timer from the
     * latest update fires.
     */
    private Runnable bidFlashReset = new Runnable() {
        @Override
        public void run() {
            // Both the background colour and the icon are cleared because the level-2 update sets
            // both.
            bidFlashView.setBackground(null);
            bidFlashView.setImageDrawable(null);
        }
    };
    /**
     * Ask-side twin of bidFlashReset, posted on askFlashHandler by updateAskQueue at access level
     * 2.
     */
    private Runnable askFlashReset = new Runnable() {
        @Override
        public void run() {
            askFlashView.setBackground(null);
            askFlashView.setImageDrawable(null);
        }
    };
    //endregion

    //region Constructors

    /**
     * Constructor for adapter.
     */
    public TeletextPagerAdapter(Context ctx, BidQueueView.BidQueueViewEventListener bidQueueListener, TradeItemView.TradeItemViewEventListener tradeItemListener, SearchHistoryIntent settings, AccountInfo userProfile, TeletextQuoteFragment actionHandler, OnClickListener calculatorListener) {
        super();
        // The constructor's context is used directly only for the tablet check below. After that
        // it is kept only through this weak reference.
        contextRef = new WeakReference<>(ctx);
        this.bidQueueListener  = bidQueueListener;
        this.tradeItemListener = tradeItemListener;
        this.actionHandler = actionHandler;
        this.settings = settings;
        // Mode 1, or an unset mode, turns on realtime highlighting. Any other value turns off
        // queue highlights and ticker flashes until a later response re-reads the setting.
        this.realtimeUpdate = settings.getIntExtra("data_update_mode", 1) == 1;
        this.userProfile = userProfile;
        // The device check runs once here, so the page layouts never change for this adapter.
        // updateQuote repeats the same check on every call to pick row indexes that match those
        // layouts.
        if (com.valletro.mwinner.Util.isTabletDevice(ctx)) {
            layoutIds = new int[] {R.layout.pager_teletext_quote_hd, R.layout.pager_teletext_bid_ask_hd};
        } else {
            layoutIds = new int[] {R.layout.pager_teletext_quote, R.layout.pager_teletext_bid_ask};
        }
        this.calculatorListener = calculatorListener;
    }

    //endregion

    //region Update quote related

    /**
     * Updates trade ticker, highlight latest trade.
     */
    @UiThread
    private void updateTradeTicker(@Nullable MarketStatusIntent data) {
        // Null data is ignored. Only users above access level 2 get real ticker rows; lower levels
        // keep whatever the page already shows.
        if (data == null) return;
        if (userProfile.getIntExtra("access_level", 0) > 2) {
            // The five arrays are read for rows 0 through maxLine−1 without a length check, so
            // each one must hold at least maxLine entries. The flash step below also needs prices
            // to hold at least two.
            int maxLine = this.tradeItemView.getMaxLine();
            int[] times = data.getIntArrayExtra("trade_ticker_time");
            String[] volumes = data.getStringArrayExtra("trade_ticker_quantity");
            float[] prices = data.getFloatArrayExtra("trade_ticker_price");
            String[] types = data.getStringArrayExtra("trade_ticker_type");
            String[] twoSide = data.getStringArrayExtra("trade_ticker_second");
            // Each row is built in the column order time, quantity, price, type and second-side
            // text. Time and price go through Util.formatNumberWithDoubles; the other columns are
            // shown as received. setRow then replaces row i.
            for (int i = 0; i < maxLine; i++) {
                String[] values = {
                        com.valletro.mwinner.Util.formatNumberWithDoubles(times[i], 4, false, 0, true, 0.0, 0.0, ""),
                        volumes[i],
                        com.valletro.mwinner.Util.formatNumberWithDoubles(prices[i], 1, true, -1, true, 0.0, 0.0, ""),
                        types[i],
                        twoSide[i]
                };
                this.tradeItemView.setRow(i, values);
            }
            // When realtime mode is off, the rows are still rewritten, but no flash is started.
            if (realtimeUpdate) {
                // diff = prices[1] − prices[0], negated when Util.signMultiplier is not 1. A
                // positive result passes 2 to flashRow, a negative one 1 and zero 0.
                // Example: prices[0] = 112.20 and prices[1] = 112.15 with signMultiplier 1 give
                // −0.05, so 1 is passed.
                float diff = prices[1] - prices[0];
                diff *= com.valletro.mwinner.Util.signMultiplier == 1 ? 1 : -1;
                if (diff > 0) {
                    this.tradeItemView.flashRow(2, true);
                } else if (diff < 0){
                    this.tradeItemView.flashRow(1, true);
                } else {
                    this.tradeItemView.flashRow(0, true);
                }
            }
        }
    }

    /**
     * Resets trade ticker.
     */
    @UiThread
    public void clearTradeTicker() {
        // Writes five empty strings into each of maxLine rows, the same column count
        // updateTradeTicker uses. onResponse calls it before a full refresh so that ticker rows
        // from earlier data are gone before the new quote and queues are drawn.
        int maxLine = this.tradeItemView.getMaxLine();
        for (int i = 0; i < maxLine; i++) {
            String[] values = {"", "", "", "", ""};
            this.tradeItemView.setRow(i, values);
        }
    }

    /**
     * Calculate bid ask imbalance of a quote.
     * @return Bid ask imbalance
     */
    @AnyThread
    private float bidAskImbalance(@NonNull MarketStatusIntent data) {
        // Gives the bid surplus as a percentage of combined bid and ask volume. For non-negative
        // totals the result stays between −100 and 100, and a zero sum returns 0 instead of
        // dividing. Example: bid 300,000 and ask 100,000 give (300,000 − 100,000) × 100 / 400,000
        // = 50.
        float bid = data.getFloatExtra("bid_vol_total", 0.0f);
        float ask = data.getFloatExtra("ask_vol_total", 0.0f);
        float sum = bid + ask;
        return sum == 0.0f ? 0.0f: (bid - ask)*100.0f/sum;
    }

    /**
     * Calculate trading volume ratio of a quote.
     * @return Trading volume ratio
     */
    @AnyThread
    private float tradingVolumeRatio(@NonNull MarketStatusIntent data) {
        // Compares today's volume with what the five-day average per-minute volume predicts for
        // the minutes traded so far. Example: sessions 09:30–12:00 and 13:00–16:00 at 14:00 give
        // 150 + 60 = 210 minutes. With a volume of 2,100,000 and an average of 5,000 per minute,
        // the result is 2,100,000 / (210 × 5,000) = 2.0.
        String[] startTimes;
        String[] endTimes;
        long start = 0l;
        long end = 0l;
        long total = 0l;
        float totalTradingHour;
        float fiveDayAvgMinVolume = 0.0f;
        float tradingVolRatio = 0.0f;
        long volume;
        long currentTime;
        SimpleDateFormat fmt;

        // Retrieve trading session (consists of trading start time and end time)
        if (tradingSession == null) return 0.0f;
        // Start and end times are paired by index. The loop runs over startTimes and reads
        // endTimes at the same index, so endTimes must be at least as long.
        startTimes = tradingSession.getStringArrayExtra("trading_start");
        endTimes = tradingSession.getStringArrayExtra("trading_end");
        if (startTimes == null || endTimes == null) return 0.0f;

        // Retrieve 5-day avg. volume minute
        fiveDayAvgMinVolume = data.getFloatExtra("5_day_avg_min_volume", 0.0f);

        // Total trading volume
        volume = data.getLongExtra("volume", 0l);
        // The current time in milliseconds with Util's offset applied. Inside the loop it is
        // reduced to hour and minute so it can be compared with the session bounds.
        currentTime = Util.currentTimeWithOffset();

        // Get total trading hour at this moment
        for (int i = 0; i < startTimes.length; i++) {
            try {
                fmt = timeFormat;
                // Parsing an HH:mm string gives an instant on the formatter's base day, so the
                // bounds carry no date. The current time is formatted to HH:mm and parsed back so
                // that it lands on that same base day. Seconds are dropped, so 14:00:59 counts as
                // 14:00.
                start = fmt.parse(startTimes[i]).getTime();
                end = fmt.parse(endTimes[i]).getTime();
                currentTime = fmt.parse(fmt.format(currentTime)).getTime();
            } catch (ParseException pe) {
                // A session string that cannot be parsed zeroes both bounds. The current time then
                // falls in the finished case, which adds end − start = 0, so that session counts
                // nothing.
                start = end = 0;
            }
            // A session that has not started adds nothing. The session in progress adds only its
            // elapsed part. A finished session adds its full length. The branches are checked in
            // that order.
            if (currentTime < start) {
                continue;
            } else if (start <= currentTime && currentTime < end) {
                total += currentTime - start;
            } else if (end <= currentTime) {
                total += end - start;
            }
        }
        // The long divisions truncate to whole minutes before the value becomes a float. Under one
        // minute of trading gives 0, which keeps the ratio at 0 below.
        totalTradingHour = total/1000/60;    //millis to minute
        // A zero trading time or a missing or zero average leaves the ratio at 0 instead of
        // dividing by zero. The long volume is widened to float for the division.
        if (totalTradingHour > 0 && fiveDayAvgMinVolume > 0) {
            tradingVolRatio = volume/(totalTradingHour*fiveDayAvgMinVolume);
        }
        return tradingVolRatio;
    }

    /**
     * Shows only a specific button from a button array.
     */
    @UiThread
    private void showOnlyButton(Button[] buttons, int index) {
        // Null slots, the indexes without a calculator button, are skipped. Every other button is
        // set GONE except the one at index, so an index that has no button hides them all.
        for (int i = 0; i < buttons.length; i++) {
            View button = buttons[i];
            if (button != null) {
                button.setVisibility(index == i ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Updates ask queue, highlight updated values.
     */
    @UiThread
    public void updateAskQueue(@Nullable MarketStatusIntent data) {
        // Null data is ignored. Above access level 2, all maxLine queue rows are redrawn. At
        // exactly level 2, only the first depth goes to the single-depth text views with a flash.
        // Below 2, nothing is drawn.
        if (data == null) return;
        if (this.userProfile.getIntExtra("access_level", 0) > 2) {
            // maxLine is 5 or 10, following the ten-depth toggle. The share and order arrays must
            // cover that many entries because they are indexed directly.
            int maxLine = this.askQueueView.getMaxLine();
            float[] shares = data.getFloatArrayExtra("ask_shares_queue");
            int[] orders = data.getIntArrayExtra("ask_order_queue");
            for (int i = 0; i < maxLine; i++) {
                // The displayed row text is read before the new values are written, so the
                // comparison is between what is on screen and the newly formatted text.
                String[] oldValues = this.askQueueView.getQueueRow(i);
                String formatShares = Util.formatVolumeShort(shares[i]);
                String formatOrders = Util.formatNumberFixed(orders[i], 0);
                // A row is highlighted only in realtime mode and only when its formatted shares or
                // orders text differs, ignoring case. Example: a change from "5K" to "6K" lights
                // the row. A change too small to alter the short text, or an identical row, does
                // not.
                if (realtimeUpdate && (!oldValues[0].equalsIgnoreCase(formatShares) || !oldValues[1].equalsIgnoreCase(formatOrders))) {
                    this.askQueueView.setRowHighlighted(i, true);
                }
                String[] values = {formatShares, formatOrders};
                this.askQueueView.setRowValues(i, values);
            }
        } else if (this.userProfile.getIntExtra("access_level", 0) == 2) {
            float[] shares = data.getFloatArrayExtra("ask_shares_queue");
            int[] orders = data.getIntArrayExtra("ask_order_queue");
            String formatShares = Util.formatVolumeShort(shares[0]);
            String formatOrders = Util.formatNumberFixed(orders[0], 0);
            this.askSharesView.setText(formatShares);
            this.askOrdersView.setText(formatOrders);
            // The flash colour and icon are looked up by the current theme index on each update.
            // Removing any pending reset before posting a new one keeps the highlight on until one
            // second after the latest update.
            this.askFlashView.setBackgroundColor(contextRef.get().getResources().getColor(ResourceIdSets.flashBackgroundColors[com.valletro.mwinner.Util.themeIndex]));
            this.askFlashView.setImageResource(ResourceIdSets.flashIcons[com.valletro.mwinner.Util.themeIndex]);
            this.askFlashHandler.removeCallbacks(askFlashReset);
            this.askFlashHandler.postDelayed(askFlashReset, 1000);
        }
    }

    /**
     * Updates bid queue, highlight updated values.
     */
    @UiThread
    public void updateBidQueue(@Nullable MarketStatusIntent data) {
        // Mirrors updateAskQueue for the bid side. It uses the bid arrays, bidQueueView and the
        // bid flash view, handler and reset runnable, with the same access-level split.
        if (data == null) return;
        if (this.userProfile.getIntExtra("access_level", 0) > 2) {
            int maxLine = this.bidQueueView.getMaxLine();
            float[] shares = data.getFloatArrayExtra("bid_shares_queue");
            int[] orders = data.getIntArrayExtra("bid_order_queue");
            for (int i = 0; i < maxLine; i++) {
                String[] oldValues = this.bidQueueView.getQueueRow(i);
                String formatShares = Util.formatVolumeShort(shares[i]);
                String formatOrders = Util.formatNumberFixed(orders[i], 0);
                // The highlight rule is the same as on the ask side: realtime must be on and the
                // formatted shares or orders text must have changed.
                if (realtimeUpdate && (!oldValues[0].equalsIgnoreCase(formatShares) || !oldValues[1].equalsIgnoreCase(formatOrders))) {
                    this.bidQueueView.setRowHighlighted(i, true);
                }
                String[] values = {formatShares, formatOrders};
                this.bidQueueView.setRowValues(i, values);
            }
        } else if (this.userProfile.getIntExtra("access_level", 0) == 2) {
            float[] shares = data.getFloatArrayExtra("bid_shares_queue");
            int[] orders = data.getIntArrayExtra("bid_order_queue");
            String formatShares = Util.formatVolumeShort(shares[0]);
            String formatOrders = Util.formatNumberFixed(orders[0], 0);
            this.bidSharesView.setText(formatShares);
            this.bidOrdersView.setText(formatOrders);
            // At level 2, each bid update re-arms the one-second bidFlashReset. A burst of updates
            // therefore keeps the flash on until one second after the last one.
            this.bidFlashView.setBackgroundColor(contextRef.get().getResources().getColor(ResourceIdSets.flashBackgroundColors[com.valletro.mwinner.Util.themeIndex]));
            this.bidFlashView.setImageResource(ResourceIdSets.flashIcons[com.valletro.mwinner.Util.themeIndex]);
            this.bidFlashHandler.removeCallbacks(bidFlashReset);
            this.bidFlashHandler.postDelayed(bidFlashReset, 1000);
        }
    }

    /**
     * Updates the quote fields of both pages.
     */
    @UiThread
    public void updateQuote(@Nullable MarketStatusIntent data) {
        // Early exit
        if (data == null) return;
        // The call is dropped until page 0's first row is bound, and lastQuote is not stored
        // either. Calls at levels 2 and above also need page 1's views, because each branch writes
        // bidAskItems and the depth layouts.
        if (this.quoteItems[0] == null) return;
        // Reset before the type switch. Only the warrant and CBBC branches, which parse an
        // underlying code, can leave it non-zero, so taps on rows after a stock or ETF quote do
        // nothing in onClick.
        this.underlyingCode = 0;
        // Stored before any drawing, so even a quote whose type matches no case becomes the source
        // for later redraws.
        this.lastQuote = data;

        // quote_type defaults to 1, the stock layout, when it is absent. A type other than 1, 3,
        // 10 or 12 matches no case and leaves both pages as they were.
        int quoteType = data.getIntExtra("quote_type", 1);
        switch (quoteType) {
            case 1:
                // Stock
                String[] fieldName = com.valletro.mwinner.Util.isTabletDevice(contextRef.get()) ? contextRef.get().getResources().getStringArray(R.array.teletext_field_name_stock_hd) : contextRef.get().getResources().getStringArray(R.array.teletext_field_name_stock);
                // Resets every labelled row: it sets the new label, removes any click listener and
                // restores the default value colour. This undoes an underlying link or moneyness
                // colour left by an earlier quote type. An exception on a row is swallowed, so a
                // label array longer than the bound rows skips the extra entries.
                for (int i = 0; i < fieldName.length; i++) {
                    try {
                        this.quoteItems[i].setTextLeft(fieldName[i]);
                        this.quoteItems[i].setOnClickListener(null);
                        this.quoteItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                    } catch (Exception e) {

                    }
                }
                // A negative or NaN P/E shows as blank. P/B and dividend blank only on NaN, and
                // dividend keeps three decimals while P/B keeps two.
                float pe = data.getFloatExtra("pe", 0.0f);
                String formatPe;
                if (Float.isNaN(pe) || pe < 0.0f) {
                    formatPe = "";
                } else {
                    formatPe = Util.formatNumberFixed(pe, 2);
                }
                float pb = data.getFloatExtra("pb", 0.0f);
                String formatPb;
                if (Float.isNaN(pb)) {
                    formatPb = "";
                } else {
                    formatPb = Util.formatNumberFixed(pb, 2);
                }
                float dividend = data.getFloatExtra("dividend", 0.0f);
                String formatDividend;
                if (Float.isNaN(dividend)) {
                    formatDividend = "";
                } else {
                    formatDividend = Util.formatNumberFixed(dividend, 3);
                }
                float yield = data.getFloatExtra("yield", 0.0f);
                float yieldTtm = data.getFloatExtra("tield_ttm", 0.0f);
                // Yield and trailing yield each blank on NaN on their own and are joined later
                // with a slash, so a missing one leaves just the slash beside the other.
                String formatYield;
                if (Float.isNaN(yield)) {
                    formatYield = "";
                } else {
                    formatYield = Util.formatNumberFixed(data.getFloatExtra("yield", 0.0f), 2) + "%";
                }
                String formatYieldTtm;
                if (Float.isNaN(yieldTtm)) {
                    formatYieldTtm = "";
                } else {
                    formatYieldTtm = Util.formatNumberFixed(data.getFloatExtra("tield_ttm", 0.0f), 2) + "%";
                }
                float dividendPayout = data.getFloatExtra("dividend_payout", 0.0f);
                String formatDividendPayout;
                // Dividend payout follows the P/E rule: NaN or negative shows as blank, and
                // otherwise two decimals with a percent sign.
                if (Float.isNaN(dividendPayout) || dividendPayout < 0.0f) {
                    formatDividendPayout = "";
                } else {
                    formatDividendPayout = Util.formatNumberFixed(dividendPayout, 2) + "%";
                }
                // The short-sell time string is parsed with DateFormats.shortSellFormat and shown
                // again as day/month. A null or unparsable value is caught and gives an empty
                // date, which still leaves "()" on the labels.
                SimpleDateFormat fmt = DateFormats.shortSellFormat;
                String shortSellDateTime = data.getStringExtra("short_sell_date_time");
                String formatShortSellDate;
                try {
                    long millis = fmt.parse(shortSellDateTime).getTime();
                    formatShortSellDate = dayMonthFormat.format(new Date(millis));
                } catch (Exception e) {
                    formatShortSellDate = "";
                }
                // A NaN short-sell value blanks both the value and its ratio. Otherwise the value
                // is money-formatted with the context, and the ratio is read separately with two
                // decimals.
                float shortSell = data.getFloatExtra("short_sell", 0.0f);
                String formatShortSellValue;
                String formatShortSellRatio;
                if (Float.isNaN(shortSell)) {
                    formatShortSellValue = "";
                    formatShortSellRatio = "";
                } else {
                    formatShortSellValue = Util.formatMoneyLocalized(shortSell, true, 2, contextRef.get());
                    formatShortSellRatio = Util.formatNumberFixed(data.getFloatExtra("short_sell_ratio", 0.0f), 2) + "%";
                }
                float turnoverRate = data.getFloatExtra("turnover_rate", 0.0f);
                String formatTurnoverRate;
                if (Float.isNaN(turnoverRate)) {
                    formatTurnoverRate = "";
                } else {
                    formatTurnoverRate = Util.formatNumberFixed(turnoverRate, 2) + "%";
                }
                // Both derived measures are recomputed on every stock update. A trading session
                // set later through setTradingSession therefore shows on the next quote drawn.
                float tradingVolRatio = tradingVolumeRatio(data);
                float bidAskImbalance = bidAskImbalance(data);
                float marketCap = data.getLongExtra("market_cap", 0l);
                String formatMarketCap;
                if (Float.isNaN(marketCap)) {
                    formatMarketCap = "";
                } else {

                    formatMarketCap = Util.formatMoneyLocalized(marketCap, true, -1, contextRef.get());
                }
                // The 52-week and one-month bounds blank on NaN. The one-month pair is used only
                // by the tablet period switch; phones always show the 52-week range.
                float low52 = data.getFloatExtra("52_week_low", 0.0f);
                float high52 = data.getFloatExtra("52_week_high", 0.0f);
                String formatLow52;
                if (Float.isNaN(low52)) {
                    formatLow52 = "";
                } else {
                    formatLow52 = Util.formatNumberSigned(data.getFloatExtra("52_week_low", 0.0f), 1, true, -1);
                }
                String formatHigh52;
                if (Float.isNaN(high52)) {
                    formatHigh52 = "";
                } else {
                    formatHigh52 = Util.formatNumberSigned(data.getFloatExtra("52_week_high", 0.0f), 1, true, -1);
                }
                float oneMonthLow = data.getFloatExtra("_1_month_low", 0.0f);
                float oneMonthHigh = data.getFloatExtra("_1_month_high", 0.0f);
                String formatOneMonthLow;
                if (Float.isNaN(oneMonthLow)) {
                    formatOneMonthLow = "";
                } else {
                    formatOneMonthLow = Util.formatNumberSigned(data.getFloatExtra("_1_month_low", 0.0f), 1, true, -1);
                }
                String formatOneMonthHigh;
                if (Float.isNaN(oneMonthHigh)) {
                    formatOneMonthHigh = "";
                } else {
                    formatOneMonthHigh = Util.formatNumberSigned(data.getFloatExtra("_1_month_high", 0.0f), 1, true, -1);
                }

                // Tablet rows hold one field each where phones combine pairs, so the same field
                // lands at different indexes. The tablet lot-size row also shows lot × last price
                // cut to an int. Example: lot 1000 at 112.15 gives a float of 112150, shown as
                // "1000/$112150".
                if (Util.isTabletDevice(contextRef.get())) {
                    // eps
                    this.quoteItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("eps", 0.0f), 1, true, -1));

                    // p/e
                    this.quoteItems[1].setTextRight(formatPe);

                    // pb
                    this.quoteItems[2].setTextRight(formatPb);

                    // dividend
                    this.quoteItems[3].setTextRight(formatDividend);

                    // yield / yield ttm
                    this.quoteItems[4].setTextRight(formatYield + "/" + formatYieldTtm);

                    // dividend payout
                    this.quoteItems[5].setTextRight(formatDividendPayout);

                    // short sell side
                    this.quoteItems[6].setTextLeft(this.quoteItems[6].getTextLeft() + "(" + formatShortSellDate + ")");
                    // The label loop above has just reset these labels from resources, so the
                    // "(day/month)" suffix appears once per update instead of building up across
                    // calls.
                    this.quoteItems[7].setTextLeft(this.quoteItems[7].getTextLeft() + "(" + formatShortSellDate + ")");
                    this.quoteItems[6].setTextRight(formatShortSellValue);
                    this.quoteItems[7].setTextRight(formatShortSellRatio);

                    // turnover
                    this.quoteItems[8].setTextRight(formatTurnoverRate);

                    // trading volume ratio / bid ask imbalance
                    this.quoteItems[9].setTextRight(Util.formatNumberFixed(tradingVolRatio, 2) + "/" + Util.formatNumberFixed(bidAskImbalance, 2) + "%");

                    // mkt cap
                    this.quoteItems[10].setTextRight(formatMarketCap);

                    // lot size
                    this.quoteItems[11].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());
                    // show correct calculator button
                    showOnlyButton(this.calculatorButtons, 11);

                    // bid spread and ask spread
                    this.quoteItems[12].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                    // 1 month hi/lo or 52 week hi/lo
                    this.quoteItems[13].setTextLeft("");
                    // A period setting of 2, which is also the default, shows the one-month range.
                    // Any other value shows 52 weeks. The switch label is set each time to name
                    // the period shown.
                    if (this.settings.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                        this.switchButtonText.setText(R.string.period_1m);
                        this.quoteItems[13].setTextRight(formatOneMonthLow + "-" + formatOneMonthHigh);
                    } else {
                        this.switchButtonText.setText(R.string.period_52w);
                        this.quoteItems[13].setTextRight(formatLow52 + "-" + formatHigh52);
                    }
                    // Stock pages use the single switch for their combined low-high row. The ETF
                    // double switch is set INVISIBLE, so it keeps its space in the layout.
                    this.switchButtonLayout.setVisibility(View.VISIBLE);
                    this.doubleSwitchButtonLayout.setVisibility(View.INVISIBLE);

                    // shares issued
                    this.quoteItems[14].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("shares_issued", 0.0f), false, 2, contextRef.get()));
                } else {
                    // eps
                    this.quoteItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("eps", 0.0f), 1, true, -1));

                    // pe / pb
                    this.quoteItems[1].setTextRight(formatPe + "/" + formatPb);

                    // dividend
                    this.quoteItems[2].setTextRight(formatDividend);

                    // yield / yield ttm
                    this.quoteItems[3].setTextRight(formatYield + "/" + formatYieldTtm);

                    // dividend payout
                    this.quoteItems[4].setTextRight(formatDividendPayout);

                    // turnover
                    this.quoteItems[5].setTextRight(formatTurnoverRate);

                    // trading volume ratio / bid ask imbalance
                    this.quoteItems[6].setTextRight(Util.formatNumberFixed(tradingVolRatio, 2) + "/" + Util.formatNumberFixed(bidAskImbalance, 2) + "%");
                    // mkt cap
                    this.quoteItems[7].setTextRight(formatMarketCap);
                    // lot size
                    this.quoteItems[8].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                    // bid spread and ask spread
                    this.quoteItems[9].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    // 52 week hi/lo
                    this.quoteItems[10].setTextRight(formatLow52 + "-" + formatHigh52);

                    // shares issued
                    this.quoteItems[11].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("shares_issued", 0.0f), false, 2, contextRef.get()));
                }

                // The second field list on page 1 depends on access level. Level 2 gets the long
                // label set, the single-depth view and the extra-field block. Above 2 gets the
                // short list beside the full queues. Below 2 the sample rows from instantiateItem
                // are left untouched.
                if (this.userProfile.getIntExtra("access_level", 0) == 2) {
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_stock_long_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_stock_long);
                    }
                    // The same reset as the page 0 loop, applied to the bid/ask rows with the long
                    // label set for this access level.
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // Level 2 hides the advanced depth, shows the single-depth view and reveals
                    // the extra-field block; the branch above level 2 does the reverse.
                    this.depthAdvanceLayout.setVisibility(View.GONE);
                    this.depthSingleLayout.setVisibility(View.VISIBLE);
                    this.itemExtraLayout.setVisibility(View.VISIBLE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // eps
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("eps", 0.0f), 1, true, -1));
                        // pe / pb
                        this.bidAskItems[1].setTextRight(formatPe + "/" + formatPb);
                        // dividend
                        this.bidAskItems[2].setTextRight(formatDividend);

                        // yield / yield ttm
                        this.bidAskItems[3].setTextRight(formatYield + "/" + formatYieldTtm);

                        // dividend payout
                        this.bidAskItems[4].setTextRight(formatDividendPayout);

                        // short sell side
                        this.bidAskItems[5].setTextLeft(this.bidAskItems[5].getTextLeft() + "(" + formatShortSellDate + ")");
                        // As on page 0, the date suffix depends on the label reset just above, so
                        // it is added once per update.
                        this.bidAskItems[6].setTextLeft(this.bidAskItems[6].getTextLeft() + "(" + formatShortSellDate + ")");
                        this.bidAskItems[5].setTextRight(formatShortSellValue);
                        this.bidAskItems[6].setTextRight(formatShortSellRatio);

                        // turnover
                        this.bidAskItems[7].setTextRight(formatTurnoverRate);
                        // trading volume ratio / bid ask imbalance
                        this.bidAskItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio, 2) + "/" + Util.formatNumberFixed(bidAskImbalance, 2) + "%");
                        // mkt cap
                        this.bidAskItems[9].setTextRight(formatMarketCap);
                        // lot size
                        this.bidAskItems[10].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());

                        // show correct calculator button
                        showOnlyButton(this.bidAskCalculatorButtons, 10);

                        // bid spread and ask spread
                        this.bidAskItems[11].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                        // 52 week hi/lo
                        this.bidAskItems[12].setTextRight(formatLow52 + "-" + formatHigh52);

                        // shares issued
                        this.bidAskItems[13].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("shares_issued", 0.0f), false, 2, contextRef.get()));
                    } else {
                        // eps
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("eps", 0.0f), 1, true, -1));

                        // pe / pb
                        this.bidAskItems[1].setTextRight(formatPe + "/" + formatPb);

                        // dividend
                        this.bidAskItems[2].setTextRight(formatDividend);

                        // yield / yield ttm
                        this.bidAskItems[3].setTextRight(formatYield + "/" + formatYieldTtm);

                        // dividend payout
                        this.bidAskItems[4].setTextRight(formatDividendPayout);

                        // turnover
                        this.bidAskItems[5].setTextRight(formatTurnoverRate);

                        // trading volume ratio / bid ask imbalance
                        this.bidAskItems[6].setTextRight(Util.formatNumberFixed(tradingVolRatio, 2) + "/" + Util.formatNumberFixed(bidAskImbalance, 2) + "%");
                        // mkt cap
                        this.bidAskItems[7].setTextRight(formatMarketCap);
                        // lot size
                        this.bidAskItems[8].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // bid spread and ask spread
                        this.bidAskItems[9].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                        // 52 week hi/lo
                        this.bidAskItems[10].setTextRight(formatLow52 + "-" + formatHigh52);
                    }
                } else if (this.userProfile.getIntExtra("access_level", 0) > 2) {
                    // Above level 2, the shorter label set sits beside the full queues. Only the
                    // first five or six rows get values, and the extra-field block is hidden
                    // below.
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_stock_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_stock);
                    }
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // The full queues take over here: the advanced depth is shown, and the
                    // single-depth view and extra-field block are hidden.
                    this.depthAdvanceLayout.setVisibility(View.VISIBLE);
                    this.depthSingleLayout.setVisibility(View.GONE);
                    this.itemExtraLayout.setVisibility(View.GONE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // iep / iev
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("iep", 0.0f), 1, true, -1) + "/" + Util.formatMoneyLocalized(data.getFloatExtra("iev", 0.0f), false, 1, contextRef.get()));

                        // p/e
                        this.bidAskItems[1].setTextRight(formatPe);

                        // yield
                        this.bidAskItems[2].setTextRight(formatYield);

                        // lot size
                        this.bidAskItems[3].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // 52 week hi / lo
                        this.bidAskItems[4].setTextRight(formatHigh52);
                        // Tablets split the 52-week bounds across two rows, high first and then
                        // low. Phones show one low-high row.
                        this.bidAskItems[5].setTextRight(formatLow52);
                    } else {
                        // iep / iev
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("iep", 0.0f), 1, true, -1) + "/" + Util.formatMoneyLocalized(data.getFloatExtra("iev", 0.0f), false, 1, contextRef.get()));

                        // p/e
                        this.bidAskItems[1].setTextRight(formatPe);

                        // yield
                        this.bidAskItems[2].setTextRight(formatYield);

                        // lot size
                        this.bidAskItems[3].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // 52 week hi / lo
                        this.bidAskItems[4].setTextRight(formatLow52 + "-" + formatHigh52);
                    }
                }
                break;
            // The warrant layout resets labels the same way, then fills warrant figures. The
            // underlying becomes a link when its symbol parses as a number.
            case 3:
                // Warrants
                String[] fieldName3;
                if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                    fieldName3 = contextRef.get().getResources().getStringArray(R.array.teletext_field_name_warrants_hd);
                } else {
                    fieldName3 = contextRef.get().getResources().getStringArray(R.array.teletext_field_name_warrants);
                }
                for (int i = 0; i < fieldName3.length; i++) {
                    try {
                        this.quoteItems[i].setTextLeft(fieldName3[i]);
                        this.quoteItems[i].setOnClickListener(null);
                        this.quoteItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                    } catch (Exception e) {

                    }
                }
                // A numeric symbol is parsed, passed through Util.formatNumberNoGrouping with
                // width 5, parsed again into underlyingCode and shown in link colour. Any
                // exception, such as a non-numeric or null symbol, shows the raw symbol in the
                // normal value colour and leaves the code at 0.
                String underlying = data.getStringExtra("underlying_symbol");
                String formatUnderlying;
                int underlyingColor;
                try {
                    formatUnderlying = Util.formatNumberNoGrouping(Integer.parseInt(underlying), 5, false);
                    underlyingColor = contextRef.get().getResources().getColor(ResourceIdSets.linkTextColors[com.valletro.mwinner.Util.themeIndex]);
                    // The code is parsed from the formatted text, not the raw symbol. That text
                    // must still be plain digits, or the catch below clears the code.
                    this.underlyingCode = Integer.parseInt(formatUnderlying);
                } catch (Exception e) {
                    formatUnderlying = data.getStringExtra("underlying_symbol");
                    underlyingColor = contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]);
                    this.underlyingCode = 0;
                }
                // Effective gearing, premium, delta and implied volatility each blank on NaN.
                // Delta keeps four decimals and the others keep two; premium gets its "%" only
                // where it is joined with delta.
                float effGearing = data.getFloatExtra("eff_gearing", 0.0f);
                String formatEffGearing;
                if (Float.isNaN(effGearing)) {
                    formatEffGearing = "";
                } else {
                    formatEffGearing = com.valletro.mwinner.Util.formatNumberFixed(effGearing, 2);
                }
                float premiumPct = data.getFloatExtra("premium_pct", 0.0f);
                String formatPremiumPct;
                if (Float.isNaN(premiumPct)) {
                    formatPremiumPct = "";
                } else {
                    formatPremiumPct = com.valletro.mwinner.Util.formatNumberFixed(premiumPct, 2);
                }
                float delta = data.getFloatExtra("delta", 0.0f);
                String formatDelta;
                if (Float.isNaN(delta)) {
                    formatDelta = "";
                } else {
                    formatDelta = com.valletro.mwinner.Util.formatNumberFixed(data.getFloatExtra("delta", 0.0f), 4);
                }
                float impVol = data.getFloatExtra("imp_volatility", 0.0f);
                String formatImpVol;
                if (Float.isNaN(impVol)) {
                    formatImpVol = "";
                } else {
                    formatImpVol = com.valletro.mwinner.Util.formatNumberFixed(impVol, 2) + "%";
                }
                // The sign picks the text and colour. Negative is OTM, positive is ITM and zero is
                // ATM in gray. With Util.signMultiplier equal to 1, ITM is green and OTM is red;
                // otherwise the two colours swap. Example: −3.5 shows the absolute 3.5 through
                // formatNumberFixed with 2, then "%(", the OTM text and ")".
                float moneyness = data.getFloatExtra("moneyness", 0.0f);
                String formatMoneyness;
                int moneynessColor;
                if (Float.isNaN(moneyness)) {
                    formatMoneyness = "";
                    moneynessColor = contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]);
                } else {
                    String moneynessStr;
                    if (moneyness < 0) {
                        moneynessStr = contextRef.get().getString(R.string.quote_otm);
                        moneynessColor = Util.signMultiplier == 1 ? contextRef.get().getResources().getColor(R.color.sponsor_performance_red) : contextRef.get().getResources().getColor(R.color.sponsor_performance_green);
                    } else if (moneyness > 0) {
                        moneynessStr = contextRef.get().getString(R.string.quote_itm);
                        moneynessColor = Util.signMultiplier == 1 ? contextRef.get().getResources().getColor(R.color.sponsor_performance_green) : contextRef.get().getResources().getColor(R.color.sponsor_performance_red);
                    } else {
                        moneynessStr = contextRef.get().getString(R.string.quote_atm);
                        moneynessColor = contextRef.get().getResources().getColor(R.color.sponsor_performance_gray);
                    }
                    formatMoneyness = Util.formatNumberFixed(Math.abs(moneyness), 2) + "%(" + moneynessStr + ")";
                }
                float turnoverRate2 = data.getFloatExtra("turnover_rate", 0.0f);
                String formatTurnoverRate2;
                if (Float.isNaN(turnoverRate2)) {
                    formatTurnoverRate2 = "";
                } else {
                    formatTurnoverRate2 = Util.formatNumberFixed(turnoverRate2, 2) + "%";
                }
                float tradingVolRatio2 = tradingVolumeRatio(data);
                float bidAskImbalance2 = bidAskImbalance(data);
                String formatSqlLastTradeDate;
                // The last trade date arrives day-first and is shown year-first. A string that
                // cannot be parsed, or a null value, is caught and shows as blank.
                try {
                    formatSqlLastTradeDate = isoDateFormat.format(fullDateFormat.parse(data.getStringExtra("last_trade_data")));
                } catch (ParseException | NullPointerException e) {
                    formatSqlLastTradeDate = "";
                }

                // Tablets give the underlying its own clickable row 1 and split the volume ratio
                // and imbalance across rows 9 and 10. Phones join strike and underlying in row 0
                // and make that whole row the link.
                if (Util.isTabletDevice(contextRef.get())) {
                    // strike
                    this.quoteItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1));

                    // underlying, clickable
                    this.quoteItems[1].setTextRight(formatUnderlying);
                    // The colour comes from the parse above. A non-numeric underlying keeps the
                    // value colour, and its row still gets this listener, but onClick ignores the
                    // tap because the code is 0.
                    this.quoteItems[1].setTextColorRight(underlyingColor);
                    this.quoteItems[1].setOnClickListener(this);

                    // effective gearing
                    this.quoteItems[2].setTextRight(formatEffGearing);

                    // gearing
                    this.quoteItems[3].setTextRight(Util.formatNumberFixed(data.getFloatExtra("gearing", 0.0f), 2));

                    // premium / delta
                    this.quoteItems[4].setTextRight(formatPremiumPct + "%/" + formatDelta);

                    // imp vol
                    this.quoteItems[5].setTextRight(formatImpVol);

                    // moneyness
                    this.quoteItems[6].setTextRight(formatMoneyness);
                    // The moneyness colour overrides the default value colour set by the label
                    // loop, only for this row.
                    this.quoteItems[6].setTextColorRight(moneynessColor);

                    // issued size / issued %
                    this.quoteItems[7].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");

                    // turnover
                    this.quoteItems[8].setTextRight(formatTurnoverRate2);

                    // trade volume ratio / bid ask imbalance
                    this.quoteItems[9].setTextRight(Util.formatNumberFixed(tradingVolRatio2, 2));
                    this.quoteItems[10].setTextRight(Util.formatNumberFixed(bidAskImbalance2, 2) + "%");

                    // expiry days
                    this.quoteItems[11].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));

                    // last trade date
                    this.quoteItems[12].setTextRight(formatSqlLastTradeDate);

                    // lot size
                    this.quoteItems[13].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());
                    // show correct calculator button
                    showOnlyButton(this.calculatorButtons, 13);

                    // bid spread and ask spread
                    this.quoteItems[14].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                    // Warrant pages have no hi/lo period. Both switch layouts are made INVISIBLE
                    // rather than GONE, so the row layout does not shift.
                    this.switchButtonLayout.setVisibility(View.INVISIBLE);
                    this.doubleSwitchButtonLayout.setVisibility(View.INVISIBLE);
                } else {
                    // strike / underlying, clickable
                    this.quoteItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1) + "/" + formatUnderlying);
                    // On phones, the combined strike/underlying row takes the link colour as a
                    // whole, so the strike text is coloured too.
                    this.quoteItems[0].setTextColorRight(underlyingColor);
                    this.quoteItems[0].setOnClickListener(this);

                    // effective gearing
                    this.quoteItems[1].setTextRight(formatEffGearing);

                    // gearing
                    this.quoteItems[2].setTextRight(Util.formatNumberFixed(data.getFloatExtra("gearing", 0.0f), 2));

                    // premium / delta
                    this.quoteItems[3].setTextRight(formatPremiumPct + "%/" + formatDelta);

                    // imp vol
                    this.quoteItems[4].setTextRight(formatImpVol);

                    // moneyness
                    this.quoteItems[5].setTextRight(formatMoneyness);
                    this.quoteItems[5].setTextColorRight(moneynessColor);

                    // issued size / issued %
                    this.quoteItems[6].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");

                    // turnover
                    this.quoteItems[7].setTextRight(formatTurnoverRate2);

                    // trade volume ratio / bid ask imbalance
                    this.quoteItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio2, 2) + "/" + Util.formatNumberFixed(bidAskImbalance2, 2) + "%");

                    // expiry days / lot size
                    this.quoteItems[9].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days) + "/" + data.getLongExtra("lot_size", 0l));

                    // last trade date
                    this.quoteItems[10].setTextRight(formatSqlLastTradeDate);

                    // bid spread and ask spread
                    this.quoteItems[11].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                }

                // The level-2 warrant list repeats most page 0 fields in the long layout,
                // including a second clickable underlying row that uses the same underlyingCode.
                if (this.userProfile.getIntExtra("access_level", 0) == 2) {
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_warrants_long_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_warrants_long);
                    }
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // Level 2 again shows the single-depth view and the extra-field block instead
                    // of the advanced depth.
                    this.depthAdvanceLayout.setVisibility(View.GONE);
                    this.depthSingleLayout.setVisibility(View.VISIBLE);
                    this.itemExtraLayout.setVisibility(View.VISIBLE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // strike
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1));
                        // underlying
                        this.bidAskItems[1].setTextRight(formatUnderlying);
                        // This row has the same link colour and listener as page 0, so a tap on
                        // either page switches to the same parsed underlying.
                        this.bidAskItems[1].setTextColorRight(underlyingColor);
                        this.bidAskItems[1].setOnClickListener(this);
                        // effective gearing
                        this.bidAskItems[2].setTextRight(formatEffGearing);
                        // gearing
                        this.bidAskItems[3].setTextRight(Util.formatNumberFixed(data.getFloatExtra("gearing", 0.0f), 2));
                        // premium / delta
                        this.bidAskItems[4].setTextRight(formatPremiumPct + "%/" + formatDelta);

                        // imp vol
                        this.bidAskItems[5].setTextRight(formatImpVol);
                        // moneyness
                        this.bidAskItems[6].setTextRight(formatMoneyness);
                        this.bidAskItems[6].setTextColorRight(moneynessColor);
                        // issued size
                        this.bidAskItems[7].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");
                        // turnover
                        this.bidAskItems[8].setTextRight(Util.formatNumberFixed(turnoverRate2, 2) + "%");

                        // trade volume ratio / bid ask imbalance
                        this.bidAskItems[9].setTextRight(Util.formatNumberFixed(tradingVolRatio2, 2) + "/" + Util.formatNumberFixed(bidAskImbalance2, 2) + "%");

                        // expiry days
                        this.bidAskItems[10].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));
                        // lot size
                        this.bidAskItems[11].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());

                        // show correct calculator button
                        showOnlyButton(this.bidAskCalculatorButtons, 11);

                        // last trade date
                        this.bidAskItems[12].setTextRight(formatSqlLastTradeDate);

                        //bid spread and ask spread
                        this.bidAskItems[13].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    } else {
                        // strike / underlying
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1) + "/" + formatUnderlying);
                        // On phones, row 0 carries strike and underlying together and acts as the
                        // link, as it does on page 0.
                        this.bidAskItems[0].setTextColorRight(underlyingColor);
                        this.bidAskItems[0].setOnClickListener(this);

                        // effective gearing
                        this.bidAskItems[1].setTextRight(formatEffGearing);

                        // gearing
                        this.bidAskItems[2].setTextRight(Util.formatNumberFixed(data.getFloatExtra("gearing", 0.0f), 2));
                        // premium / delta
                        this.bidAskItems[3].setTextRight(formatPremiumPct + "%/" + formatDelta);

                        // imp vol
                        this.bidAskItems[4].setTextRight(formatImpVol);
                        // moneyness
                        this.bidAskItems[5].setTextRight(formatMoneyness);
                        this.bidAskItems[5].setTextColorRight(moneynessColor);

                        // issued size / issued percent
                        this.bidAskItems[6].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");
                        // turnover
                        this.bidAskItems[7].setTextRight(Util.formatNumberFixed(turnoverRate2, 2) + "%");
                        // trade volume ratio / bid ask imbalance
                        this.bidAskItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio2, 2) + "/" + Util.formatNumberFixed(bidAskImbalance2, 2) + "%");

                        // expiry days / lot size
                        this.bidAskItems[9].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days) + "/" + data.getLongExtra("lot_size", 0l));

                        // bid spread and ask spread
                        this.bidAskItems[10].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    }
                } else if (this.userProfile.getIntExtra("access_level", 0) > 2) {
                    // Above level 2 the warrant list is shorter and carries no underlying link, so
                    // none of its rows gets this listener.
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_warrants_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_warrants);
                    }
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // The full-queue layout is shown here, with the extra-field block hidden, as
                    // in the stock case.
                    this.depthAdvanceLayout.setVisibility(View.VISIBLE);
                    this.depthSingleLayout.setVisibility(View.GONE);
                    this.itemExtraLayout.setVisibility(View.GONE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // iep / iev
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("iep", 0.0f), 1, true, -1) + "/" + Util.formatMoneyLocalized(data.getFloatExtra("iev", 0.0f), false, 1, contextRef.get()));
                        // premium
                        this.bidAskItems[1].setTextRight(formatPremiumPct);
                        // moneyness
                        this.bidAskItems[2].setTextRight(formatMoneyness);
                        // The moneyness colour is reused from the page 0 computation, so both
                        // pages agree.
                        this.bidAskItems[2].setTextColorRight(moneynessColor);
                        // expiry days
                        this.bidAskItems[3].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));
                        // lot size
                        this.bidAskItems[4].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // bid spread and ask spread
                        this.bidAskItems[5].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    } else {
                        // premium
                        this.bidAskItems[0].setTextRight(formatPremiumPct);
                        // moneyness
                        this.bidAskItems[1].setTextRight(formatMoneyness);
                        // On phones, premium moves to row 0 because the tablet's IEP/IEV row is
                        // not shown.
                        this.bidAskItems[1].setTextColorRight(moneynessColor);
                        // expiry days
                        this.bidAskItems[2].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));
                        // lot size
                        this.bidAskItems[3].setTextRight(data.getLongExtra("lot_size", 0l) + "");
                        // bid spread and ask spread
                        this.bidAskItems[4].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    }
                }
                break;
            // The CBBC layout follows the warrant pattern with CBBC figures: call price, spot
            // versus call and conversion ratio instead of delta and volatility.
            case 10:
                // CBBC
                String[] fieldName4;
                if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                    fieldName4 = contextRef.get().getResources().getStringArray(R.array.teletext_field_name_cbbc_hd);
                } else {
                    fieldName4 = contextRef.get().getResources().getStringArray(R.array.teletext_field_name_cbbc);
                }
                for (int i = 0; i < fieldName4.length; i++) {
                    try {
                        this.quoteItems[i].setTextLeft(fieldName4[i]);
                        this.quoteItems[i].setOnClickListener(null);
                        this.quoteItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                    } catch (Exception e) {

                    }
                }
                // This reuses the underlying and formatUnderlying locals declared in the warrant
                // case. The switch shares one scope, and both are assigned here before use.
                underlying = data.getStringExtra("underlying_symbol");

                int underlyingColor2;
                try {
                    // The same parse-and-reformat step as for warrants. Success sets link colour
                    // and a non-zero code; any exception falls back to the raw symbol, value
                    // colour and code 0.
                    formatUnderlying = Util.formatNumberNoGrouping(Integer.parseInt(underlying), 5, false);
                    underlyingColor2 = contextRef.get().getResources().getColor(ResourceIdSets.linkTextColors[com.valletro.mwinner.Util.themeIndex]);
                    this.underlyingCode = Integer.parseInt(formatUnderlying);
                } catch (Exception e) {
                    formatUnderlying = data.getStringExtra("underlying_symbol");
                    underlyingColor2 = contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]);
                    this.underlyingCode = 0;
                }
                // Gearing and premium blank on NaN. Unlike the warrant case, the premium string
                // already carries its "%" sign, because it is always shown joined with gearing.
                float gearing2 = data.getFloatExtra("gearing", 0.0f);
                String formatGearing2;
                String formatPremiumPct2;
                if (Float.isNaN(gearing2)) {
                    formatGearing2 = "";
                } else {
                    formatGearing2 = com.valletro.mwinner.Util.formatNumberFixed(gearing2, 2);
                }
                float premiumPct2 = data.getFloatExtra("premium_pct", 0.0f);
                if (Float.isNaN(premiumPct2)) {
                    formatPremiumPct2 = "";
                } else {
                    formatPremiumPct2 = com.valletro.mwinner.Util.formatNumberFixed(premiumPct2, 2) + "%";
                }
                // Moneyness follows the same sign and colour rule as for warrants, with the
                // colours swapped when Util.signMultiplier is not 1.
                float moneyness2 = data.getFloatExtra("moneyness", 0.0f);
                String formatMoneyness2;
                int moneynessColor2;
                if (Float.isNaN(moneyness2)) {
                    formatMoneyness2 = "";
                    moneynessColor2 = contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]);
                } else {
                    String moneynessStr2 = "";
                    if (moneyness2 < 0) {
                        moneynessStr2 = contextRef.get().getString(R.string.quote_otm);
                        moneynessColor2 = Util.signMultiplier == 1 ? contextRef.get().getResources().getColor(R.color.sponsor_performance_red) : contextRef.get().getResources().getColor(R.color.sponsor_performance_green);
                    } else if (moneyness2 > 0) {
                        moneynessStr2 = contextRef.get().getString(R.string.quote_itm);
                        moneynessColor2 = Util.signMultiplier == 1 ? contextRef.get().getResources().getColor(R.color.sponsor_performance_green) : contextRef.get().getResources().getColor(R.color.sponsor_performance_red);
                    } else {
                        moneynessStr2 = contextRef.get().getString(R.string.quote_atm);
                        moneynessColor2 = contextRef.get().getResources().getColor(R.color.sponsor_performance_gray);
                    }
                    formatMoneyness2 = Util.formatNumberFixed(Math.abs(moneyness2), 2) + "%(" + moneynessStr2 + ")";
                }
                float turnoverRate3 = data.getFloatExtra("turnover_rate", 0.0f);
                String formatTurnoverRate3;
                if (Float.isNaN(turnoverRate3)) {
                    formatTurnoverRate3 = "";
                } else {
                    formatTurnoverRate3 = Util.formatNumberFixed(turnoverRate3, 2) + "%";
                }
                // The volume ratio and imbalance are recomputed here for CBBC quotes, using the
                // same trading session and formulas as the other types.
                float tradingVolRatio3 = tradingVolumeRatio(data);
                float bidAskImbalance3 = bidAskImbalance(data);
                String formatSqlLastTradeDate2;
                try {
                    // The same day-first to year-first date conversion as for warrants, blank when
                    // the value cannot be parsed.
                    formatSqlLastTradeDate2 = isoDateFormat.format(fullDateFormat.parse(data.getStringExtra("last_trade_data")));
                } catch (ParseException | NullPointerException e) {
                    formatSqlLastTradeDate2 = "";
                }

                // The CBBC tablet layout puts the underlying in its own clickable row 1 and shows
                // the lot-size calculator at row 12.
                if (Util.isTabletDevice(contextRef.get())) {
                    // strike
                    this.quoteItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1));

                    // underlying, clickable
                    this.quoteItems[1].setTextRight(formatUnderlying);
                    // Link colour comes from the CBBC parse; a non-numeric symbol keeps the value
                    // colour.
                    this.quoteItems[1].setTextColorRight(underlyingColor2);
                    this.quoteItems[1].setOnClickListener(this);

                    // gearing / premium
                    this.quoteItems[2].setTextRight(formatGearing2 + "/" + formatPremiumPct2);

                    // call price
                    this.quoteItems[3].setTextRight(Util.formatNumberSigned(data.getFloatExtra("call_price", 0.0f), 1, true, 2));

                    // spot vs call
                    this.quoteItems[4].setTextRight(com.valletro.mwinner.Util.formatNumberFixed(data.getFloatExtra("spot_vs_call", 0.0f), 2) + "%");

                    // conv. ratio
                    this.quoteItems[5].setTextRight(Util.formatNumberAutoDigits(data.getFloatExtra("conv_ratio", 0.0f)));

                    // moneyness
                    this.quoteItems[6].setTextRight(formatMoneyness2);
                    // The moneyness text and colour are written together so the colour always
                    // matches the OTM, ITM or ATM state shown.
                    this.quoteItems[6].setTextColorRight(moneynessColor2);

                    // issued size / issued%
                    this.quoteItems[7].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");

                    // turnover
                    this.quoteItems[8].setTextRight(formatTurnoverRate3);

                    // trade volume ratio / bid ask imbalance
                    this.quoteItems[9].setTextRight(Util.formatNumberFixed(tradingVolRatio3, 2));
                    // Tablets show the imbalance on its own row with a "%" sign; phones join it
                    // after the volume ratio.
                    this.quoteItems[10].setTextRight(Util.formatNumberFixed(bidAskImbalance3, 2) + "%");

                    // expiry days
                    this.quoteItems[11].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));

                    // lot size
                    this.quoteItems[12].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());
                    // show correct calculator button
                    this.showOnlyButton(this.calculatorButtons, 12);

                    // last trade date
                    this.quoteItems[13].setTextRight(formatSqlLastTradeDate2);

                    // bid spread and ask spread
                    this.quoteItems[14].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                    // CBBC pages, like warrants, have no hi/lo switch, so both switch layouts are
                    // hidden but keep their space.
                    this.switchButtonLayout.setVisibility(View.INVISIBLE);
                    this.doubleSwitchButtonLayout.setVisibility(View.INVISIBLE);
                } else {
                    // strike / underlying, clickable
                    this.quoteItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1) + "/" + formatUnderlying);
                    // On phones, row 0 shows strike and underlying and is the clickable link.
                    this.quoteItems[0].setTextColorRight(underlyingColor2);
                    this.quoteItems[0].setOnClickListener(this);

                    // gearing / premium
                    this.quoteItems[1].setTextRight(formatGearing2+"/"+formatPremiumPct2);

                    // call price
                    this.quoteItems[2].setTextRight(Util.formatNumberSigned(data.getFloatExtra("call_price", 0.0f), 1, true, 2));

                    // spot vs call
                    this.quoteItems[3].setTextRight(Util.formatNumberFixed(data.getFloatExtra("spot_vs_call", 0.0f), 2) + "%");

                    // conv. ratio
                    this.quoteItems[4].setTextRight(Util.formatNumberAutoDigits(data.getFloatExtra("conv_ratio", 0.0f)));

                    // moneyness
                    this.quoteItems[5].setTextRight(formatMoneyness2);
                    this.quoteItems[5].setTextColorRight(moneynessColor2);

                    // issued size / issued%
                    this.quoteItems[6].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");

                    // turnover
                    this.quoteItems[7].setTextRight(formatTurnoverRate3);

                    // trade volume ratio / bid ask imbalance
                    this.quoteItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio3, 2) + "/" +Util.formatNumberFixed(bidAskImbalance3, 2) + "%");

                    // expiry days / lot size
                    this.quoteItems[9].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days) + "/" + data.getLongExtra("lot_size", 0l));

                    // last trade date
                    this.quoteItems[10].setTextRight(formatSqlLastTradeDate2);

                    // bid spread and ask spread
                    this.quoteItems[11].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                }

                // The level-2 CBBC list uses the long label set, the single-depth view and the
                // extra-field block, matching the other types.
                if (this.userProfile.getIntExtra("access_level", 0) == 2) {
                    String[] fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_cbbc_long_hd);
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // Level 2 shows the single-depth view and the extra-field block, as for the
                    // other quote types.
                    this.depthAdvanceLayout.setVisibility(View.GONE);
                    this.depthSingleLayout.setVisibility(View.VISIBLE);
                    this.itemExtraLayout.setVisibility(View.VISIBLE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // Row 0 is the strike alone on tablets; the underlying link follows in row
                        // 1.
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1));
                        //underlying
                        this.bidAskItems[1].setTextRight(formatUnderlying);
                        this.bidAskItems[1].setTextColorRight(underlyingColor2);
                        this.bidAskItems[1].setOnClickListener(this);
                        // gearing / premium
                        this.bidAskItems[2].setTextRight(formatGearing2+"/"+formatPremiumPct2);
                        // call price
                        this.bidAskItems[3].setTextRight(Util.formatNumberSigned(data.getFloatExtra("call_price", 0.0f), 1, true, 2));
                        // spot vs call
                        this.bidAskItems[4].setTextRight(com.valletro.mwinner.Util.formatNumberFixed(data.getFloatExtra("spot_vs_call", 0.0f), 2) + "%");
                        // conv. ratio
                        this.bidAskItems[5].setTextRight(Util.formatNumberAutoDigits(data.getFloatExtra("conv_ratio", 0.0f)));
                        // moneyness
                        this.bidAskItems[6].setTextRight(formatMoneyness2);
                        this.bidAskItems[6].setTextColorRight(moneynessColor2);
                        // issued size
                        this.bidAskItems[7].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");
                        // turnover
                        this.bidAskItems[8].setTextRight(formatTurnoverRate3);

                        // trade volume ratio / bid ask imbalance
                        this.bidAskItems[9].setTextRight(Util.formatNumberFixed(tradingVolRatio3, 2) + "/" + Util.formatNumberFixed(bidAskImbalance3, 2) + "%");

                        // expiry days
                        this.bidAskItems[10].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));
                        // lot size
                        this.bidAskItems[11].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());

                        // show correct calculator button
                        showOnlyButton(this.bidAskCalculatorButtons, 11);

                        // lastTradeDate
                        this.bidAskItems[12].setTextRight(formatSqlLastTradeDate2);

                        // bid spread and ask spread
                        this.bidAskItems[13].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    } else {
                        // strike / underlying
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("strike", 0.0f), 1, true, -1) + "/" + formatUnderlying);
                        // On phones, row 0 again joins strike and underlying and acts as the link.
                        this.bidAskItems[0].setTextColorRight(underlyingColor2);
                        this.bidAskItems[0].setOnClickListener(this);

                        // gearing / premium
                        this.bidAskItems[1].setTextRight(formatGearing2+"/"+formatPremiumPct2);
                        // call price
                        this.bidAskItems[2].setTextRight(Util.formatNumberSigned(data.getFloatExtra("call_price", 0.0f), 1, true, 2));
                        // spot vs call
                        this.bidAskItems[3].setTextRight(com.valletro.mwinner.Util.formatNumberFixed(data.getFloatExtra("spot_vs_call", 0.0f), 2) + "%");
                        // conv. ratio
                        this.bidAskItems[4].setTextRight(Util.formatNumberAutoDigits(data.getFloatExtra("conv_ratio", 0.0f)));

                        // moneyness
                        this.bidAskItems[5].setTextRight(formatMoneyness2);
                        this.bidAskItems[5].setTextColorRight(moneynessColor2);
                        // issued size / issued percent
                        this.bidAskItems[6].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("outstanding_qty", 0.0f), true, 2, contextRef.get()) + "(" + Util.formatNumberFixed(data.getFloatExtra("outstanding_pct", 0.0f), 2) + "%)");
                        // turnover
                        this.bidAskItems[7].setTextRight(formatTurnoverRate3);
                        // trade volume ratio / bid ask imbalance
                        this.bidAskItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio3, 2) + "/" + Util.formatNumberFixed(bidAskImbalance3, 2) + "%");

                        // expiry days / lot size
                        this.bidAskItems[9].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days) + "/" + data.getLongExtra("lot_size", 0l) + "");

                        // last trade date
                        this.bidAskItems[10].setTextRight(formatSqlLastTradeDate2);

                        // bid spread and ask spread
                        this.bidAskItems[11].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    }
                } else if (this.userProfile.getIntExtra("access_level", 0) > 2) {
                    // Above level 2 the short CBBC list omits the underlying, so no row here
                    // becomes a link.
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_cbbc_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_cbbc);
                    }
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // The full queues are shown and the extra-field block is hidden, as in the
                    // other access-level branches.
                    this.depthAdvanceLayout.setVisibility(View.VISIBLE);
                    this.depthSingleLayout.setVisibility(View.GONE);
                    this.itemExtraLayout.setVisibility(View.GONE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // iep / iev
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("iep", 0.0f), 1, true, -1) + "/" + Util.formatMoneyLocalized(data.getFloatExtra("iev", 0.0f), false, 1, contextRef.get()));
                        // gearing / premium
                        this.bidAskItems[1].setTextRight(formatGearing2 + "/" + formatPremiumPct2);
                        // moneyness
                        this.bidAskItems[2].setTextRight(formatMoneyness2);
                        // The moneyness colour is applied to the short list too, so page 1 matches
                        // page 0.
                        this.bidAskItems[2].setTextColorRight(moneynessColor2);
                        // expiry days
                        this.bidAskItems[3].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));
                        // lot size
                        this.bidAskItems[4].setTextRight(data.getLongExtra("lot_size", 0l) + "");
                        // bid spread and ask spread
                        this.bidAskItems[5].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    } else {
                        // gearing / premium
                        this.bidAskItems[0].setTextRight(formatGearing2 + "/" + formatPremiumPct2);
                        // moneyness
                        this.bidAskItems[1].setTextRight(formatMoneyness2);
                        // On phones the IEP/IEV row is dropped, so gearing and premium move up to
                        // row 0.
                        this.bidAskItems[1].setTextColorRight(moneynessColor2);
                        // expiry days
                        this.bidAskItems[2].setTextRight(data.getIntExtra("remaining_day", 0) + contextRef.get().getResources().getString(R.string.quote_days));
                        // lot size
                        this.bidAskItems[3].setTextRight(data.getLongExtra("lot_size", 0l) + "");
                        // bid spread and ask spread
                        this.bidAskItems[4].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));
                    }
                }
                break;
            // The ETF layout shows NAV-based figures and, on tablets, a double period switch for
            // separate high and low rows.
            case 12:
                // ETF
                String fieldName5[];
                if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                    fieldName5 = contextRef.get().getResources().getStringArray(R.array.teletext_field_name_etf_hd);
                } else {
                    fieldName5 = contextRef.get().getResources().getStringArray(R.array.teletext_field_name_etf);
                }
                for (int i = 0; i < fieldName5.length; i++) {
                    try {
                        this.quoteItems[i].setTextLeft(fieldName5[i]);
                        this.quoteItems[i].setOnClickListener(null);
                        this.quoteItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                    } catch (Exception e) {

                    }
                }
                // Gives the premium or discount of the last price over NAV in percent. A
                // non-positive price or NAV produces NaN, which shows as blank. Example: last
                // 10.20 with NAV 10.00 gives (1.02 − 1) × 100 = 2.0, shown as
                // formatNumberFixed(2.0, 2) plus "%".
                float last4 = data.getFloatExtra("last", 0.0f);
                float etfNav4 = data.getFloatExtra("etf_nav", 0.0f);
                float navDiscount;
                if (last4 <= 0 || etfNav4 <= 0) {
                    navDiscount = Float.NaN;
                } else {
                    navDiscount = (last4 / etfNav4 - 1) * 100;
                }
                // The volume ratio and imbalance are computed for ETFs exactly as for stocks.
                float tradingVolRatio4 = tradingVolumeRatio(data);
                float bidAskImbalance4 = bidAskImbalance(data);

                String formatNavDiscount;
                if (Float.isNaN(navDiscount)) {
                    formatNavDiscount = "";
                } else {
                    formatNavDiscount = com.valletro.mwinner.Util.formatNumberFixed(navDiscount, 2) + "%";
                }
                // Dividend keeps three decimals, as in the stock case, and blanks on NaN.
                float dividend4 = data.getFloatExtra("dividend", 0.0f);
                String formatDividend4;
                if (Float.isNaN(dividend4)) {
                    formatDividend4 = "";
                } else {
                    formatDividend4 = com.valletro.mwinner.Util.formatNumberFixed(dividend4, 3);
                }
                // The NAV update time is epoch milliseconds formatted with
                // DateFormats.dateTimeFormat. The same instant is formatted again for page 1
                // rather than reusing this string.
                long etfNavLastUpdate = data.getLongExtra("etf_nav_last_update", 0l);
                String formatEtfNavLastUpdate = DateFormats.dateTimeFormat.format(new Date(etfNavLastUpdate));
                // Yield and trailing yield each blank on NaN on their own, as for stocks.
                float yield4 = data.getFloatExtra("yield", 0.0f);
                float yieldTtm4 = data.getFloatExtra("tield_ttm", 0.0f);
                String formatYield4;
                if (Float.isNaN(yield4)) {
                    formatYield4 = "";
                } else {
                    formatYield4 = com.valletro.mwinner.Util.formatNumberFixed(data.getFloatExtra("yield", 0.0f), 2) + "%";
                }
                String formatYieldTtm4;
                if (Float.isNaN(yieldTtm4)) {
                    formatYieldTtm4 = "";
                } else {
                    formatYieldTtm4 = com.valletro.mwinner.Util.formatNumberFixed(data.getFloatExtra("tield_ttm", 0.0f), 2) + "%";
                }
                // Short-sell date parsing matches the stock case: shortSellFormat in, day/month
                // out, blank on any exception.
                SimpleDateFormat fmt4 = DateFormats.shortSellFormat;
                String shortSellDateTime4 = data.getStringExtra("short_sell_date_time");
                String formatShortSellDate4;
                try {
                    long millis4 = fmt4.parse(shortSellDateTime4).getTime();
                    formatShortSellDate4 = dayMonthFormat.format(new Date(millis4));
                } catch (Exception e) {
                    formatShortSellDate4 = "";
                }
                // A NaN short-sell value blanks both its value and its ratio text.
                float shortSell4 = data.getFloatExtra("short_sell", 0.0f);
                String formatShortSellValue4;
                String formatShortSellRatio4;
                if (Float.isNaN(shortSell4)) {
                    formatShortSellValue4 = "";
                    formatShortSellRatio4 = "";
                } else {
                    formatShortSellValue4 = Util.formatMoneyLocalized(shortSell4, true, 2, contextRef.get());
                    formatShortSellRatio4 = Util.formatNumberFixed(data.getFloatExtra("short_sell_ratio", 0.0f), 2) + "%";
                }
                // Turnover blanks on NaN and otherwise has two decimals with "%".
                float turnoverRate4 = data.getFloatExtra("turnover_rate", 0.0f);
                String formatTurnoverRate4;
                if (Float.isNaN(turnoverRate4)) {
                    formatTurnoverRate4 = "";
                } else {
                    formatTurnoverRate4 = Util.formatNumberFixed(turnoverRate4, 2) + "%";
                }
                // Market cap is read as a long and widened to float before money formatting.
                float marketCap4 = data.getLongExtra("market_cap", 0l);
                String formatMarketCap4;
                if (Float.isNaN(marketCap4)) {
                    formatMarketCap4 = "";
                } else {
                    formatMarketCap4 = Util.formatMoneyLocalized(marketCap4, true, -1, contextRef.get());
                }
                // The 52-week bounds are used on both devices, while the one-month pair below
                // feeds only the tablet switch.
                float low524 = data.getFloatExtra("52_week_low", 0.0f);
                float high524 = data.getFloatExtra("52_week_high", 0.0f);
                String formatLow524;
                if (Float.isNaN(low524)) {
                    formatLow524 = "";
                } else {
                    formatLow524 = Util.formatNumberSigned(data.getFloatExtra("52_week_low", 0.0f), 1, true, -1);
                }
                String formatHigh524;
                if (Float.isNaN(high524)) {
                    formatHigh524 = "";
                } else {
                    formatHigh524 = Util.formatNumberSigned(data.getFloatExtra("52_week_high", 0.0f), 1, true, -1);
                }
                float oneMonthLow4 = data.getFloatExtra("_1_month_low", 0.0f);
                float oneMonthHigh4 = data.getFloatExtra("_1_month_high", 0.0f);
                String formatOneMonthLow4;
                if (Float.isNaN(oneMonthLow4)) {
                    formatOneMonthLow4 = "";
                } else {
                    formatOneMonthLow4 = Util.formatNumberSigned(data.getFloatExtra("_1_month_low", 0.0f), 1, true, -1);
                }
                String formatOneMonthHigh4;
                if (Float.isNaN(oneMonthHigh4)) {
                    formatOneMonthHigh4 = "";
                } else {
                    formatOneMonthHigh4 = Util.formatNumberSigned(data.getFloatExtra("_1_month_high", 0.0f), 1, true, -1);
                }

                // On tablets, ETF rows 12 and 13 carry separate high and low values driven by the
                // double switch. Phones show one 52-week low-high row.
                if (Util.isTabletDevice(contextRef.get())) {
                    // nav discount / dividend
                    this.quoteItems[0].setTextRight(formatNavDiscount+"/"+formatDividend4);

                    // net asset value / currency
                    this.quoteItems[1].setTextRight(Util.getCurrencyName(contextRef.get(), data.getStringExtra("currency")) + Util.formatNumberSigned(data.getFloatExtra("etf_nav", 0.0f), 1, true, -1));

                    // net asset value last update
                    this.quoteItems[2].setTextRight(formatEtfNavLastUpdate);

                    // yield / yield ttm
                    this.quoteItems[3].setTextRight(formatYield4+"/"+formatYieldTtm4);

                    // expense ratio
                    this.quoteItems[4].setTextRight(contextRef.get().getResources().getString(R.string.quote_exp_ratio_pa, Util.formatNumberFixed(data.getFloatExtra("exp_r_pct", 0.0f), 2) + "%"));

                    // short sell
                    this.quoteItems[5].setTextLeft(this.quoteItems[5].getTextLeft() + "(" + formatShortSellDate4 + ")");
                    // The label reset above makes the short-sell date suffix appear once per
                    // update.
                    this.quoteItems[6].setTextLeft(this.quoteItems[6].getTextLeft() + "(" + formatShortSellDate4 + ")");
                    this.quoteItems[5].setTextRight(formatShortSellValue4);
                    this.quoteItems[6].setTextRight(formatShortSellRatio4);

                    //turnover
                    this.quoteItems[7].setTextRight(formatTurnoverRate4);

                    // trading volume ratio / imbalance
                    this.quoteItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio4, 2) + "/" + Util.formatNumberFixed(bidAskImbalance4, 2) + "%");

                    // market cap
                    this.quoteItems[9].setTextRight(formatMarketCap4);

                    // lot size
                    this.quoteItems[10].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());
                    // show correct calculator button
                    showOnlyButton(this.calculatorButtons, 10);

                    // bid spread and ask spread
                    this.quoteItems[11].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                    // 1 month hi/lo or 52 week hi/lo
                    this.quoteItems[12].setTextLeft("");
                    this.quoteItems[13].setTextLeft("");
                    // ETF tablets use the double switch. With setting 2, the default, rows 12 and
                    // 13 show the one-month high and then the low; otherwise they show the 52-week
                    // high and then the low. Both switch labels name the period shown.
                    if (this.settings.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                        this.doubleSwitchUpText.setText(R.string.period_1m_hi);
                        this.doubleSwitchDownText.setText(R.string.period_1m_lo);
                        this.quoteItems[12].setTextRight(formatOneMonthHigh4);
                        this.quoteItems[13].setTextRight(formatOneMonthLow4);
                    } else {
                        this.doubleSwitchUpText.setText(R.string.period_52w_hi);
                        this.doubleSwitchDownText.setText(R.string.period_52w_lo);
                        this.quoteItems[12].setTextRight(formatHigh524);
                        this.quoteItems[13].setTextRight(formatLow524);
                    }
                    // The single switch is hidden and the double one shown, the reverse of the
                    // stock layout.
                    this.switchButtonLayout.setVisibility(View.INVISIBLE);
                    this.doubleSwitchButtonLayout.setVisibility(View.VISIBLE);

                    // shares isssued
                    this.quoteItems[14].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("shares_issued", 0.0f), false, 2, contextRef.get()));
                } else {
                    // nav discount / dividend
                    this.quoteItems[0].setTextRight(formatNavDiscount+"/"+formatDividend4);

                    // net asset value / currency
                    this.quoteItems[1].setTextRight(Util.getCurrencyName(contextRef.get(), data.getStringExtra("currency")) + Util.formatNumberSigned(data.getFloatExtra("etf_nav", 0.0f), 1, true, -1));

                    // net asset value last update
                    this.quoteItems[2].setTextRight(formatEtfNavLastUpdate);

                    // yield / yield ttm
                    this.quoteItems[3].setTextRight(formatYield4+"/"+formatYieldTtm4);

                    // expense ratio
                    this.quoteItems[4].setTextRight(contextRef.get().getResources().getString(R.string.quote_exp_ratio_pa, Util.formatNumberFixed(data.getFloatExtra("exp_r_pct", 0.0f), 2) + "%"));

                    // turnover
                    this.quoteItems[5].setTextRight(formatTurnoverRate4);

                    // trading volume ratio / imbalance
                    this.quoteItems[6].setTextRight(Util.formatNumberFixed(tradingVolRatio4, 2) + "/" + Util.formatNumberFixed(bidAskImbalance4, 2) + "%");

                    // market cap
                    this.quoteItems[7].setTextRight(formatMarketCap4);

                    // lot size
                    this.quoteItems[8].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                    // bid spread and ask spread
                    this.quoteItems[9].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                    // one year hi/lo
                    this.quoteItems[10].setTextRight(formatLow524 + "-" + formatHigh524);

                    // shares issued
                    this.quoteItems[11].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("shares_issued", 0.0f), false, 2, contextRef.get()));
                }

                // The level-2 ETF list repeats most of page 0's fields in the long layout,
                // including the NAV time and short-sell rows on tablets.
                if (this.userProfile.getIntExtra("access_level", 0) == 2) {
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_etf_long_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_etf_long);
                    }
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // Level 2 shows the single-depth view and the extra-field block.
                    this.depthAdvanceLayout.setVisibility(View.GONE);
                    this.depthSingleLayout.setVisibility(View.VISIBLE);
                    this.itemExtraLayout.setVisibility(View.VISIBLE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // nav discount / dividend
                        this.bidAskItems[0].setTextRight(formatNavDiscount + "/" + formatDividend4);
                        // net asset value / currency
                        this.bidAskItems[1].setTextRight(Util.getCurrencyName(contextRef.get(), data.getStringExtra("currency")) + Util.formatNumberSigned(data.getFloatExtra("etf_nav", 0.0f), 1, true, -1));
                        // net asset value last update
                        this.bidAskItems[2].setTextRight(DateFormats.dateTimeFormat.format(new Date(etfNavLastUpdate)));
                        // yield / yield ttm
                        this.bidAskItems[3].setTextRight(formatYield4 + "/" + formatYieldTtm4);
                        // expense ratio
                        this.bidAskItems[4].setTextRight(contextRef.get().getResources().getString(R.string.quote_exp_ratio_pa, Util.formatNumberFixed(data.getFloatExtra("exp_r_pct", 0.0f), 2) + "%"));
                        // short sell
                        this.bidAskItems[5].setTextLeft(this.bidAskItems[5].getTextLeft() + "(" + formatShortSellDate4 + ")");
                        // The date suffix again relies on the label reset done just above.
                        this.bidAskItems[6].setTextLeft(this.bidAskItems[6].getTextLeft() + "(" + formatShortSellDate4 + ")");
                        this.bidAskItems[5].setTextRight(formatShortSellValue4);
                        this.bidAskItems[6].setTextRight(formatShortSellRatio4);
                        // turnover
                        this.bidAskItems[7].setTextRight(formatTurnoverRate4);
                        // trading volume ratio / imbalance
                        this.bidAskItems[8].setTextRight(Util.formatNumberFixed(tradingVolRatio4, 2) + "/" + Util.formatNumberFixed(bidAskImbalance4, 2) + "%");

                        // market cap
                        this.bidAskItems[9].setTextRight(formatMarketCap4);
                        // lot size
                        this.bidAskItems[10].setTextRight(data.getLongExtra("lot_size", 0l) + "/$" + ((Float)(data.getLongExtra("lot_size", 0l)*data.getFloatExtra("last", 0))).intValue());

                        // show correct calculator button
                        showOnlyButton(this.bidAskCalculatorButtons, 10);

                        // bid spread and ask spread
                        this.bidAskItems[11].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                        // 52 week hi/lo
                        this.bidAskItems[12].setTextRight(formatLow524 + "-" + formatHigh524);

                        // shares issued
                        this.bidAskItems[13].setTextRight(Util.formatMoneyLocalized(data.getFloatExtra("shares_issued", 0.0f), false, 2, contextRef.get()));
                    } else {
                        // nav discount / dividend
                        this.bidAskItems[0].setTextRight(formatNavDiscount + "/" + formatDividend4);
                        // net asset value / currency
                        this.bidAskItems[1].setTextRight(Util.getCurrencyName(contextRef.get(), data.getStringExtra("currency")) + Util.formatNumberSigned(data.getFloatExtra("etf_nav", 0.0f), 1, true, -1));
                        // net asset value last update
                        this.bidAskItems[2].setTextRight(DateFormats.dateTimeFormat.format(new Date(etfNavLastUpdate)));
                        // yield / yield ttm
                        this.bidAskItems[3].setTextRight(formatYield4 + "/" + formatYieldTtm4);
                        // expense ratio
                        this.bidAskItems[4].setTextRight(contextRef.get().getResources().getString(R.string.quote_exp_ratio_pa, Util.formatNumberFixed(data.getFloatExtra("exp_r_pct", 0.0f), 2) + "%"));
                        // turnover
                        this.bidAskItems[5].setTextRight(formatTurnoverRate4);
                        // trading volume ratio / imbalance
                        this.bidAskItems[6].setTextRight(Util.formatNumberFixed(tradingVolRatio4, 2) + "/" + Util.formatNumberFixed(bidAskImbalance4, 2) + "%");

                        // market cap
                        this.bidAskItems[7].setTextRight(formatMarketCap4);
                        // lot size
                        this.bidAskItems[8].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // bid spread and ask spread
                        this.bidAskItems[9].setTextRight(Util.formatNumberSigned(data.getFloatExtra("bid_spread", 0.0f), 1, true, -1) + "/" + Util.formatNumberSigned(data.getFloatExtra("ask_spread", 0.0f), 1, true, -1));

                        // one year hi/lo
                        this.bidAskItems[10].setTextRight(formatLow524 + "-" + formatHigh524);
                    }
                } else if (this.userProfile.getIntExtra("access_level", 0) > 2) {
                    // Above level 2 the ETF list is reduced to IEP/IEV, NAV discount, yield, lot
                    // size and the 52-week range.
                    String[] fieldName2;
                    if (com.valletro.mwinner.Util.isTabletDevice(contextRef.get())) {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_etf_hd);
                    } else {
                        fieldName2 = contextRef.get().getResources().getStringArray(R.array.teletext_bid_ask_field_name_etf);
                    }
                    for (int i = 0; i < fieldName2.length; i++) {
                        try {
                            this.bidAskItems[i].setTextLeft(fieldName2[i]);
                            this.bidAskItems[i].setOnClickListener(null);
                            this.bidAskItems[i].setTextColorRight(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                        } catch (Exception e) {

                        }
                    }
                    // The full queues are shown and the extra-field block is hidden.
                    this.depthAdvanceLayout.setVisibility(View.VISIBLE);
                    this.depthSingleLayout.setVisibility(View.GONE);
                    this.itemExtraLayout.setVisibility(View.GONE);
                    if (Util.isTabletDevice(contextRef.get())) {
                        // iep / iev
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("iep", 0.0f), 1, true, -1) + "/" + Util.formatMoneyLocalized(data.getFloatExtra("iev", 0.0f), false, 1, contextRef.get()));

                        // nav discount
                        this.bidAskItems[1].setTextRight(formatNavDiscount);

                        // yield
                        this.bidAskItems[2].setTextRight(formatYield4);

                        // lot size
                        this.bidAskItems[3].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // one year hi/lo
                        this.bidAskItems[4].setTextRight(formatHigh524);
                        // Tablets split the 52-week range into a high row and then a low row;
                        // phones join them low-high.
                        this.bidAskItems[5].setTextRight(formatLow524);
                    } else {
                        // iep / iev
                        this.bidAskItems[0].setTextRight(Util.formatNumberSigned(data.getFloatExtra("iep", 0.0f), 1, true, -1) + "/" + Util.formatMoneyLocalized(data.getFloatExtra("iev", 0.0f), false, 1, contextRef.get()));
                        // nav discount
                        this.bidAskItems[1].setTextRight(formatNavDiscount);

                        // yield
                        this.bidAskItems[2].setTextRight(formatYield4);

                        // lot size
                        this.bidAskItems[3].setTextRight(data.getLongExtra("lot_size", 0l) + "");

                        // one year hi/lo
                        this.bidAskItems[4].setTextRight(formatLow524 + "-" + formatHigh524);
                    }
                }
                break;
        }
    }

    /**
     * Updates quote data from other intraday quote fields.
     */
    @UiThread
    public void updateQuoteData(@Nullable MarketStatusIntent data) {
        // Streaming response 15 arrives here. It does the same full redraw as updateQuote,
        // including resetting underlyingCode and replacing lastQuote.
        updateQuote(data);
    }

    //endregion

    //region TaskCallback methods

    /**
     * Handles response from application model.
     * @param response Response from application model.
     * @see TaskCallback
     */
    @Override
    @UiThread
    public void onResponse(Response response) {
        // Any status other than 0 is ignored, with 5 assumed when status is absent, so a failed
        // response never touches the views.
        if (response.getIntExtra("status", 5) != 0) {
            return;
        }
        // Re-reading the mode on each accepted response lets a settings change take effect without
        // recreating the adapter.
        this.realtimeUpdate = this.settings.getIntExtra("data_update_mode", 1) == 1;
        // The request that produced this response is carried back inside it, and its high part
        // chooses the handling below.
        PairedFlagIntent request = response.getParcelableExtra("request");
        switch (request.getHighPart()) {
            case 16:
                ArrayList<Parcelable> body = response.getParcelableArrayListExtra("body");
                // Only the first body element is used, cast to MarketStatusIntent. For high part
                // 16 the body must be present and non-empty.
                MarketStatusIntent data = (MarketStatusIntent) body.get(0);
                // The feed number comes from the original request, while the streaming_response
                // code comes from the response itself.
                int feed = request.getIntExtra("feed_message", -1);
                switch (feed) {
                    case 3:
                        // Trade ticker feed
                        int streamingResponse = response.getIntExtra("streaming_response", -1);
                        // On feed 3, codes 13 and 14 both redraw the ticker; any other code on
                        // this feed is ignored.
                        switch (streamingResponse) {
                            case 13:
                            case 14:
                                updateTradeTicker(data);
                                break;
                        }
                        break;
                    case 1:
                        // Quote feed
                        streamingResponse = response.getIntExtra("streaming_response", -1);
                        // On feed 1, code 3 is the full refresh: the ticker is cleared, then the
                        // quote, bid and ask are drawn in that order. Code 4 redraws only the
                        // quote fields, 5 and 6 one queue each, and 15 goes through
                        // updateQuoteData.
                        switch (streamingResponse) {
                            case 3:
                                clearTradeTicker();
                                // Quote data
                                updateQuote(data);
                                // Bid queue
                                updateBidQueue(data);
                                // Ask queue
                                updateAskQueue(data);
                                break;
                            case 4:
                                // Quote data
                                updateQuote(data);
                                break;
                            case 5:
                                updateAskQueue(data);
                                break;
                            case 6:
                                updateBidQueue(data);
                                break;
                            case 15:
                                updateQuoteData(data);
                                break;
                        }
                        break;
                }
                break;
            case 232:
                // High part 232 carries no quote of its own, so the cached quote is redrawn.
                // Before the first quote this does nothing, because updateQuote returns on null.
                updateQuote(lastQuote);
                break;
        }
    }

    @Override
    public boolean canRequest(PairedFlagIntent request) {
        // Returns true once either page has been instantiated: page 0 binds quoteItems[0] and page
        // 1 binds bidQueueView. Before that it returns false.
        return (this.quoteItems[0] != null || this.bidQueueView != null);
    }

    //endregion

    //region PagerAdapter related methods

    /**
     * Sets the trading session used to calculate the trading volume ratio.
     */
    public void setTradingSession(@NonNull AppInfoIntent tradingSession) {
        // Stored for tradingVolumeRatio only. The ratio rows change on the next quote drawn, not
        // at once.
        this.tradingSession = tradingSession;
    }

    /**
     * Sets listener of the upgrade button on the low level user page.
     */
    public void setUpgradeListener(OnClickListener listener) {
        // The upgrade button's clicks are forwarded to this listener. A null listener makes the
        // button do nothing.
        this.upgradeListener = listener;
    }

    /**
     * Refreshes current quote.
     */
    @UiThread
    public void refreshQuote() {
        // Redraws both pages' fields from lastQuote. It has no effect before a quote has arrived.
        updateQuote(lastQuote);
    }

    /**
     * Returns total number of pages.
     * @see PagerAdapter
     */
    @Override
    public int getCount() {
        // Always 2, since both layout choices in the constructor hold two layouts.
        return this.layoutIds.length;
    }

    /**
     * Data bind to views, outer container is ViewPager.
     * @see PagerAdapter
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflates the page's layout and binds its views into fields. Page 0 fills the quote rows,
        // calculator buttons and tablet switches. Page 1 fills the depth views, queues, ticker,
        // bid/ask rows and buttons. The view is added to the container and returned as its own
        // key, matching isViewFromObject.
        Context context = container.getContext();
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        Animation animation;
        int[] calculatorButtonIds;
        int[] itemIds;
        // Inflate layout by matching id of different page
        view = inflater.inflate(this.layoutIds[position], container, false);
        switch (position) {
            case 0:
                // Quote
                itemIds = new int[]{R.id.quote_item_1, R.id.quote_item_2, R.id.quote_item_3, R.id.quote_item_4, R.id.quote_item_5, R.id.quote_item_6, R.id.quote_item_7, R.id.quote_item_8, R.id.quote_item_9, R.id.quote_item_10, R.id.quote_item_11, R.id.quote_item_12, R.id.quote_item_13, R.id.quote_item_14, R.id.quote_item_15};
                // Rows missing from the layout, such as the rows only phones lack, stay null and
                // get no colours. updateQuote's label loop swallows the resulting errors.
                for (int i = 0; i < 15; i++) {
                    quoteItems[i] = (QuoteItemView) view.findViewById(itemIds[i]);
                    if (quoteItems[i] != null) {
                        quoteItems[i].setTextColorLeft(context.getResources().getColor(ResourceIdSets.labelTextColors[com.valletro.mwinner.Util.themeIndex]));
                        quoteItems[i].setTextColorRight(context.getResources().getColor(ResourceIdSets.valueTextColors[com.valletro.mwinner.Util.themeIndex]));
                    }
                }
                // Zero marks a row with no calculator button. The non-zero entries sit at indexes
                // 10 to 13, the rows where tablet layouts put the lot size with a dollar amount.
                calculatorButtonIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, R.id.button_quote_calculator_11, R.id.button_quote_calculator_12, R.id.button_quote_calculator_13, R.id.button_quote_calculator_14, 0};
                for (int i = 0; i < 15; i++) {
                    if (calculatorButtonIds[i] == 0) {
                        // Slots are overwritten on every instantiation, so buttons from an older
                        // page view are no longer referenced.
                        calculatorButtons[i] = null;
                    } else {
                        calculatorButtons[i] = (Button) view.findViewById(calculatorButtonIds[i]);
                        if (calculatorButtons[i] != null) {
                            // Calculator clicks come back to onClick, which passes them on to
                            // calculatorListener.
                            calculatorButtons[i].setOnClickListener(this);
                        }
                    }
                }
                // The switch layouts exist only in tablet layouts. On phones these fields stay
                // unset, and updateQuote touches them only in its tablet branches.
                if (com.valletro.mwinner.Util.isTabletDevice(context)) {
                    this.switchButtonLayout = view.findViewById(R.id.layout_switch_button);
                    // Both switch layouts share onClick, and both toggle the same period setting.
                    this.switchButtonLayout.setOnClickListener(this);
                    this.doubleSwitchButtonLayout = view.findViewById(R.id.layout_double_switch_button);
                    this.doubleSwitchButtonLayout.setOnClickListener(this);
                    this.switchButtonText = (TextView) view.findViewById(R.id.text_view_switch_button);
                    this.doubleSwitchUpText = (TextView) view.findViewById(R.id.text_view_double_switch_button_up);
                    this.doubleSwitchDownText = (TextView) view.findViewById(R.id.text_view_double_switch_button_down);

                }
                break;
            case 1:
                // Bid ask
                this.depthAdvanceLayout = view.findViewById(R.id.linear_layout_depth_advance);
                this.depthSingleLayout = view.findViewById(R.id.linear_layout_depth_single);
                this.itemExtraLayout = view.findViewById(R.id.linear_layout_item_extra);
                this.bidSharesView = (TextView) view.findViewById(R.id.text_view_one_depth_bid);
                this.bidOrdersView = (TextView) view.findViewById(R.id.text_view_one_depth_bid_vol);
                this.bidFlashView = (ImageView) view.findViewById(R.id.image_view_one_depth_bid_data_flash);
                this.askSharesView = (TextView) view.findViewById(R.id.text_view_one_depth_ask);
                this.askOrdersView = (TextView) view.findViewById(R.id.text_view_one_depth_ask_vol);
                this.askFlashView = (ImageView) view.findViewById(R.id.image_view_one_depth_ask_data_flash);
                // The depth text colours are taken once, from the current theme index, through the
                // stored context.
                this.bidSharesView.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
                this.bidOrdersView.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
                this.askSharesView.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
                this.askOrdersView.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));

                // The bid queue gets the external listener; the ask queue is not given one here.
                this.bidQueueView = (BidQueueView) view.findViewById(R.id.quote_item_bid);
                this.bidQueueView.setBidQueueViewEventListener(this.bidQueueListener);
                this.askQueueView = (AskQueueView) view.findViewById(R.id.quote_item_ask);
                if (com.valletro.mwinner.Util.isTabletDevice(context)) {
                    // Queue text length is 6 on tablets when AppUrls.initialScale is 100 and 7
                    // otherwise. The ticker is set to 8 in that same tablet case.
                    if (AppUrls.initialScale != 100) {
                        this.bidQueueView.setMaxTextLength(7);
                        this.askQueueView.setMaxTextLength(7);
                    } else {
                        this.bidQueueView.setMaxTextLength(6);
                        this.askQueueView.setMaxTextLength(6);
                    }
                } else {
                    this.bidQueueView.setMaxTextLength(7);
                    this.askQueueView.setMaxTextLength(7);
                }
                // The ticker is bound and given the external listener.
                this.tradeItemView = (TradeItemView) view.findViewById(R.id.quote_item_record);
                this.tradeItemView.setTradeItemViewEventListener(this.tradeItemListener);
                if (com.valletro.mwinner.Util.isTabletDevice(context) && AppUrls.initialScale == 100) {
                    this.tradeItemView.setMaxTextLength(8);
                }

                // Fourteen rows are bound, one fewer than page 0, matching bidAskItems.
                itemIds = new int[]{R.id.quote_item_1, R.id.quote_item_2, R.id.quote_item_3, R.id.quote_item_4, R.id.quote_item_5, R.id.quote_item_6, R.id.quote_item_7, R.id.quote_item_8, R.id.quote_item_9, R.id.quote_item_10, R.id.quote_item_11, R.id.quote_item_12, R.id.quote_item_13, R.id.quote_item_14};
                for (int i = 0; i < 14; i++) {
                    this.bidAskItems[i] = (QuoteItemView) view.findViewById(itemIds[i]);
                    if (this.bidAskItems[i] != null) {
                        this.bidAskItems[i].setTextColorLeft(context.getResources().getColor(ResourceIdSets.labelTextColors[Util.themeIndex]));
                        this.bidAskItems[i].setTextColorRight(context.getResources().getColor(ResourceIdSets.valueTextColors[Util.themeIndex]));
                    }
                }

                // Only indexes 10 and 11 carry a calculator button on page 1, matching the
                // showOnlyButton indexes used for the bid/ask lot-size row.
                calculatorButtonIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, R.id.button_quote_calculator_11, R.id.button_quote_calculator_12, 0, 0};
                for (int i = 0; i < 14; i++) {
                    if (calculatorButtonIds[i] == 0) {
                        this.bidAskCalculatorButtons[i] = null;
                    } else {
                        this.bidAskCalculatorButtons[i] = (Button) view.findViewById(calculatorButtonIds[i]);
                        if (this.bidAskCalculatorButtons[i] != null) {
                            this.bidAskCalculatorButtons[i].setOnClickListener(this);
                        }
                    }
                }
                // The ten-depth button is found and wired before its visibility is set.
                this.tenDepthButton = (ImageButton) view.findViewById(R.id.button_ten_depth_bid_ask);
                this.tenDepthButton.setOnClickListener(this);
                // Shown only when userProfile exists and has ten_depth set; otherwise the
                // ten-depth branch of onClick cannot be reached.
                this.tenDepthButton.setVisibility(this.userProfile != null && this.userProfile.getBooleanExtra("ten_depth", false) ? View.VISIBLE : View.GONE);

                // Fade out bid ask labels once, otherwise hide them
                if (this.settings.getBooleanExtra("teletext_fade_out", false)) {
                    // The same Animation instance runs on both labels, so they fade out together
                    // over 2000 ms.
                    animation = AnimationUtils.loadAnimation(context, R.anim.alpha_100_to_0);
                    animation.setDuration(2000);
                    ((TextView) view.findViewById(R.id.text_view_bid_text)).startAnimation(animation);
                    ((TextView) view.findViewById(R.id.text_view_ask_text)).startAnimation(animation);
                } else {
                    // Without the flag, both labels are hidden at once instead of fading.
                    TextView bidText = (TextView) view.findViewById(R.id.text_view_bid_text);
                    TextView askText = (TextView) view.findViewById(R.id.text_view_ask_text);
                    bidText.setVisibility(View.GONE);
                    askText.setVisibility(View.GONE);
                }
                // Clearing the flag after the first page 1 instantiation means later re-creations,
                // such as those caused by POSITION_NONE, hide the labels at once instead of fading
                // again.
                this.settings.putExtra("teletext_fade_out", false);
                // Users below level 2 get the overlay and fixed sample rows. The queue updates and
                // the bid/ask part of updateQuote skip these levels, so the sample queue and field
                // rows stay.
                if (this.userProfile.getIntExtra("access_level", 0) < 2) {
                    // Sample data shown behind the upgrade prompt
                    view.findViewById(R.id.layout_low_level_user).setVisibility(View.VISIBLE);
                    // Only the first five rows of each queue are filled, matching the default
                    // five-row depth.
                    this.bidQueueView.setRowValues(0, new String[]{"5K", "2"});
                    this.bidQueueView.setRowValues(1, new String[]{"18K", "2"});
                    this.bidQueueView.setRowValues(2, new String[]{"13K", "4"});
                    this.bidQueueView.setRowValues(3, new String[]{"34K", "7"});
                    this.bidQueueView.setRowValues(4, new String[]{"70K", "11"});
                    this.askQueueView.setRowValues(0, new String[]{"1K", "1"});
                    this.askQueueView.setRowValues(1, new String[]{"27K", "7"});
                    this.askQueueView.setRowValues(2, new String[]{"69K", "8"});
                    this.askQueueView.setRowValues(3, new String[]{"97K", "9"});
                    this.askQueueView.setRowValues(4, new String[]{"144K", "13"});
                    // The sample ticker rows carry four columns, while updateTradeTicker writes
                    // five.
                    this.tradeItemView.setRow(0, new String[]{"1559", "1000", "112.10", "A"});
                    this.tradeItemView.setRow(1, new String[]{"1559", "3000", "112.15", "B"});
                    this.tradeItemView.setRow(2, new String[]{"1559", "2000", "112.20", "B"});
                    this.tradeItemView.setRow(3, new String[]{"1559", "7000", "112.20", "A"});
                    // Four sample fields are written with their own labels, overriding whatever
                    // the layout provides for those rows.
                    this.bidAskItems[0].setTextLeft(R.string.teletext_quote_pe);
                    this.bidAskItems[0].setTextRight("8.080");
                    this.bidAskItems[1].setTextLeft(R.string.teletext_quote_yield);
                    this.bidAskItems[1].setTextRight("2.820%");
                    this.bidAskItems[2].setTextLeft(R.string.teletext_quote_lot);
                    this.bidAskItems[2].setTextRight("1000");
                    this.bidAskItems[3].setTextLeft(R.string.teletext_quote_52w);
                    this.bidAskItems[3].setTextRight("86.000-132.70");
                } else {
                    // At level 2 and above, the overlay is hidden and real data replaces the
                    // layout's placeholders on the next update.
                    view.findViewById(R.id.layout_low_level_user).setVisibility(View.GONE);
                }
                // The upgrade button is wired at every access level; onClick forwards it only when
                // upgradeListener is set.
                view.findViewById(R.id.button_upgrade_user).setOnClickListener(this);
                break;
        }

        // After creation, add tab to ViewPager
        ((ViewPager) container).addView(view);
        // The inflated view itself is the page key, which destroyItem casts back and removes.
        return view;
    }

    /**
     * isViewFromObject, compares by reference.
     * @see PagerAdapter
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, so reference equality is enough.
        return view == object;
    }

    /**
     * Returns page index of object, always returns POSITION_NONE to force update.
     * @see PagerAdapter
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every page as removed on notifyDataSetChanged. It
        // then destroys and re-instantiates the pages, which rebinds all view fields to the new
        // views.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view. The fields bound in instantiateItem keep pointing at it until the
        // page is instantiated again.
        container.removeView((View) object);
    }

    //endregion

    //region OnClickListener methods

    /*
     * Handles clicks on buttons and list items.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on view id. The named buttons have fixed ids, and every other view reaching
        // here falls to the default branch.
        switch(view.getId()) {
            // The upgrade click is forwarded with the same view only when a listener is set.
            case R.id.button_upgrade_user:
                if (this.upgradeListener != null) {
                    this.upgradeListener.onClick(view);
                }
                break;
            case R.id.layout_switch_button:
            case R.id.layout_double_switch_button:
                // Toggles between 1 and 2, with a missing value read as 2. The new value is saved
                // through AppSettingsStore, then the quote is redrawn from lastQuote.
                if (this.settings.getIntExtra("quote_page_period_hi_lo", 2) == 1) {
                    settings.putExtra("quote_page_period_hi_lo", 2);
                } else {
                    settings.putExtra("quote_page_period_hi_lo", 1);
                }
                // The view's own context is used for saving, not contextRef.
                AppSettingsStore.saveQuotePeriodHiLo(view.getContext(), settings);
                updateQuote(this.lastQuote);
                break;
            case R.id.button_ten_depth_bid_ask:
                // isShown is read before the ticker's visibility changes, so every line sees the
                // old state. If the ticker was shown, the button is selected, the queues grow to
                // 10 rows and the ticker hides. Otherwise the queues return to 5 rows and the
                // ticker shows.
                this.tenDepthButton.setSelected(this.tradeItemView.isShown());
                this.bidQueueView.setMaxLine(this.tradeItemView.isShown() ? 10 : 5);
                this.askQueueView.setMaxLine(this.tradeItemView.isShown() ? 10 : 5);
                this.tradeItemView.setVisibility(this.tradeItemView.isShown() ? View.GONE : View.VISIBLE);
                // The queues are redrawn from lastQuote so that the new row count is filled at
                // once. This does nothing before the first quote.
                updateBidQueue(this.lastQuote);
                updateAskQueue(this.lastQuote);
                break;
            // The four calculator ids share one handler, so calculatorListener receives the
            // clicked button and tells them apart by its id.
            case R.id.button_quote_calculator_11:
            case R.id.button_quote_calculator_12:
            case R.id.button_quote_calculator_13:
            case R.id.button_quote_calculator_14:
                if (this.calculatorListener != null) {
                    this.calculatorListener.onClick(view);
                }
                break;
            // Any other view, which includes the underlying rows given this listener in
            // updateQuote, switches to the underlying only when a numeric code was parsed. A code
            // of 0 ignores the click.
            default:
                if (this.underlyingCode != 0) {
                    this.actionHandler.switchToCode(this.underlyingCode);
                }
                break;
        }
    }

    //endregion
}
