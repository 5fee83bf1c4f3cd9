/*
 * Binds each MarketStatusIntent in the list to a row view and fills code, name, last price,
 * change, percent change, a period high/low break badge, a warrant badge, day range, bid/ask, news
 * count, volume, turnover and a delay marker. It then hands the row to bindDataFields, which fills
 * two extra data fields chosen by displayMode. The setters only store flags and sizes in shared
 * fields, and getView and bindDataFields read them on the next bind. Row reuse depends on getView
 * tagging each inflated row with layoutRes as its view id. Colours come from theme-indexed
 * resource sets, and Util.signMultiplier decides which of two sets marks a rise and which marks a
 * fall.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.MarketStatusIntent;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.util.HashMap;
import java.util.List;

/**
 * Resource 0 is passed to ArrayAdapter because getView is overridden and inflates layoutRes
 * itself, so the superclass never inflates a row of its own.
 */
public class StockListAdapter extends ArrayAdapter<MarketStatusIntent> {

    /**
     * Holds the canonical name of the runtime class, so an instance of a subclass carries the
     * subclass's name rather than this one.
     */
    protected final String className = this.getClass().getCanonicalName();

    protected LayoutInflater inflater;
    protected int layoutRes;

    /**
     * Both colours are resolved once, when the instance is built, using the Util.themeIndex of
     * that moment; a later theme change does not update them, while the other theme lookups in
     * getView read themeIndex on every bind. Field initializers run after super(...), so
     * getContext() already returns the context here.
     */
    protected final int textColor = getContext().getResources().getColor(ResourceIdSets.idSet9[Util.themeIndex]);
    protected final int neutralColor = getContext().getResources().getColor(ResourceIdSets.idSet3[Util.themeIndex]);

    /**
     * Selects the branch in bindDataFields; in non-compact layouts, mode 0 also shows
     * layout_change and hides layout_data_column, and every other mode does the reverse.
     */
    protected int displayMode = 0;
    /**
     * -1 means the list is not sorted. Any value of 0 or more hides the code and volume, fixes
     * most decimals at 2, blanks the volume in data field 1, and zeroes change for rows whose last
     * price is 0.
     */
    protected int sortIndex = -1;
    protected boolean bidAskVisible = false;
    protected boolean warrantsVisible = false;
    protected boolean useCallPutLabels = false;
    /**
     * Starts true to match the constructor, which applies the small text sizes that setLayout
     * would pick for a compact layout.
     */
    protected boolean compact = true;

    /**
     * These five sizes are static, so every instance shares them, and each constructor overwrites
     * them from its own context's resources.
     */
    private static int primarySmallSize;
    private static int secondarySmallSize;
    private static int primaryLargeSize;
    private static int secondaryLargeSize;
    private static int nameLargeSize;
    /**
     * The per-instance sizes actually applied to the row views; they are set by the constructor
     * and replaced by setLayout.
     */
    protected int primaryTextSize;
    protected int secondaryTextSize;
    protected int nameTextSize;
    
    /**
     * Offset in pixels added to most text sizes on every bind. It depends on Util.fontSize
     * and on whether the device is a tablet.
     */
    protected float textSizeOffset = 0;
    /**
     * When false, getView does not touch view_delay at all, so a recycled row keeps whatever delay
     * state it had before.
     */
    protected boolean showDelay = false;
    
    /**
     * When true, getView hides layout_bid_ask and skips filling the bid and ask texts.
     */
    protected boolean hideBidAsk = false;
    
    protected HashMap<Integer, WebView> webViews = new HashMap<Integer, WebView>();

    public void setShowDelay(boolean show) {
        this.showDelay = show;
    }
    
    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Protected so that a subclass can supply its own row layout. It reads the five dimension
     * sizes and starts with the compact ones, with nameTextSize equal to the primary size, the
     * same choice setLayout(layoutRes, true) makes.
     */
    protected StockListAdapter(Context context, List<MarketStatusIntent> objects, int layoutRes) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        primarySmallSize = context.getResources().getDimensionPixelSize(R.dimen.stock_item_primary_text_size);
        secondarySmallSize = context.getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_text_size);
        primaryLargeSize = context.getResources().getDimensionPixelSize(R.dimen.stock_item_primary_large_text_size);
        secondaryLargeSize = context.getResources().getDimensionPixelSize(R.dimen.stock_item_secondary_large_text_size);
        nameLargeSize = context.getResources().getDimensionPixelSize(R.dimen.stock_item_name_large_text_size);
        primaryTextSize = primarySmallSize;
        secondaryTextSize = secondarySmallSize;
        nameTextSize = primaryTextSize;
    }

    /**
     * Uses the default search-stock row layout and the compact text sizes.
     */
    public StockListAdapter(Context context, List<MarketStatusIntent> objects) {
        this(context, objects, R.layout.lite_list_item_latest_search_stock);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem returns the MarketStatusIntent at this position; every field below reads its
        // extras, with defaults of 0, false or null when a key is absent.
        MarketStatusIntent intent = getItem(position);
        View view = null;
        // A recycled view is reused only if its id equals the current layoutRes. After setLayout
        // switches layoutRes, rows inflated from the old layout still carry the old id and are
        // inflated again instead of being bound with missing or different child views.
        if (convertView == null) {
            view = inflater.inflate(layoutRes, parent, false);
            view.setId(layoutRes);
        } else if (convertView.getId() != layoutRes) {
            view = inflater.inflate(layoutRes, parent, false);
            view.setId(layoutRes);
        } else {
            view = convertView;
        }
        // Recomputed on every bind from Util.fontSize: 1 gives -5 px, 3 gives +3, 4 gives +7, and
        // any other value, 2 included, gives 0.
        textSizeOffset = 0;
        switch (Util.fontSize) {
            case 1:
            	textSizeOffset = -5; 
            	break;
            case 3:
            	textSizeOffset = 3;
            	break;
            case 4:
            	textSizeOffset = 7;
            	break;
            default: break;
            
        }
     
        // The is_tablet string resource is compared with the literal "true". On tablets the offset
        // is scaled, so fontSize 4 gives 7 × 1.65625 = 11.59375 px and fontSize 1 gives -8.28125
        // px.
        if(getContext().getString(R.string.is_tablet).equals("true"))
        	textSizeOffset *= 1.65625f;
        
        // Only hides the bid/ask block; when hideBidAsk is false, the block at the end of the
        // market-data path sets the visibility instead.
        if (hideBidAsk && view.findViewById(R.id.layout_bid_ask) != null)
            view.findViewById(R.id.layout_bid_ask).setVisibility(View.GONE);
        int color;
        // A market_id of -1 marks a row without market data. Because views are recycled, each
        // field a previous row may have filled is blanked or hidden here, and the colour is the
        // neutral theme colour.
        if (intent.getIntExtra("market_id", 0) == -1) { // Row without market data: only code and name are shown.
            color = neutralColor;

            TextView text_view_code = (TextView) view.findViewById(R.id.text_view_code);
            text_view_code.setText(intent.getStringExtra("code"));
            // With full text size on, the code uses the secondary size plus the offset; otherwise
            // it uses 90% of the secondary size without the offset, truncated by the int cast. For
            // example, 30 px becomes 27 px.
            if (MainActivity.useFullTextSize)
                text_view_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
            else
                text_view_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (secondaryTextSize * 0.9));

            // The name always gets the offset; there is no reduced-size branch for it.
            TextView text_view_desp = (TextView) view.findViewById(R.id.text_view_desp);
            text_view_desp.setText(intent.getStringExtra("desp"));
            text_view_desp.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize + textSizeOffset);

            TextView text_view_last = (TextView) view.findViewById(R.id.text_view_last);
            text_view_last.setText("");
            text_view_last.setTextColor(color);
            text_view_last.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize + textSizeOffset);

            TextView text_view_break = (TextView) view.findViewById(R.id.text_view_break);
            text_view_break.setVisibility(View.GONE);

            TextView text_view_warrant_cbbc_type = (TextView) view.findViewById(R.id.text_view_warrant_cbbc_type);
            text_view_warrant_cbbc_type.setVisibility(View.GONE);

            // setTextAppearance resets the range text to the normal style, because case 3 of
            // bindDataFields can make this view bold and coloured when it shows a premium.
            TextView text_view_range = (TextView) view.findViewById(R.id.text_view_range);
            text_view_range.setTextAppearance(getContext(), R.style.textStyleNormal);
            text_view_range.setText("");
            // Same rule as the code text, but at 80% of the size when full text size is off. For
            // example, 30 px becomes 24 px.
            if (MainActivity.useFullTextSize)
                text_view_range.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
            else
                text_view_range.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (secondaryTextSize * 0.8));

            // Gives the change indicator the idSet51 background, the same one the market-data path
            // uses when the change is zero.
            View change = view.findViewById(R.id.image_view_change);
            change.setBackgroundResource(ResourceIdSets.idSet51[Util.themeIndex]);

            TextView text_view_change = (TextView) view.findViewById(R.id.text_view_change);
            text_view_change.setText("");
            // The text was just set to empty, so its length is 0 and the full-size branch is the
            // one that runs.
            if (text_view_change.getText().length() >= 8) {
                text_view_change.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((secondaryTextSize + textSizeOffset) * .87));
            } else {
                text_view_change.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
            }

            TextView text_view_pct_change = (TextView) view.findViewById(R.id.text_view_pct_change);
            text_view_pct_change.setText("");
            text_view_pct_change.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);

            TextView text_view_news_indicator = (TextView) view.findViewById(R.id.text_view_news_indicator);
            text_view_news_indicator.setVisibility(View.GONE);

            TextView text_view_volume = (TextView) view.findViewById(R.id.text_view_volume);
            // Volume and turnover views exist only in some row layouts, so both are null-checked
            // before use.
            if (text_view_volume != null) {
                text_view_volume.setText("");
                text_view_volume.setVisibility(View.VISIBLE);
            }

            TextView text_view_turnover = (TextView) view.findViewById(R.id.text_view_turnover);
            if (text_view_turnover != null)
                text_view_turnover.setText("");
            // The delay marker is INVISIBLE rather than GONE when the row is not delayed, so it
            // keeps its space and the row layout does not shift.
            if (showDelay) {
                View view_delay = view.findViewById(R.id.view_delay);
                if (view_delay != null) {
                    if (intent.getBooleanExtra("is_delay", false)) {
                        view_delay.setVisibility(View.VISIBLE);
                        view_delay.setBackgroundResource(ResourceIdSets.idSet345[Util.themeIndex]);
                    } else {
                        view_delay.setVisibility(View.INVISIBLE);
                        view_delay.setBackgroundResource(0);
                    }
                }
            }

            // bindDataFields is still called for placeholder rows so that its market_id -1
            // branches clear the extra data fields and it can apply the layout visibility rules.
            return bindDataFields(displayMode, view, intent);
        }

        // The float change values are widened to double; missing extras read as 0.
        float last = intent.getFloatExtra("last", 0);
        double change = intent.getFloatExtra("change", 0);
        double pctChange = intent.getFloatExtra("pct_change", 0);

        // In a sorted list, a row with a last price of 0 shows zero change and zero percent, which
        // gives it the neutral colour and the neutral change indicator.
        if (sortIndex >= 0 && last == 0) {
            change = 0;
            pctChange = 0;
        }

        // The last price is coloured by the sign of the change, not by the price itself.
        color = changeColor(change);

        // A zero change keeps the idSet51 background. When signMultiplier is 1, a rise uses
        // idSet52 and a fall idSet55; otherwise a rise uses idSet54 and a fall idSet53.
        int changeIndicatorBgResource = ResourceIdSets.idSet51[Util.themeIndex];
        if (Util.signMultiplier == 1) {
            if (change > 0)
                changeIndicatorBgResource = ResourceIdSets.idSet52[Util.themeIndex];
            else if (change < 0)
                changeIndicatorBgResource = ResourceIdSets.idSet55[Util.themeIndex];
        } else {
            if (change > 0)
                changeIndicatorBgResource = ResourceIdSets.idSet54[Util.themeIndex];
            else if (change < 0)
                changeIndicatorBgResource = ResourceIdSets.idSet53[Util.themeIndex];
        }

        // A string code is used when hasStockCode() is true. Otherwise the integer code is
        // formatted with width 6 (taking its absolute value) for exchanges containing "SZ" or
        // codes flagged by Util.isInvalidIndex, and with width 5 for all others.
        TextView text_view_code = (TextView) view.findViewById(R.id.text_view_code);
        if (intent.hasStockCode())
            text_view_code.setText(intent.getStringExtra("code"));
        else if ((intent.getStringExtra("exchange") != null && intent.getStringExtra("exchange").contains("SZ")) || (Util.isInvalidIndex(intent.getIntExtra("code", 0)))) // Six-digit codes.
            text_view_code.setText(Util.formatNumberNoGrouping(Math.abs(intent.getIntExtra("code", 0)), 6, false));
        else
            text_view_code.setText(Util.formatNumberNoGrouping(intent.getIntExtra("code", 0), 5, false));
        // In a sorted list the code is GONE, so the name takes its space.
        text_view_code.setVisibility((sortIndex >= 0) ? View.GONE : View.VISIBLE);
        if (MainActivity.useFullTextSize)
            text_view_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
        else
            text_view_code.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (secondaryTextSize * 0.9));

        TextView text_view_desp = (TextView) view.findViewById(R.id.text_view_desp);
        text_view_desp.setText(intent.getStringExtra("desp"));
        text_view_desp.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize + textSizeOffset);

        TextView text_view_last = (TextView) view.findViewById(R.id.text_view_last);
        // SH and SZ exchanges get 3 decimal places on the last price; other exchanges get 2 when
        // sorted and -1 otherwise, a value that is passed through to Util.formatNumberWithDoubles.
        if (intent.getStringExtra("exchange") != null && (intent.getStringExtra("exchange").equals("SH") || intent.getStringExtra("exchange").equals("SZ"))) {
        	text_view_last.setText(Util.formatNumberWithDoubles(last, 1, true, 3, true, 0, 0, ""));
    	} else
    		text_view_last.setText(Util.formatNumberWithDoubles(last, 1, true, (sortIndex >= 0) ? 2 : -1, true, 0, 0, ""));
        text_view_last.setTextColor(color);
        text_view_last.setTextSize(TypedValue.COMPLEX_UNIT_PX, primaryTextSize + textSizeOffset);

        TextView text_view_break = (TextView) view.findViewById(R.id.text_view_break);
        // For market ids 0, 4, 5 and 10, the badge is computed by comparing the last price with
        // stored period lows and highs; other markets rely on the server's period_high_low value
        // further down.
        if (intent.getIntExtra("market_id", 0) == 0
                || intent.getIntExtra("market_id", 0) == 4
                || intent.getIntExtra("market_id", 0) == 5
                || intent.getIntExtra("market_id", 0) == 10) {
            // A missing low reads as 0, so for a non-negative price this outer test fails for that
            // period. A low break is checked before any high break, so a row that meets both shows
            // only the low badge.
            if (last < intent.getFloatExtra("_1_week_low", 0)
                    || last < intent.getFloatExtra("_2_week_low", 0)
                    || last < intent.getFloatExtra("_1_month_low", 0)
                    || last < intent.getFloatExtra("_3_month_low", 0)
                    || last < intent.getFloatExtra("52_week_low", 0)) {
                // The colours for a low break: when signMultiplier is 1, the background is idSet57
                // with idSet292 text; otherwise they swap to idSet56 with idSet293. High breaks
                // use the opposite pairing.
                if (Util.signMultiplier == 1) {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                } else {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                }

                // The label picks the longest period broken, trying 52 weeks, then 3 months, 1
                // month, 2 weeks and 1 week, and skipping any low that is not positive. For
                // example, a last of 9.5 with a 52-week low of 8 and a 1-month low of 10 gives the
                // 1-month label.
                if (last < intent.getFloatExtra("52_week_low", 0) && intent.getFloatExtra("52_week_low", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_52w_lo);
                } else if (last < intent.getFloatExtra("_3_month_low", 0) && intent.getFloatExtra("_3_month_low", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_3m_lo);
                } else if (last < intent.getFloatExtra("_1_month_low", 0) && intent.getFloatExtra("_1_month_low", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_1m_lo);
                } else if (last < intent.getFloatExtra("_2_week_low", 0) && intent.getFloatExtra("_2_week_low", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_10d_lo);
                } else if (last < intent.getFloatExtra("_1_week_low", 0) && intent.getFloatExtra("_1_week_low", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_5d_lo);
                }

                // A sorted row with no last price keeps the badge's space but does not show it,
                // which matches how such rows zero their change.
                if (sortIndex >= 0 && last == 0) {
                    text_view_break.setVisibility(View.INVISIBLE);
                } else {
                    text_view_break.setVisibility(View.VISIBLE);
                }
            } else if ((last > intent.getFloatExtra("52_week_high", Float.MAX_VALUE) && intent.getFloatExtra("52_week_high", 0) > 0)
                    || (last > intent.getFloatExtra("_3_month_high", Float.MAX_VALUE) && intent.getFloatExtra("_3_month_high", 0) > 0)
                    || (last > intent.getFloatExtra("_1_month_high", Float.MAX_VALUE) && intent.getFloatExtra("_1_month_high", 0) > 0)
                    || (last > intent.getFloatExtra("_2_week_high", Float.MAX_VALUE) && intent.getFloatExtra("_2_week_high", 0) > 0)
                    || (last > intent.getFloatExtra("_1_week_high", Float.MAX_VALUE) && intent.getFloatExtra("_1_week_high", 0) > 0)) {
                if (Util.signMultiplier == 1) {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                } else {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                }

                // Picks the longest high period exceeded, in the same order as the lows. For
                // example, a last of 12 with a 1-month high of 11 and a 52-week high of 15 gives
                // the 1-month high label.
                if (last > intent.getFloatExtra("52_week_high", Float.MAX_VALUE) && intent.getFloatExtra("52_week_high", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_52w_hi);
                } else if (last > intent.getFloatExtra("_3_month_high", Float.MAX_VALUE) && intent.getFloatExtra("_3_month_high", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_3m_hi);
                } else if (last > intent.getFloatExtra("_1_month_high", Float.MAX_VALUE) && intent.getFloatExtra("_1_month_high", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_1m_hi);
                } else if (last > intent.getFloatExtra("_2_week_high", Float.MAX_VALUE) && intent.getFloatExtra("_2_week_high", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_10d_hi);
                } else if (last > intent.getFloatExtra("_1_week_high", Float.MAX_VALUE) && intent.getFloatExtra("_1_week_high", 0) > 0) {
                    text_view_break.setText(R.string.watchlist_break_5d_hi);
                }

                // Unlike the low branch, a high break is shown whatever the sort state, since a
                // last of 0 cannot exceed a positive high.
                text_view_break.setVisibility(View.VISIBLE);
            } else {
                text_view_break.setVisibility(View.GONE);
            }
        } else if (intent.getStringExtra("period_high_low") != null) {
            // period_high_low arrives as a string and is parsed as a whole number; non-numeric
            // text makes Integer.valueOf throw NumberFormatException out of getView. A positive
            // value is a high break and a negative one a low break, counted in days.
            int periodHighLow = Integer.valueOf(intent.getStringExtra("period_high_low"));
            if (periodHighLow > 0) {
                if (Util.signMultiplier == 1) {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                } else {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                }

                // 7, 14, 30, 90 and 365 map to the 5-day, 10-day, 1-month, 3-month and 52-week
                // high labels; any other positive value hides the badge.
                switch (periodHighLow) {
                    case 7:
                        text_view_break.setText(R.string.watchlist_break_5d_hi);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case 14:
                        text_view_break.setText(R.string.watchlist_break_10d_hi);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case 30:
                        text_view_break.setText(R.string.watchlist_break_1m_hi);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case 90:
                        text_view_break.setText(R.string.watchlist_break_3m_hi);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case 365:
                        text_view_break.setText(R.string.watchlist_break_52w_hi);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    default:
                        text_view_break.setVisibility(View.GONE);
                        break;
                }
            } else {
                // Values of zero or below take the low-break colours; 0 matches none of the cases
                // below, so its badge ends up hidden.
                if (Util.signMultiplier == 1) {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet57[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                } else {
                    text_view_break.setBackgroundResource(ResourceIdSets.idSet56[Util.themeIndex]);
                    text_view_break.setTextColor(view.getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                }

                // The negative day counts mirror the high cases; for example, -30 shows the
                // 1-month low label and -45 hides the badge.
                switch (periodHighLow) {
                    case -7:
                        text_view_break.setText(R.string.watchlist_break_5d_lo);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case -14:
                        text_view_break.setText(R.string.watchlist_break_10d_lo);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case -30:
                        text_view_break.setText(R.string.watchlist_break_1m_lo);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case -90:
                        text_view_break.setText(R.string.watchlist_break_3m_lo);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    case -365:
                        text_view_break.setText(R.string.watchlist_break_52w_lo);
                        text_view_break.setVisibility(View.VISIBLE);
                        break;
                    default:
                        text_view_break.setVisibility(View.GONE);
                        break;
                }
            }
        } else
            text_view_break.setVisibility(View.GONE);
        // The badge size comes from the small-text dimension plus the offset and is set even when
        // the badge is hidden, so it is correct if a later bind shows it.
        text_view_break.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelSize(R.dimen.stock_item_small_text_size) + textSizeOffset);

        TextView text_view_warrant_cbbc_type = (TextView) view.findViewById(R.id.text_view_warrant_cbbc_type);
        // The badge needs both warrantsVisible and a bull_bear extra. A value of "C", in any case,
        // gets the call or bull label, and any other value gets the put or bear label.
        if (warrantsVisible && intent.hasExtra("bull_bear")) {
            if (intent.getStringExtra("bull_bear").equalsIgnoreCase("C")) {
                // useCallPutLabels chooses call/put wording over bull/bear wording; the colours
                // depend only on the bull_bear value and signMultiplier.
                text_view_warrant_cbbc_type.setText(useCallPutLabels ? R.string.related_warrants_call : R.string.related_warrants_bull);
                if (Util.signMultiplier == 1) {
                    text_view_warrant_cbbc_type.setBackgroundResource(ResourceIdSets.idSet59[Util.themeIndex]);
                    text_view_warrant_cbbc_type.setTextColor(view.getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                } else {
                    text_view_warrant_cbbc_type.setBackgroundResource(ResourceIdSets.idSet60[Util.themeIndex]);
                    text_view_warrant_cbbc_type.setTextColor(view.getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                }
            } else {
                text_view_warrant_cbbc_type.setText(useCallPutLabels ? R.string.related_warrants_put : R.string.related_warrants_bear);
                if (Util.signMultiplier == 1) {
                    text_view_warrant_cbbc_type.setBackgroundResource(ResourceIdSets.idSet60[Util.themeIndex]);
                    text_view_warrant_cbbc_type.setTextColor(view.getResources().getColor(ResourceIdSets.idSet292[Util.themeIndex]));
                } else {
                    text_view_warrant_cbbc_type.setBackgroundResource(ResourceIdSets.idSet59[Util.themeIndex]);
                    text_view_warrant_cbbc_type.setTextColor(view.getResources().getColor(ResourceIdSets.idSet293[Util.themeIndex]));
                }
            }
            text_view_warrant_cbbc_type.setVisibility(View.VISIBLE);
        } else
            text_view_warrant_cbbc_type.setVisibility(View.GONE);
        text_view_warrant_cbbc_type.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);

        TextView text_view_range = (TextView) view.findViewById(R.id.text_view_range);
        // Resets the style to normal on each bind, because bindDataFields case 3 in portrait may
        // have made this view bold and coloured it for a premium.
        text_view_range.setTextAppearance(getContext(), R.style.textStyleNormal);
        // The range is blank when either high or low is 0 or missing; otherwise it reads as
        // low-high, with the same decimal rule as the last price.
        if (intent.getFloatExtra("high", 0) == 0 || intent.getFloatExtra("low", 0) == 0) {
            text_view_range.setText("");
        } else {
            if (intent.getStringExtra("exchange") != null && (intent.getStringExtra("exchange").equals("SH") || intent.getStringExtra("exchange").equals("SZ"))) {
                text_view_range.setText(Util.formatNumberSigned(intent.getFloatExtra("low", 0), 1, true, 3) + "-" + Util.formatNumberSigned(intent.getFloatExtra("high", 0), 1, true, 3));
            } else
                text_view_range.setText(Util.formatNumberSigned(intent.getFloatExtra("low", 0), 1, true, (sortIndex >= 0) ? 2 : -1) + "-" + Util.formatNumberSigned(intent.getFloatExtra("high", 0), 1, true, (sortIndex >= 0) ? 2 : -1));
            // The colour is set only when a range is shown; a blank range keeps the colour the
            // view already had.
            text_view_range.setTextColor(view.getResources().getColor(ResourceIdSets.idSet300[Util.themeIndex]));
        }
        if (MainActivity.useFullTextSize)
            text_view_range.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
        else
            text_view_range.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (secondaryTextSize * 0.8));

        // When the layout has the block and it is not hidden, the block is INVISIBLE rather than
        // GONE when bidAskVisible is false, so the row keeps its column widths. The bid and ask
        // are filled either way.
        if (view.findViewById(R.id.layout_bid_ask) != null && !hideBidAsk) {
            view.findViewById(R.id.layout_bid_ask).setVisibility(bidAskVisible ? View.VISIBLE : View.INVISIBLE);

            TextView text_view_bid = (TextView) view.findViewById(R.id.text_view_bid);
            text_view_bid.setText(Util.formatNumberFixed(intent.getFloatExtra("bid", 0), -1));
            text_view_bid.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);

            TextView text_view_ask = (TextView) view.findViewById(R.id.text_view_ask);
            text_view_ask.setText(Util.formatNumberFixed(intent.getFloatExtra("ask", 0), -1));
            text_view_ask.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
        }

        View change_indicator = view.findViewById(R.id.image_view_change);
        change_indicator.setBackgroundResource(changeIndicatorBgResource);

        TextView text_view_change = (TextView) view.findViewById(R.id.text_view_change);
        // The change gets 2 decimal places when sorted and 3 otherwise. Text of 8 or more
        // characters is drawn at 87% of the offset size; for example, (30 + 3) × 0.87 = 28.71,
        // truncated to 28 px.
        text_view_change.setText(Util.formatNumberPlain(change, true, (sortIndex >= 0) ? 2 : 3));
        if (text_view_change.getText().length() >= 8) {
            text_view_change.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((secondaryTextSize + textSizeOffset) * .87));
        } else {
            text_view_change.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
        }

        TextView text_view_pct_change = (TextView) view.findViewById(R.id.text_view_pct_change);
        // Sorted lists fix the percent change at 2 decimals; otherwise Util.getPriceDecimalDigits
        // picks the digits from the value itself.
        if (sortIndex >= 0)
            text_view_pct_change.setText(Util.formatNumberPlain(pctChange, true, 2) + "%");
        else
            text_view_pct_change.setText(Util.formatNumberPlain(pctChange, true, Util.getPriceDecimalDigits(pctChange)) + "%");
        text_view_pct_change.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);

        TextView text_view_news_indicator = (TextView) view.findViewById(R.id.text_view_news_indicator);
        // has_news is shown as a count; 0 or a missing extra hides the indicator.
        if (intent.getIntExtra("has_news", 0) != 0) {
            text_view_news_indicator.setVisibility(View.VISIBLE);
            text_view_news_indicator.setText(intent.getIntExtra("has_news", 0) + "");
        } else
            text_view_news_indicator.setVisibility(View.GONE);
        // The news size comes from its own header dimension plus the offset, not from the row's
        // secondary size.
        text_view_news_indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimensionPixelSize(R.dimen.news_indicator_header_text_size) + textSizeOffset);

        TextView text_view_volume = (TextView) view.findViewById(R.id.text_view_volume);
        if (text_view_volume != null) {
            // The volume is still filled when sorted but made INVISIBLE, so the column keeps its
            // width.
            text_view_volume.setText(Util.formatMoneyLocalized(intent.getLongExtra("volume", 0), false, 2, getContext()));
            text_view_volume.setVisibility(sortIndex >= 0 ? View.INVISIBLE : View.VISIBLE);
            text_view_volume.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
        }

        TextView text_view_turnover = (TextView) view.findViewById(R.id.text_view_turnover);
        if (text_view_turnover != null) {
            // A non-empty turnover_s string is shown as given. Otherwise the long turnover is
            // formatted, with Long.MIN_VALUE treated as no value and shown blank, while a missing
            // extra reads as 0 and is formatted.
            String strTurnover = intent.getStringExtra("turnover_s");
            if (strTurnover != null && !strTurnover.isEmpty())
                text_view_turnover.setText(strTurnover);
            else {
                long turnover = intent.getLongExtra("turnover", 0);
                if (turnover==Long.MIN_VALUE)
                    text_view_turnover.setText("");
                else
                    text_view_turnover.setText(Util.formatMoneyLocalized(turnover, false, 2, getContext()));
            }
            text_view_turnover.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
        }

        // The same delay handling as the placeholder branch: a delayed row shows the idSet345
        // background, and any other row keeps the space with no background.
        if (showDelay) {
            View view_delay = view.findViewById(R.id.view_delay);
            if (view_delay != null) {
                if (intent.getBooleanExtra("is_delay", false)) {
                    view_delay.setVisibility(View.VISIBLE);
                    view_delay.setBackgroundResource(ResourceIdSets.idSet345[Util.themeIndex]);
                } else {
                    view_delay.setVisibility(View.INVISIBLE);
                    view_delay.setBackgroundResource(0);
                }
            }
        }

        // The extra data fields and layout visibility are applied last, so bindDataFields can
        // override visibility that was set above.
        return bindDataFields(displayMode, view, intent);
    }
    
    /**
     * Returns the theme colour for a signed value. When signMultiplier is 1, positive values get
     * idSet5 and negative idSet6; otherwise the two swap. Zero gets idSet3, the same set
     * neutralColor was read from, but looked up with the current theme index.
     */
    protected int changeColor(double value) {
        if (Util.signMultiplier == 1) {
            if (value > 0) {
                return getContext().getResources().getColor(ResourceIdSets.idSet5[Util.themeIndex]);
            } else if (value < 0) {
                return getContext().getResources().getColor(ResourceIdSets.idSet6[Util.themeIndex]);
            } else {
                return getContext().getResources().getColor(ResourceIdSets.idSet3[Util.themeIndex]);
            }
        } else {
            if (value > 0) {
                return getContext().getResources().getColor(ResourceIdSets.idSet6[Util.themeIndex]);
            } else if (value < 0) {
                return getContext().getResources().getColor(ResourceIdSets.idSet5[Util.themeIndex]);
            } else {
                return getContext().getResources().getColor(ResourceIdSets.idSet3[Util.themeIndex]);  
            }
        } 
    }

    /**
     * Like the other setters below, this only stores the flag; the change appears in rows as they
     * are next bound by getView.
     */
    public void setHideBidAsk(boolean hide) {
        this.hideBidAsk = hide;
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    /**
     * A value of 0 or more switches getView and bindDataFields to the sorted-list formatting; 2
     * also hides the data column in compact layouts.
     */
    public void setSortIndex(int index) {
        this.sortIndex = index;
    }

    public void setBidAskVisible(boolean visible) {
        this.bidAskVisible = visible;
    }

    public void setUseCallPutLabels(boolean bool) {
        this.useCallPutLabels = bool;
    }

    /**
     * Changing layoutRes makes recycled rows fail the id check in getView, so they are inflated
     * again. Compact uses the small sizes, with the name at the small primary size; non-compact
     * uses the large sizes and the separate large name size.
     */
    public void setLayout(int layoutRes, boolean compact) {
        this.layoutRes = layoutRes;
        this.compact = compact;
        this.primaryTextSize = compact ? primarySmallSize : primaryLargeSize;
        this.secondaryTextSize = compact ? secondarySmallSize : secondaryLargeSize;
        this.nameTextSize = compact ? primarySmallSize : nameLargeSize;
    }

    public void setWarrantsVisible(boolean bool) {
        warrantsVisible = bool;
    }

    /**
     * Fills text_view_data_field_1 and text_view_data_field_2 for the current displayMode and sets
     * the visibility of the change, data-column and premium views. It returns the same view it was
     * given.
     */
    protected View bindDataFields(int displayMode, View view, MarketStatusIntent intent) {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        boolean portraitMode = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        TextView dataFieldPremium = (TextView) view.findViewById(R.id.text_view_data_premium);
        // The premium field is hidden on every bind, and only case 3 in landscape shows it again,
        // so a recycled row does not keep a stale premium.
        if (dataFieldPremium != null)
            dataFieldPremium.setVisibility(View.GONE);
        View changeLayout = view.findViewById(R.id.layout_change);
        View dataColumnLayout = view.findViewById(R.id.layout_data_column);
        // In compact layouts the data column is changed only when the list is sorted: sort index 2
        // hides it, and any other sort index of 0 or more shows it. In non-compact layouts
        // displayMode 0 shows the change block and hides the data column, and any other mode does
        // the reverse.
        if (compact) {
            if (dataColumnLayout != null && sortIndex >= 0)
                dataColumnLayout.setVisibility((sortIndex == 2) ? View.GONE : View.VISIBLE);
        } else {
            if (changeLayout != null)
                view.findViewById(R.id.layout_change).setVisibility((displayMode == 0) ? View.VISIBLE : View.GONE);
            if (dataColumnLayout != null)
                dataColumnLayout.setVisibility((displayMode == 0) ? View.GONE : View.VISIBLE);
        }

        // Layouts that lack either data field stop here, after the visibility rules above have
        // been applied.
        if (view.findViewById(R.id.text_view_data_field_1) == null || view.findViewById(R.id.text_view_data_field_2) == null) {
            return view;
        }

        switch (displayMode) {
            case 0:
            case 1:
            // Modes 0, 1 and 10 show volume in field 1, blank when sorted, and turnover in field
            // 2. Mode 10 leaves field 2 untouched, which suits layouts that use only one field.
            case 10: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText((sortIndex >= 0) ? "" : Util.formatMoneyLocalized(intent.getLongExtra("volume", 0), false, 2, getContext()));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        // Turnover follows the same rule as getView: a non-empty string first,
                        // then the long value, with Long.MIN_VALUE shown blank.
                        String strTurnover = intent.getStringExtra("turnover_s");
                        if (strTurnover != null && !strTurnover.isEmpty())
                            textView.setText(strTurnover);
                        else {
                            long turnover = intent.getLongExtra("turnover", 0);
                            if (turnover==Long.MIN_VALUE)
                                textView.setText("");
                            else
                                textView.setText(Util.formatMoneyLocalized(turnover, false, 2, getContext()));
                        }
                        textView.setTextColor(textColor);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    }
                }
                return view;
            }
            case 2: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    // Field 1 shows P/E, with negative values clamped to 0 before formatting;
                    // field 2 shows the yield.
                    textView.setText(Util.formatNumberWithRange(Math.max(0, intent.getFloatExtra("pe", 0)), 2, true, 0, 0, ""));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    String strYield = Util.formatNumberWithRange(intent.getFloatExtra("yield", 0), 2, true, 0, 0, "");
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    // The percent sign is added only when the formatter returns non-empty text for
                    // the yield.
                    if (strYield.length() > 0) {
                        textView.setText(strYield + "%");
                    } else {
                        textView.setText("");
                    }
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                }
                return view;
            }
            case 3: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    // Mode 3 shows an ETF premium, NAV and NAV update. In portrait the premium
                    // goes into text_view_range, replacing the day range that getView wrote; in
                    // landscape it goes into the separate premium field.
                    float premium = intent.getFloatExtra("premium_pct", 0);
                    TextView textView = (TextView) view.findViewById(portraitMode ? R.id.text_view_range : R.id.text_view_data_premium);
                    textView.setVisibility(View.VISIBLE);
                    // A zero premium is shown blank. A non-zero one is formatted to 2 decimals
                    // with "%", made bold and coloured by its sign through changeColor.
                    if (premium == 0) {
                        textView.setText("");
                    } else {
                        textView.setText(Util.formatNumberPlain(premium, true, 2) + "%");
                        textView.setTextAppearance(getContext(), R.style.textStyleBold);
                        textView.setTextColor(changeColor(premium));
                    }

                    textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    String navCurrency = intent.getStringExtra("nav_currency");
                    if (navCurrency == null)
                        navCurrency = "";
                    // A missing or zero NAV leaves field 1 blank. In portrait the NAV is followed
                    // by a space and the currency, for example "1.23 USD". In landscape it is
                    // followed by "/", and the currency moves to field 2.
                    if (intent.getFloatExtra("etf_nav", 0) == 0) {
                        textView.setText("");
                    } else {
                        textView.setText(Util.formatNumberFixed(intent.getFloatExtra("etf_nav", 0), -1) + (portraitMode ? " " + navCurrency : "/"));
                        if (portraitMode && navCurrency.length() > 0) {
                            // The NAV dimension is read with getDimension as a float, and neither
                            // branch adds textSizeOffset, so these sizes ignore the user's font
                            // setting.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.stock_item_nav_text_size));
                        } else
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
                        textView.setTextColor(textColor);
                    }

                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    String navUpdated = intent.getStringExtra("nav_update");
                    if (navUpdated == null)
                        navUpdated = "";
                    // In landscape field 2 reads currency@update, for example "USD@15:00", or just
                    // the update text when there is no currency. In portrait it shows only the
                    // update text.
                    textView.setText((portraitMode ? "" : navCurrency + (navCurrency.length() > 0 ? "@" : "")) + navUpdated);
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.stock_item_nav_text_size));
                }
                return view;
            }
            case 4: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    // Mode 4 shows market cap, formatted with the true flag, in field 1 and the
                    // 10-day percent change, coloured by its sign, in field 2.
                    float tenDayChange = intent.getFloatExtra("10_day_change", 0);
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText(Util.formatMoneyLocalized(intent.getLongExtra("market_cap", 0), true, 2, getContext()));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    textView.setText(Util.formatNumberPlain(tenDayChange, true, 3) + "%");
                    textView.setTextColor(changeColor(tenDayChange));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                }
                return view;
            }
            case 5: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    // Mode 5 shows the 1-month and 2-month percent changes, each to 3 decimals and
                    // coloured by its own sign.
                    float _1MonthChange = intent.getFloatExtra("1_month_change", 0);
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText(Util.formatNumberPlain(_1MonthChange, true, 3) + "%");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(changeColor(_1MonthChange));
                    float _2MonthChange = intent.getFloatExtra("2_month_change", 0);
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    textView.setText(Util.formatNumberPlain(_2MonthChange, true, 3) + "%");
                    textView.setTextColor(changeColor(_2MonthChange));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    return view;
                }
                // Only placeholder rows reach this break; they continue to the end of the method,
                // where non-compact layouts hide the data column.
                break;
            }
            case 6: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    // Mode 6 shows the day high, with 3 decimals for SH and SZ and -1 passed
                    // otherwise, and the 52-week high in field 2, which always has -1 passed
                    // whatever the exchange.
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    if (intent.getStringExtra("exchange") != null && (intent.getStringExtra("exchange").equals("SH") || intent.getStringExtra("exchange").equals("SZ"))) {
                        textView.setText(Util.formatNumberFixed(intent.getFloatExtra("high", 0), 3));
                    } else
                        textView.setText(Util.formatNumberFixed(intent.getFloatExtra("high", 0), -1));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    textView.setText(Util.formatNumberFixed(intent.getFloatExtra("52_week_high", 0), -1));
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    return view;
                }
                break;
            }
            case 7: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    float high = intent.getFloatExtra("high", 0);
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    if (intent.getStringExtra("exchange") != null && (intent.getStringExtra("exchange").equals("SH") || intent.getStringExtra("exchange").equals("SZ"))) {
                        textView.setText(Util.formatNumberFixed(high, 3));
                    } else
                        textView.setText(Util.formatNumberFixed(high, -1));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    float _52WeekHigh = intent.getFloatExtra("52_week_high", 0);
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    // Field 2 is how far the day high sits from the 52-week high, in percent:
                    // (high - 52-week high) / 52-week high × 100. For example, 9 against 10 gives
                    // -10%. A 52-week high of 0 shows blank, which avoids dividing by zero.
                    textView.setText(_52WeekHigh == 0 ? "" : Util.formatNumberPlain((high - _52WeekHigh) / _52WeekHigh * 100, true, 3) + "%");
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    return view;
                }
                break;
            }
            case 8: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    // Mode 8 mirrors mode 6 for lows: the day low, with the exchange-based
                    // decimals, and the 52-week low, with -1 passed.
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    if (intent.getStringExtra("exchange") != null && (intent.getStringExtra("exchange").equals("SH") || intent.getStringExtra("exchange").equals("SZ"))) {
                        textView.setText(Util.formatNumberFixed(intent.getFloatExtra("low", 0), 3));
                    } else
                        textView.setText(Util.formatNumberFixed(intent.getFloatExtra("low", 0), -1));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    textView.setText(Util.formatNumberFixed(intent.getFloatExtra("52_week_low", 0), -1));
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    return view;
                }
                break;
            }
            case 9: {
                if (intent.getIntExtra("market_id", 0) == -1) {
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    textView.setText("");
                    if (displayMode != 10) {
                        textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                        textView.setText("");
                    }
                } else {
                    float low = intent.getFloatExtra("low", 0);
                    TextView textView = (TextView) view.findViewById(R.id.text_view_data_field_1);
                    if (intent.getStringExtra("exchange") != null && (intent.getStringExtra("exchange").equals("SH") || intent.getStringExtra("exchange").equals("SZ"))) {
                        textView.setText(Util.formatNumberFixed(low, 3));
                    } else
                        textView.setText(Util.formatNumberFixed(low, -1));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    textView.setTextColor(textColor);
                    float _52WeekLow = intent.getFloatExtra("52_week_low", 0);
                    textView = (TextView) view.findViewById(R.id.text_view_data_field_2);
                    // The day low's distance from the 52-week low, in percent. For example, a low
                    // of 11 against a 52-week low of 10 gives 10%. A 52-week low of 0 shows blank.
                    textView.setText(_52WeekLow == 0 ? "" : Util.formatNumberPlain(((low - _52WeekLow) / _52WeekLow) * 100, true, 3) + "%");
                    textView.setTextColor(textColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize + textSizeOffset);
                    return view;
                }
                break;
            }
            // Display modes above 10, between 10 and 0 not listed, or negative fill no fields and
            // fall through to the end of the method.
            default:
                break;
        }

        // Reached only by placeholder rows in modes 5 to 9 and by unknown modes. In non-compact
        // layouts this hides the data column even though the visibility step above had shown it
        // for these modes.
        if (!compact && dataColumnLayout != null) {
            dataColumnLayout.setVisibility(View.GONE);
        }

        return view;
    }
}
