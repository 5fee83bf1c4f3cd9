package app.fragment;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.chart.ChartController;
import app.chart2.TimeLineChart;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.model.MarketStatusIntent;
import app.theme.ResourceIdSets;
import app.widget.SelectorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A quote panel fragment
 */
public class QuoteDetailFragment extends BaseFragment
        implements View.OnClickListener, SelectorView.SelectionListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {

    /**
     * SimpleDateFormat keeps mutable parse and format state, and this one instance is shared by
     * every instance of the fragment. It must only be used from one thread at a time. It formats
     * with the default locale.
     */
    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat(
            "dd/MM");

    private TextView[] detailViews;
    private Button alertButton;
    private TextView descriptionView;
    private Button addPanelButton;
    private Button aShareButton;
    private TextView[] askLotViews;
    private Button chartButton;
    private TextView[] bidAskFieldViews;
    private TextView changeBadge;
    private View bidAskDivider;
    private TextView infoText;
    private TextView periodLabelText;
    private TextView currencyText;
    private boolean isExpanded;
    private View dividendHistoryLayout;
    private Handler refreshHandler;
    private TextView dayRangeText;
    private ImageView changeArrow;
    private TextView changeView;
    private int currentPage;
    private TextView changeText;
    private int lastCode;
    private TextView highText;
    private TextView lowText;
    private float chartScale;
    private TextView openText;
    private TextView dividendView;
    private boolean isAnnounced;
    private TextView avgPriceText;
    private TextView askPriceView;
    private TextView bidLotView;
    private TextView qualityText;
    private TextView closePriceView;
    private GestureDetector gestureDetector;
    private View headerView;
    private TextView bidPriceView;
    private TextView askPriceView2;
    private View[] pageIndicators;
    private TextView extraInfoText;
    private RelativeLayout chartLayout;
    private DisplayMode displayMode;
    private TextView bidLabelText;
    private TextView askLabelText;
    private int activePanel;
    private SearchHistoryIntent intent;
    private TeletextIntent launchIntent;
    private Button calculatorButtonB;
    private Button addButton2;
    private MarketStatusIntent dataStore;
    private TextView closeText;
    private TimeLineChart chartController;
    private ChartController chartController2;
    private TextView titleText;
    private ImageView chartImage;
    private View bottomBar;
    private WebView chartWebView;
    private TextView[] bidAskValueViews;
    private boolean chartLoaded = false;
    private boolean hkMarket = true;

    /**
     * Fills every quote view from the given intent, choosing layout-specific fields by device
     * type, by HK versus non-HK, and by aa_market_id. A null intent returns before any field or
     * view is touched. Each float field uses NaN to mean no value, and that leaves its text empty.
     * A missing float key returns the 0 default from getFloatExtra, so it shows as zero instead.
     */
    private void loadStock(final MarketStatusIntent intent,
            boolean adjustActionBarTitle) {
        if (intent == null) {
            return;
        }
        String exchangeCode;
        // hkMarket is decided once here. It later controls the page title, the live quote
        // subscription, which layout branch is used, whether the order book is refreshed, and the
        // chart symbol.
        if (Util.isNonHkExchange(intent)) {
            hkMarket = false;
            int code = intent.getIntExtra("code", 0);
            int digits = 6;
            // Non-HK codes are formatted to 6 digits and HK codes to 5. A missing code is read as
            // 0.
            exchangeCode = Util.formatNumberNoGrouping(
                    code, digits, false);
        } else {
            hkMarket = true;
            int code = intent.getIntExtra("code", 0);
            int digits = 5;
            exchangeCode = Util.formatNumberNoGrouping(
                    code, digits, false);
        }

        MainActivity activity = (MainActivity) getActivity();
        // The title is only set when it differs from the current one, so reloading the same market
        // does not reset the action bar.
        if (adjustActionBarTitle) {
            String textTitle = activity.getPageTitle();
            if (hkMarket) {
                if (!getString(R.string.page_title_hk_detailed_quote)
                        .equals(textTitle)) {
                    activity.setPageTitle(R.string.page_title_hk_detailed_quote);
                }
            } else {
                if (!getString(R.string.page_title_a_share_detailed_quote)
                        .equals(textTitle)) {
                    activity.setPageTitle(R.string.page_title_a_share_detailed_quote);
                }
            }
        }
        // Kept so that later reads such as underlying_symbol, short_sell_date_time, outbound
        // eligibility, exchange and code come from the same intent that filled the views.
        this.dataStore = intent;
        // The countdown text is read twice: once for the label and once for the announcement check
        // below.
        String daysToEvent = this.dataStore.getStringExtra("event_countdown");
        dayRangeText.setText(this.dataStore
                .getStringExtra("event_countdown"));
        // isAnnounced is true only when the countdown text, trimmed of surrounding spaces, equals
        // the results-announced string exactly. Any other countdown text clears it.
        if (daysToEvent.trim().equals(
                getString(R.string.quote_result_ann))) {
            isAnnounced = true;
        } else {
            isAnnounced = false;
        }
        // Shown only for a non-null, non-empty history list. INVISIBLE is used instead of GONE, so
        // the space stays reserved and the layout does not shift between stocks.
        dividendHistoryLayout
                .setVisibility(this.dataStore.
                        getParcelableArrayListExtra("dividend_hisory") == null
                        ? View.INVISIBLE
                        : (this.dataStore
                                .getParcelableArrayListExtra("dividend_hisory").
                                size() == 0) ? View.INVISIBLE
                                        : View.VISIBLE);

        // Field labels are chosen by market id before any values are written. A missing market id
        // reads as 0 and falls into the general stock branch below.
        setFieldNames(intent.getIntExtra("aa_market_id", 0));
        infoText.setText(exchangeCode);
        closeText.setText(exchangeCode);

        descriptionView.setText(intent.getStringExtra("desp"));
        currencyText.setText("("
                + Util.getCurrencyName(activity,
                        intent.getStringExtra("currency"))
                + ")");

        changeView.setText(Util.formatNumberSigned(
                intent.getFloatExtra("last", 0), 1, true, -1));

        String high = "";
        float itemPrice = intent.getFloatExtra("high", 0F);
        // NaN from the feed means no value, and the field is blank. A missing key returns 0
        // instead and is shown as zero. The same pattern repeats for low, open, average and
        // previous close.
        if (!Float.isNaN(itemPrice)) {
            high = Util.formatNumberSigned(
                    intent.getFloatExtra("high", 0F), 1, true, -1);
        }
        highText.setText(high);

        String low = "";
        itemPrice = intent.getFloatExtra("low", 0F);
        if (!Float.isNaN(itemPrice)) {
            low = Util.formatNumberSigned(
                    intent.getFloatExtra("low", 0F), 1, true, -1);
        }
        lowText.setText(low);

        String open = "";
        itemPrice = intent.getFloatExtra("open", 0F);
        if (!Float.isNaN(itemPrice)) {
            open = Util.formatNumberSigned(
                    intent.getFloatExtra("open", 0F), 1, true, -1);
        }
        openText.setText(open);
        String avgPrice = "";
        itemPrice = intent.getFloatExtra("avg_price", 0F);
        if (!Float.isNaN(itemPrice)) {
            avgPrice = Util.formatNumberSigned(
                    intent.getFloatExtra("avg_price", 0F), 1, true, -1);
        }
        avgPriceText.setText(avgPrice);
        String close = "";
        itemPrice = intent.getFloatExtra("prev_close", 0F);
        if (!Float.isNaN(itemPrice)) {
            close = Util.formatNumberSigned(
                    intent.getFloatExtra("prev_close", 0F), 1, true, -1);
        }
        // dividendView receives the previous close, formatted the same way as the other prices
        // above.
        dividendView.setText(close);

        askPriceView.setText(Util.formatMoneyLocalized(
                intent.getFloatExtra("volume", 0F), true, 2, activity));
        bidLotView.setText(Util.formatMoneyLocalized(
                intent.getFloatExtra("turnover", 0F), true, 2, activity));

        // Bid and ask use automatic digit selection, unlike the fixed formatting used for the
        // session prices.
        bidPriceView.setText(Util.formatNumberAutoDigits(
                intent.getFloatExtra("bid", 0F)));

        askPriceView2.setText(Util.formatNumberAutoDigits(
                intent.getFloatExtra("ask", 0F)));

        // Uses the absolute percentage, so the sign is never shown here. Direction is carried only
        // by the arrow and the colour set below. The decimal count comes from
        // getPriceDecimalDigits applied to the signed value. The result has the form "(" +
        // magnitude + "%)".
        final String changeFormat = "(" + Util.formatNumberPlain(
                Math.abs(intent.getFloatExtra("pct_change", 0F)), false,
                Util.getPriceDecimalDigits(
                        intent.getFloatExtra("pct_change", 0F)))
                + "%)";
        // A NaN change gets neutral colours, no badge, no arrow and a "0.000" placeholder followed
        // by the percentage part.
        if (Float.isNaN(intent.getFloatExtra("change", 0F))) {
            changeView.setTextColor(getResources().getColor(
                    ResourceIdSets.neutralTextColors[Util.themeIndex]));
            changeBadge.setBackgroundResource(0);
            changeBadge.setVisibility(View.GONE);
            changeArrow.setImageDrawable(null);
            changeText.setTextColor(getResources().getColor(
                    ResourceIdSets.neutralTextColors[Util.themeIndex]));
            changeText.setText("0.000" + changeFormat);
        } else {
            if (intent.getFloatExtra("change", 0F) < 0) {
                // A signMultiplier of 1 selects the regular arrow set, and any other value selects
                // the inverted set. The index into each set is Util.themeIndex.
                if (Util.signMultiplier == 1) {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.downArrowIcons[Util.themeIndex]));
                } else {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.downArrowIconsInverted[Util.themeIndex]));
                }
                // The change magnitude is shown without sign, because the down arrow already gives
                // the direction.
                changeText.setText(Util.formatNumberFixed(
                        Math.abs(intent.getFloatExtra("change", 0F)),
                        -1) + changeFormat);
            } else if (intent.getFloatExtra("change", 0F) > 0) {
                if (Util.signMultiplier == 1) {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.upArrowIcons[Util.themeIndex]));
                } else {
                    changeArrow.setImageDrawable(getResources().getDrawable(
                            ResourceIdSets.upArrowIconsInverted[Util.themeIndex]));
                }
                changeText.setText(Util.formatNumberFixed(
                        Math.abs(intent.getFloatExtra("change", 0F)),
                        -1) + changeFormat);
            } else {
                // A change of exactly zero clears the badge and arrow like the NaN case, but it
                // still gets change colouring below.
                changeText.setText("0.000" + changeFormat);
                changeBadge.setBackgroundResource(0);
                changeBadge.setVisibility(View.GONE);
                changeArrow.setImageDrawable(null);
            }
            // Colours follow the sign of the raw change for every non-NaN value, including zero.
            Util.applyChangeColor(getResources(), changeView,
                    intent.getFloatExtra("change", 0F));
            Util.applyChangeColor(getResources(), changeText,
                    intent.getFloatExtra("change", 0F));
        }
        // Fit the change text once it has been laid out
        changeText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The runnable can run after the fragment has been detached or while it is
                    // being removed. getResources() on a detached fragment throws, so the runnable
                    // exits early in those states.
                    if (!isAdded() || isRemoving()) {
                        return;
                    }
                    Util.shrinkTextToFit(changeText, getResources()
                            .getDimension(
                                    R.dimen.quote_text_size_big)
                            + chartScale);
                } catch (Exception e) {
                    // Any failure while fitting the text is logged and swallowed, so it cannot
                    // take down the UI thread that runs this posted task.
                    Util.logException(e);
                }
            }
        });
        updateHighLowLabel(intent);
        // Only HK quotes are subscribed for live updates. Non-HK quotes get their order book
        // through updateOrderBook further down.
        if (hkMarket) {
            activity.subscribeQuote(
                    intent, this);
        }
        // Quality comes from the first request, not from this intent. Only 0 means real time. A
        // missing value defaults to 2 and shows as delayed.
        if (this.getFirstRequest().getIntExtra("quality", 2) == 0) {
            qualityText.setText(getString(R.string.real_time));
        } else {
            qualityText.setText(getString(R.string.delay));
        }

        // last_update is in epoch milliseconds. A missing value becomes 0 and is formatted as the
        // epoch start.
        closePriceView.setText(DateFormats.dateTimeFormat
                .format((new Date(intent.getLongExtra("last_update", 0)))));

        // Reset before scanning so that a related code or button from the previously loaded stock
        // never carries over to this one.
        lastCode = 0;
        addPanelButton.setVisibility(View.GONE);
        aShareButton.setVisibility(View.GONE);
        ArrayList<String> relatedSymbol = intent.getStringArrayListExtra(
                "symbols_in_other_exchanges");
        if (relatedSymbol != null && relatedSymbol.size() > 0) {
            // Each related symbol has the form code.EXCHANGE. Entries without a dot are skipped.
            // Every matching entry overwrites lastCode, so when several symbols match, the last
            // one in the list wins.
            for (int i = 0; i < relatedSymbol.size(); i++) {
                // The dot separates the code from the exchange suffix, and TokenizerFactory splits
                // on it.
                if (relatedSymbol.get(i).contains(".")) {
                    TokenReader tokenReader = TokenizerFactory.createFor(
                            relatedSymbol.get(i), ".");
                    String code = tokenReader.nextToken();
                    String exchangeCodeByIndex = tokenReader.nextToken();
                    if (exchangeCodeByIndex.equalsIgnoreCase("HK")) {
                        // The button is only shown when Stock Connect is enabled, but lastCode is
                        // still filled in either way.
                        if (activity.isStockConnectEnabled()) {
                            aShareButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            lastCode = Integer.parseInt(code);
                        } catch (Exception e) {
                            lastCode = 0;
                        }
                    } else if (exchangeCodeByIndex.equalsIgnoreCase("SH")
                            || exchangeCodeByIndex.equalsIgnoreCase("SZ")) {
                        if (activity.isStockConnectEnabled()) {
                            addPanelButton.setVisibility(View.VISIBLE);
                        }
                        try {
                            lastCode = Integer.parseInt(code);
                            if (exchangeCodeByIndex.equalsIgnoreCase("SZ")) {
                                // SZ codes are stored negated so that SH and SZ codes with the
                                // same digits stay distinct in a single int. For example,
                                // "000001.SZ" gives -1, "600000.SH" gives 600000 and "00700.HK"
                                // gives 700. A code that fails to parse leaves 0, which means no
                                // related symbol.
                                lastCode *= -1;
                            }
                        } catch (Exception e) {
                            lastCode = 0;
                        }
                    }
                }
            }
        }
        String outboundEligible = this.dataStore.getStringExtra(
                "outbound_eligible");
        String outboundEligibleSzhk = this.dataStore.getStringExtra(
                "outbound_eligible_szhk");
        // The chart button shows when outbound_eligible is "y" and Stock Connect is enabled, or
        // when outbound_eligible_szhk is "Y" regardless of that setting. Both comparisons ignore
        // case, and null values count as not eligible.
        if ((outboundEligible != null
                && outboundEligible.equalsIgnoreCase("y")
                && activity.isStockConnectEnabled())
                || (outboundEligibleSzhk != null
                && outboundEligibleSzhk.equalsIgnoreCase("Y"))) {
            chartButton.setVisibility(View.VISIBLE);
        } else {
            chartButton.setVisibility(View.GONE);
        }

        // currentPage is reset here. Only the two branches that parse underlying_symbol set it to
        // a non-zero code.
        currentPage = 0;
        int marketId = intent.getIntExtra("aa_market_id", 0);
        // The tablet layout fills detailViews 0 to 12 and also bidAskFieldViews for non-HK stocks.
        // The phone layout packs pairs into fewer views and fills detailViews 0 to 10. Every index
        // written must exist in the inflated arrays.
        if (Util.isTabletDevice(getActivity())) {
            if (hkMarket) {
                if (marketId == 24) {
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1));

                    final String underlyingSymbol = this.dataStore
                            .getStringExtra(
                                    "underlying_symbol");
                    try {
                        // A numeric underlying is kept in currentPage and shown as a 5-digit code
                        // in link colour; for example, "700" is shown through the 5-digit
                        // formatter. Non-numeric or null text falls back to currentPage 0, the raw
                        // text and normal colour.
                        currentPage = Integer.parseInt(underlyingSymbol);
                        detailViews[1].setText(
                                Util.formatNumberNoGrouping(currentPage, 5,
                                        false));
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.linkTextColors[Util.themeIndex]));
                    } catch (Exception e) {
                        currentPage = 0;
                        detailViews[1].setText(underlyingSymbol);
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.normalTextColors[Util.themeIndex]));
                    }

                    // When premium_pct is NaN, the field becomes gearing + "/" with an empty
                    // second half. Otherwise it is gearing + "/" + premium + "%". Both numbers use
                    // 2 decimals.
                    String gearingMonneyness = "";
                    float premiumPct = intent.getFloatExtra("premium_pct", 0F);
                    if (Float.isNaN(premiumPct)) {
                        gearingMonneyness +=
                                Util.formatNumberFixed(
                                        intent.getFloatExtra("gearing", 0F), 2)
                                + "/";
                    } else {
                        gearingMonneyness +=
                                Util.formatNumberFixed(
                                        intent.getFloatExtra("gearing", 0F), 2)
                                + "/" + Util.formatNumberFixed(premiumPct, 2)
                                + "%";
                    }
                    detailViews[2].setText(gearingMonneyness);

                    detailViews[3].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("call_price", 0F), 1, true, 2));
                    detailViews[4].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("spot_vs_call", 0F), 2) + "%");
                    detailViews[5].setText(Util.formatNumberAutoDigits(
                            intent.getFloatExtra("conv_ratio", 0F)));

                    String priceOverOutstanding = "";
                    float moneyness = intent.getFloatExtra("moneyness", 0F);
                    if (Float.isNaN(moneyness)) {
                        detailViews[6].setText(priceOverOutstanding);
                    } else {
                        String otm;
                        // Only the sign of moneyness picks the label: below zero is OTM, above
                        // zero is ITM, and exactly zero is ATM. The magnitude is shown without
                        // sign and the colour follows the signed value.
                        if (moneyness < 0) {
                            otm = getString(R.string.quote_otm);
                        } else if (moneyness > 0) {
                            otm = getString(R.string.quote_itm);
                        } else {
                            otm = getString(R.string.quote_atm);
                        }
                        detailViews[6].setText(Util.formatNumberFixed(
                                Math.abs(intent
                                        .getFloatExtra("moneyness", 0F)),
                                2) + "%(" + otm + ")");

                        Util.applyChangeColor(getResources(),
                                detailViews[6], intent.getFloatExtra(
                                        "moneyness", 0F));
                    }

                    // Outstanding quantity uses localized money formatting, followed by its
                    // percentage of issue in parentheses.
                    priceOverOutstanding = Util.formatMoneyLocalized(
                            intent.getFloatExtra("outstanding_qty", 0),
                            true, 2, activity);
                    priceOverOutstanding += "("
                            + Util.formatNumberFixed(intent.getFloatExtra(
                                    "outstanding_pct", 0F), 2) + "%)";
                    detailViews[7].setText(priceOverOutstanding);

                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[8].setText("");
                    } else {
                        detailViews[8].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                    }

                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (!Float.isNaN(itemPrice)) {
                        stock = Util.formatNumberFixed(intent.getFloatExtra(
                                "volume_ratio", 0F), 2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (!Float.isNaN(itemPrice)) {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }

                    detailViews[9].setText(stock + "/" + sector);
                    int remainingDay = intent.getIntExtra("remaining_day", 0);
                    String statement = "";
                    // -1 means no remaining days and leaves the field blank. A missing value reads
                    // as 0 and shows "0" plus the days suffix.
                    if (remainingDay == -1) {
                        statement = "";
                    } else {
                        statement = String.valueOf(remainingDay) +
                                getResources().getString(R.string.quote_days);
                    }

                    detailViews[10].setText(statement);

                    // lot size and the value of one lot
                    detailViews[11].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());
                    detailViews[12].setText(Util.formatNumberSigned(
                                    intent.getFloatExtra("bid_spread", 0F), 1, true,
                                    -1) + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F), 1, true,
                                    -1));
                    // Both warrant branches hide the divider and show the calculator button
                    // instead of addButton2. Every other branch reverses this. Either button can
                    // be null in some layouts, so each one is checked before use.
                    bidAskDivider.setVisibility(View.INVISIBLE);
                    if (calculatorButtonB != null) {
                        calculatorButtonB.setVisibility(View.VISIBLE);
                    }
                    if (addButton2 != null) {
                        addButton2.setVisibility(View.GONE);
                    }
                } else if (marketId == 23) {
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1));

                    final String underlyingSymbol = this.dataStore
                            .getStringExtra(
                                    "underlying_symbol");
                    try {
                        currentPage = Integer.parseInt(underlyingSymbol);
                        detailViews[1].setText(
                                Util.formatNumberNoGrouping(currentPage, 5,
                                        false));
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.linkTextColors[Util.themeIndex]));
                    } catch (Exception e) {
                        currentPage = 0;
                        detailViews[1].setText(underlyingSymbol);
                        detailViews[1].setTextColor(getResources().getColor(
                                ResourceIdSets.normalTextColors[Util.themeIndex]));
                    }

                    String gearingEffGear = "";
                    // Effective gearing is left blank when NaN. Plain gearing on the next row is
                    // always formatted.
                    if (Float.isNaN(intent.getFloatExtra("eff_gearing", 0F))) {
                        detailViews[2].setText(gearingEffGear);
                    } else {
                        detailViews[2].setText(Util.formatNumberFixed(
                                intent.getFloatExtra("eff_gearing", 0F), 2));
                    }
                    detailViews[3].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("gearing", 0F), 2));

                    String premiumDelta = "";
                    float premiumPct = intent.getFloatExtra("premium_pct", 0F);
                    if (Float.isNaN(premiumPct)) {
                        premiumDelta += "";
                    } else {
                        premiumDelta += Util.formatNumberFixed(premiumPct, 2);
                    }
                    // Delta uses 4 decimals, against 2 for the other ratios. A NaN delta leaves
                    // the part after the slash empty.
                    float delta = intent.getFloatExtra("delta", 0F);
                    if (Float.isNaN(delta)) {
                        premiumDelta += "%/" + "";
                    } else {
                        premiumDelta += "%/"
                                + Util.formatNumberFixed(intent.getFloatExtra(
                                        "delta", 0F), 4);
                    }
                    detailViews[4].setText(premiumDelta);

                    String volatility = "";
                    float imp_volatility = intent.getFloatExtra("imp_volatility",
                            0F);
                    if (Float.isNaN(imp_volatility)) {
                        detailViews[5].setText(volatility);
                    } else {
                        detailViews[5].setText(
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "imp_volatility", 0F), 2) + "%");
                    }

                    String priceOverOutstanding = "";
                    float moneyness = intent.getFloatExtra("moneyness", 0F);
                    if (Float.isNaN(moneyness)) {
                        detailViews[6].setText("");
                    } else {
                        String otm;
                        if (moneyness < 0) {
                            otm = getString(R.string.quote_otm);
                        } else if (moneyness > 0) {
                            otm = getString(R.string.quote_itm);
                        } else {
                            otm = getString(R.string.quote_atm);
                        }
                        detailViews[6].setText(
                                Util.formatNumberFixed(Math.abs(intent.getFloatExtra(
                                        "moneyness", 0F)), 2) + "%(" + otm + ")");
                        Util.applyChangeColor(getResources(), detailViews[6],
                                intent.getFloatExtra("moneyness", 0F));
                    }
                    priceOverOutstanding = Util.formatMoneyLocalized(
                            intent.getFloatExtra("outstanding_qty", 0),
                            true, 2, activity);
                    priceOverOutstanding += "("
                            + Util.formatNumberFixed(
                                    intent.getFloatExtra(
                                            "outstanding_pct", 0F), 2) + "%)";
                    detailViews[7].setText(priceOverOutstanding);

                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[8].setText("");
                    } else {
                        detailViews[8].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                    }

                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        stock = "";
                    } else {
                        stock = Util.formatNumberFixed(intent
                                .getFloatExtra("volume_ratio", 0),
                                2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        sector = "";
                    } else {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }
                    detailViews[9].setText(stock + "/" + sector);
                    int remainingDay = intent.getIntExtra("remaining_day", 0);
                    String statement = "";
                    if (remainingDay == -1) {
                        statement = "";
                    } else {
                        statement = String.valueOf(remainingDay) +
                                getResources().getString(R.string.quote_days);
                    }
                    detailViews[10].setText(statement);
                    // Lot size, then the value of one lot, with the product truncated to a whole
                    // number by intValue. For example, 500 × 3.42 = 1710, shown as "500/$1710",
                    // and 100 × 1.999 = 199.9, shown as "100/$199". The product is a float, so
                    // very large values lose precision, and anything above Integer.MAX_VALUE is
                    // clamped to it.
                    detailViews[11].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());
                    detailViews[12].setText(Util.formatNumberSigned(
                                    intent.getFloatExtra("bid_spread", 0F), 1, true,
                                    -1)
                            + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F), 1, true,
                                    -1));
                    bidAskDivider.setVisibility(View.INVISIBLE);
                    if (calculatorButtonB != null) {
                        calculatorButtonB.setVisibility(View.VISIBLE);
                    }
                    if (addButton2 != null) {
                        addButton2.setVisibility(View.GONE);
                    }
                } else if (marketId == 4) {
                    // ETF
                    String premiumDividend = "";
                    float premiumPct = intent.getFloatExtra("premium_pct", 0F);
                    if (Float.isNaN(premiumPct)) {
                        premiumDividend += "";
                    } else {
                        premiumDividend += Util.formatNumberFixed(premiumPct, 2)
                                + "%";
                    }

                    premiumDividend += "/"
                            + Util.formatNumberFixed(intent.getFloatExtra(
                                    "dividend", 0F), 3);
                    detailViews[0].setText(premiumDividend);

                    detailViews[1].setText(Util.getCurrencyName(activity,
                            intent.getStringExtra("currency"))
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("etf_nav", 0), 1, true, -1));
                    detailViews[1].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                    long time = intent.getLongExtra("etf_nav_last_update", 0);
                    detailViews[2].setText(DateFormats.navUpdateFormat
                            .format(new Date(time)));

                    String ryield =
                            "", pe = "";
                    float yield = intent
                            .getFloatExtra("yield", 0F);
                    float tield_ttm = intent
                            .getFloatExtra("tield_ttm", 0F);
                    if (Float.isNaN(yield)) {
                        ryield += "";
                    } else {
                        ryield += (Util.formatNumberFixed(
                                intent.getFloatExtra(
                                        "yield", 0), 2) + "%");
                    }

                    if (Float.isNaN(tield_ttm)) {
                        pe += "";
                    } else {
                        pe += (Util.formatNumberFixed(
                                intent.getFloatExtra("tield_ttm", 0),
                                2) + "%");
                    }
                    detailViews[3].setText(ryield + "/" + pe);
                    detailViews[4].setText(getString(R.string.quote_exp_ratio_pa,
                            Util.formatNumberFixed(intent.getFloatExtra
                                    ("exp_r_pct", 0), 2) + "%"));

                    // The short-sell time is parsed with the shared date-time format and
                    // reformatted as day/month. A null or unparseable value leaves the date empty,
                    // so the suffix becomes "()".
                    String shortSellDateStr = this.dataStore.getStringExtra(
                            "short_sell_date_time");
                    String date = "";
                    try {
                        Date shortSellDate =
                                DateFormats.dateTimeFormat
                                        .parse(shortSellDateStr);
                        date = dayMonthFormat.format(new Date(shortSellDate.getTime()));
                    } catch (Exception e) {
                    }

                    // The "(date)" suffix is appended to the label's current text rather than
                    // replacing it. The base label text therefore has to be in place before this
                    // runs.
                    bidAskValueViews[5].setText(bidAskValueViews[5].getText().toString() + "("
                            + date + ")");
                    bidAskValueViews[6].setText(bidAskValueViews[6].getText().toString() + "("
                            + date + ")");
                    // A NaN short-sell amount blanks both the amount and its percentage together.
                    float shortSell = intent.getFloatExtra("short_sell", 0F);
                    if (Float.isNaN(shortSell)) {
                        detailViews[5].setText("");
                        detailViews[6].setText("");
                    } else {
                        detailViews[5].setText(Util.formatMoneyLocalized(
                                shortSell, true, 2, activity));
                        detailViews[6].setText(
                                Util.formatNumberFixed(intent
                                        .getFloatExtra("short_sell_pct", 0F), 2)
                                + "%");
                    }
                    detailViews[6].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                    String total_trn_rt = "";
                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0f);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[7].setText(total_trn_rt);
                    } else {
                        total_trn_rt =
                                Util.formatNumberFixed(turnoverRate, 2)
                                + "%";
                        detailViews[7].setText(total_trn_rt);
                    }
                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        stock = "";
                    } else {
                        stock = Util.formatNumberFixed(intent
                                .getFloatExtra("volume_ratio", 0),
                                2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        sector = "";
                    } else {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }

                    detailViews[8].setText(stock + "/" + sector);

                    String totalAsset = "";
                    totalAsset = Util.formatMoneyLocalized(
                            intent.getFloatExtra("market_cap", 0F),
                            true, -1, activity);
                    detailViews[9].setText(totalAsset);
                    // Same lot-size and lot-value pair as the warrant rows: lot_size × last,
                    // truncated by intValue. For example, 1000 × 0.275 gives "1000/$275".
                    detailViews[10].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());
                    detailViews[11].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("bid_spread", 0F), 1,
                            true, -1) + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F),
                                    1, true, -1));
                    // The 52-week and 1-month bounds are both prepared here, because the period
                    // setting below decides which pair is shown.
                    float f52w_h_l = intent
                            .getFloatExtra("52_week_low", 0F);
                    float f52w_hi = intent
                            .getFloatExtra("52_week_high", 0F);
                    String hi_52w = "";
                    String lo_52w = "";
                    if (Float.isNaN(f52w_h_l)) {
                        lo_52w = "";
                    } else {
                        lo_52w = Util.formatNumberSigned(intent
                                .getFloatExtra("52_week_low", 0), 1,
                                true, -1);
                    }

                    if (Float.isNaN(f52w_hi)) {
                        hi_52w = "";
                    } else {
                        hi_52w = Util.formatNumberSigned(
                                intent.getFloatExtra("52_week_high", 0), 1,
                                true, -1);
                    }

                    float dataFeedFirstMonthLow =
                            intent.getFloatExtra("data_feed_1_month_low", 0F);
                    float dataFeedFirstMonthHigh =
                            intent.getFloatExtra("data_feed_1_month_high", 0F);
                    String lowFirst = "";
                    String highFirst = "";
                    if (Float.isNaN(dataFeedFirstMonthLow)) {
                        lowFirst = "";
                    } else {
                        lowFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_low", 0), 1,
                                true, -1);
                    }
                    if (Float.isNaN(dataFeedFirstMonthHigh)) {
                        highFirst = "";
                    } else {
                        highFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_high", 0), 1,
                                true, -1);
                    }

                    // The label for row 12 is cleared because periodLabelText carries the period
                    // name for the range shown.
                    bidAskValueViews[12].setText("");

                    // this.intent is the SearchHistoryIntent field, not the MarketStatusIntent
                    // parameter that shadows it in this method. Its quote_page_period_hi_lo value
                    // decides which range the last detail row shows. A missing value defaults to 2
                    // and selects the 1-month range; any other value selects the 52-week range.
                    // The field must be non-null before loadStock reaches this point.
                    if (this.intent.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                        periodLabelText.setText(R.string.period_1m);
                        detailViews[12]
                                .setText(lowFirst + "-" + highFirst);
                    } else {
                        periodLabelText.setText(R.string.period_52w);
                        detailViews[12]
                                .setText(lo_52w + "-" + hi_52w);
                    }

                    bidAskDivider.setVisibility(View.VISIBLE);
                    if (calculatorButtonB != null) {
                        calculatorButtonB.setVisibility(View.GONE);
                    }
                    if (addButton2 != null) {
                        addButton2.setVisibility(View.VISIBLE);
                    }
                } else {
                    String epsDelta = "";
                    float from = intent.getFloatExtra("eps", 0F);
                    if (Float.isNaN(from)) {
                        detailViews[0].setText(epsDelta);
                    } else {
                        detailViews[0].setText(Util.formatNumberFixed(
                                intent.getFloatExtra("eps", 0F), 2));
                    }

                    String pe = "", pb = "";
                    float pe_decimal = intent.getFloatExtra("pe", 0F);
                    float bp_decimal = intent.getFloatExtra("pb", 0F);
                    // A negative or NaN P/E is shown blank. P/B is only blanked for NaN, so a
                    // negative P/B is still shown.
                    if (Float.isNaN(pe_decimal) || pe_decimal < 0) {
                        pe = "";
                    } else {
                        pe = Util.formatNumberFixed(intent
                                .getFloatExtra("pe", 0F),
                                2);
                    }
                    if (Float.isNaN(bp_decimal)) {
                        pb = "";
                    } else {
                        pb = Util.formatNumberFixed(intent
                                .getFloatExtra("pb", 0F),
                                2);
                    }

                    detailViews[1].setText(pe + "/" + pb);
                    detailViews[1].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                    String dateDividend = "";
                    // Dividend uses 3 decimals, against 2 for the ratio fields around it.
                    from = intent.getFloatExtra("dividend", 0F);
                    if (Float.isNaN(from)) {
                        detailViews[2].setText(dateDividend);
                    } else {
                        detailViews[2].setText(Util.formatNumberFixed(intent
                                .getFloatExtra("dividend", 0F), 3));
                    }

                    String ryieldTl = "";
                    float yield_ttm = intent
                            .getFloatExtra("yield", 0F);
                    float tield_ttm = intent
                            .getFloatExtra("tield_ttm", 0F);
                    if (Float.isNaN(yield_ttm)) {
                        ryieldTl = "";
                    } else {
                        ryieldTl = Util.formatNumberFixed(
                                intent.getFloatExtra(
                                        "yield", 0F), 2) + "%";
                    }

                    if (Float.isNaN(tield_ttm)) {
                        ryieldTl += "/" + "";
                    } else {
                        ryieldTl += "/"
                                + Util.formatNumberFixed(
                                        intent.getFloatExtra(
                                                "tield_ttm", 0F), 2)
                                + "%";
                    }
                    detailViews[3].setText(ryieldTl);

                    String dpayOut = "";
                    float item = intent.getFloatExtra("dividend_payout", 0F);
                    // A negative or NaN payout ratio leaves the field blank.
                    if (Float.isNaN(item) || item < 0) {
                        detailViews[4].setText(dpayOut);
                    } else {
                        detailViews[4].setText(Util.formatNumberFixed(intent
                                .getFloatExtra("dividend_payout", 0F),
                                2) + "%");
                    }

                    String shortSellDateStr = this.dataStore.getStringExtra(
                            "short_sell_date_time");
                    String date = "";
                    try {
                        Date shortSellDate =
                                DateFormats.dateTimeFormat
                                        .parse(shortSellDateStr);
                        date = dayMonthFormat.format(new Date(shortSellDate.getTime()));
                    } catch (Exception e) {
                    }

                    bidAskValueViews[5].setText(bidAskValueViews[5].getText().toString() + "("
                            + date + ")");
                    bidAskValueViews[6].setText(bidAskValueViews[6].getText().toString() + "("
                            + date + ")");
                    float shortSell = intent.getFloatExtra("short_sell", 0F);
                    if (Float.isNaN(shortSell)) {
                        detailViews[5].setText("");
                        detailViews[6].setText("");
                    } else {
                        detailViews[5].setText(Util.formatMoneyLocalized(
                                shortSell, true, 2, activity));
                        detailViews[6].setText(
                                Util.formatNumberFixed(intent
                                        .getFloatExtra("short_sell_pct", 0F), 2)
                                + "%");
                    }
                    detailViews[6].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                    String total_trn_rt = "";
                    float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                    if (Float.isNaN(turnoverRate)) {
                        detailViews[7].setText(total_trn_rt);
                    } else {
                        total_trn_rt = Util.formatNumberFixed(turnoverRate, 2)
                                + "%";
                        detailViews[7].setText(total_trn_rt);
                    }

                    String stock = "";
                    String sector = "";
                    itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        stock = "";
                    } else {
                        stock = Util.formatNumberFixed(intent
                                .getFloatExtra("volume_ratio", 0),
                                2);
                    }
                    itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                    if (Float.isNaN(itemPrice)) {
                        sector = "";
                    } else {
                        sector =
                                Util.formatNumberFixed(intent.getFloatExtra(
                                        "rate_ratio", 0F), 2)
                                + "%";
                    }

                    detailViews[8].setText(stock + "/" + sector);

                    String totalAsset = "";
                    totalAsset = Util.formatMoneyLocalized(
                            intent.getFloatExtra("market_cap", 0F),
                            true, -1, activity);
                    detailViews[9].setText(totalAsset);
                    // Lot value for general HK stocks: lot_size × last, truncated toward zero to
                    // an int.
                    detailViews[10].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                            + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                    * intent.getFloatExtra("last", 0F)).intValue());

                    detailViews[11].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("bid_spread", 0F), 1,
                            true, -1) + "/"
                            + Util.formatNumberSigned(
                                    intent.getFloatExtra("ask_spread", 0F),
                                    1, true, -1));

                    float f52w_h_l = intent
                            .getFloatExtra("52_week_low", 0F);
                    float f52w_hi = intent
                            .getFloatExtra("52_week_high", 0F);
                    String hi_52w = "";

                    String lo_52w = "";
                    if (Float.isNaN(f52w_h_l)) {
                        lo_52w = "";
                    } else {
                        lo_52w = Util.formatNumberSigned(intent
                                .getFloatExtra("52_week_low", 0), 1,
                                true, -1);
                    }

                    if (Float.isNaN(f52w_hi)) {
                        hi_52w = "";
                    } else {
                        hi_52w = Util.formatNumberSigned(
                                intent.getFloatExtra("52_week_high", 0), 1,
                                true, -1);
                    }

                    float dataFeedFirstMonthLow =
                            intent.getFloatExtra("data_feed_1_month_low", 0F);
                    float dataFeedFirstMonthHigh =
                            intent.getFloatExtra("data_feed_1_month_high", 0F);
                    String lowFirst = "";
                    String highFirst = "";
                    if (Float.isNaN(dataFeedFirstMonthLow)) {
                        lowFirst = "";
                    } else {
                        lowFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_low", 0), 1,
                                true, -1);
                    }
                    if (Float.isNaN(dataFeedFirstMonthHigh)) {
                        highFirst = "";
                    } else {
                        highFirst = Util.formatNumberSigned(intent
                                .getFloatExtra("data_feed_1_month_high", 0), 1,
                                true, -1);
                    }

                    bidAskValueViews[12].setText("");

                    // Same period switch as the ETF branch: this.intent is the field, not the
                    // parameter. The value 2, which is also the default, picks the 1-month
                    // low-high; anything else picks the 52-week pair.
                    if (this.intent.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                        periodLabelText.setText(R.string.period_1m);
                        detailViews[12]
                                .setText(lowFirst + "-" + highFirst);
                    } else {
                        periodLabelText.setText(R.string.period_52w);
                        detailViews[12]
                                .setText(lo_52w + "-" + hi_52w);
                    }

                    bidAskDivider.setVisibility(View.VISIBLE);
                    if (calculatorButtonB != null) {
                        calculatorButtonB.setVisibility(View.GONE);
                    }
                    if (addButton2 != null) {
                        addButton2.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Non-HK market
                String epsDelta = "";
                float from = intent.getFloatExtra("eps", 0F);
                if (Float.isNaN(from)) {
                    detailViews[0].setText(epsDelta);
                } else {
                    detailViews[0].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("eps", 0F), 2));
                }

                float pe_decimal = intent
                        .getFloatExtra("pe", 0F);
                float bp_decimal = intent
                        .getFloatExtra("pb", 0F);

                String pe = "", pb = "";
                // code is the sign of P/E: -1, 0 or 1. P/E is written only when it is not below
                // zero.
                int code = pe_decimal < 0 ? -1 : pe_decimal == 0 ? 0 : 1;
                if (code >= 0) {
                    pe = Util.formatNumberFixed(
                            intent.getFloatExtra("pe", 0F), 2);
                }
                if (Float.isNaN(bp_decimal)) {
                    pb = "";
                } else {
                    pb = Util.formatNumberFixed(
                            intent.getFloatExtra("pb", 0F), 2);
                }

                detailViews[1].setText(pe + "/" + pb);
                detailViews[1].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String dateDividend = "";
                from = intent.getFloatExtra("dividend", 0F);
                if (Float.isNaN(from)) {
                    detailViews[2].setText(dateDividend);
                } else {
                    detailViews[2].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("dividend", 0F), 3));
                }

                String ryield = "";
                String ttm = "";
                float yield_ttm = intent.getFloatExtra("yield", 0f);
                float tield_ttm = intent.getFloatExtra("tield_ttm", 0f);
                if (Float.isNaN(yield_ttm)) {
                    ryield = "";
                } else {
                    ryield = Util.formatNumberFixed(
                            intent.getFloatExtra(
                                    "yield", 0F), 2) + "%";
                }

                if (Float.isNaN(tield_ttm)) {
                    ttm = "";
                } else {
                    ttm = Util.formatNumberFixed(
                            intent.getFloatExtra(
                                    "tield_ttm", 0F), 2)
                            + "%";
                }
                detailViews[3].setText(ryield + "/" + ttm);

                String dpayOut = "";
                float item = intent.getFloatExtra("dividend_payout", 0f);
                if (Float.isNaN(item) || item < 0) {
                    detailViews[4].setText(dpayOut);
                } else {
                    detailViews[4].setText(Util.formatNumberFixed(
                            intent.getFloatExtra("dividend_payout", 0F),
                            2) + "%");
                }

                String total_trn_rt = "";
                float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[5].setText(total_trn_rt);
                } else {
                    total_trn_rt = Util.formatNumberFixed(turnoverRate, 2)
                            + "%";
                    detailViews[5].setText(total_trn_rt);
                }

                String stock = "";
                String sector = "";
                itemPrice = intent.getFloatExtra("volume_ratio", 0F);
                if (Float.isNaN(itemPrice)) {
                    stock = "";
                } else {
                    stock = Util.formatNumberFixed(intent
                            .getFloatExtra("volume_ratio", 0), 2);
                }
                itemPrice = intent.getFloatExtra("rate_ratio", 0F);
                if (Float.isNaN(itemPrice)) {
                    sector = "";
                } else {
                    sector =
                            Util.formatNumberFixed(intent.getFloatExtra(
                                    "rate_ratio", 0F), 2)
                            + "%";
                }

                detailViews[6].setText(stock + "/" + sector);

                // The tablet layout shows the up/down suspension prices with 3 decimals, while the
                // phone layout below uses 2.
                detailViews[7].setText(Util.formatNumberFixed(
                        intent.getFloatExtra("up_suspension_price", 0F), 3) + "/"
                        + Util.formatNumberFixed(intent
                                .getFloatExtra("down_suspension_price", 0F), 3));

                detailViews[8].setText(Util.formatMoneyLocalized(
                        intent.getFloatExtra("circulate", 0F), true, 2, activity));
                detailViews[9].setText(Util.formatMoneyLocalized(
                        intent.getFloatExtra("market_cap", 0F), true, 2, activity));
                // Lot value for non-HK stocks follows the same rule. For example, 100 shares at
                // 12.58 give "100/$1258".
                detailViews[10].setText(String.valueOf(intent.getLongExtra("lot_size", 0)) + "/$"
                        + Float.valueOf(intent.getLongExtra("lot_size", 0)
                                * intent.getFloatExtra("last", 0F)).intValue());

                detailViews[11].setText(Util.formatNumberSigned(
                        intent.getFloatExtra("bid_spread", 0F), 1, true, -1)
                        + "/"
                        + Util.formatNumberSigned(
                                intent.getFloatExtra("ask_spread", 0F), 1,
                                true, -1));

                float f52w_h_l = intent
                        .getFloatExtra("52_week_low", 0F);
                float f52w_hi = intent
                        .getFloatExtra("52_week_high", 0F);
                String hi_52w = "";
                String lo_52w = "";
                if (Float.isNaN(f52w_h_l)) {
                    lo_52w = "";
                } else {
                    lo_52w = Util.formatNumberSigned(intent
                            .getFloatExtra("52_week_low", 0), 1,
                            true, -1);
                }

                if (Float.isNaN(f52w_hi)) {
                    hi_52w = "";
                } else {
                    hi_52w = Util.formatNumberSigned(
                            intent.getFloatExtra("52_week_high", 0), 1,
                            true, -1);
                }

                float dataFeedFirstMonthLow =
                        intent.getFloatExtra("data_feed_1_month_low", 0F);
                float dataFeedFirstMonthHigh =
                        intent.getFloatExtra("data_feed_1_month_high", 0F);
                String lowFirst = "";
                String highFirst = "";
                if (Float.isNaN(dataFeedFirstMonthLow)) {
                    lowFirst = "";
                } else {
                    lowFirst = Util.formatNumberSigned(intent
                            .getFloatExtra("data_feed_1_month_low", 0), 1,
                            true, -1);
                }
                if (Float.isNaN(dataFeedFirstMonthHigh)) {
                    highFirst = "";
                } else {
                    highFirst = Util.formatNumberSigned(intent
                            .getFloatExtra("data_feed_1_month_high", 0), 1,
                            true, -1);
                }

                bidAskValueViews[12].setText("");

                // Period switch for the non-HK tablet layout. It reads the field this.intent, and
                // 2 or a missing value shows the 1-month range.
                if (this.intent.getIntExtra("quote_page_period_hi_lo", 2) == 2) {
                    periodLabelText.setText(R.string.period_1m);
                    detailViews[12]
                            .setText(lowFirst + "-" + highFirst);
                } else {
                    periodLabelText.setText(R.string.period_52w);
                    detailViews[12].setText(lo_52w + "-" + hi_52w);
                }

                bidAskDivider.setVisibility(View.VISIBLE);
                if (calculatorButtonB != null) {
                    calculatorButtonB.setVisibility(View.GONE);
                }
                if (addButton2 != null) {
                    addButton2.setVisibility(View.VISIBLE);
                }

                // These reuse locals computed above: sector holds the rate ratio, stock holds the
                // volume ratio, ryield holds the yield, and hi_52w and lo_52w hold the 52-week
                // bounds. This block must stay after the code that fills them. Here the high goes
                // to index 4 and the low to index 5.
                bidAskFieldViews[0].setText(sector);
                bidAskFieldViews[1].setText(stock);
                // P/E is checked again here for NaN or a negative value, rather than reusing pe
                // from above.
                if (Float.isNaN(pe_decimal) || pe_decimal < 0) {
                    bidAskFieldViews[2].setText("");
                } else {
                    bidAskFieldViews[2].setText(Util.formatNumberFixed(intent
                            .getFloatExtra("pe", 0F),
                            2));
                }
                bidAskFieldViews[3].setText(ryield);
                bidAskFieldViews[4].setText(hi_52w);
                bidAskFieldViews[5].setText(lo_52w);
                // The order book is only refreshed for non-HK stocks. HK stocks get theirs through
                // the quote subscription made earlier.
                updateOrderBook(intent);
            }
        } else if (hkMarket) {
            if (marketId == 24) {
                final String underlyingSymbol = this.dataStore.getStringExtra(
                        "underlying_symbol");
                try {
                    currentPage = Integer.parseInt(underlyingSymbol);
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/"
                            + Util.formatNumberNoGrouping(currentPage, 5, false));
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.linkTextColors[Util.themeIndex]));
                } catch (Exception e) {
                    currentPage = 0;
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/" + underlyingSymbol);
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                String gearingMonneyness = "";
                float premiumPct = intent.getFloatExtra("premium_pct", 0.0F);
                if (Float.isNaN(premiumPct)) {
                    gearingMonneyness +=
                            Util.formatNumberFixed(intent.getFloatExtra("gearing", 0.0F), 2)
                            + "/";
                } else {
                    gearingMonneyness +=
                            Util.formatNumberFixed(intent.getFloatExtra("gearing", 0.0F), 2)
                            + "/"
                            + Util.formatNumberFixed(premiumPct, 2) + "%";
                }
                detailViews[1].setText(gearingMonneyness);

                detailViews[2].setText(Util.formatNumberSigned(
                        intent.getFloatExtra("call_price", 0.0F), 1, true, 2));
                detailViews[3].setText(
                        Util.formatNumberFixed(intent.getFloatExtra("spot_vs_call", 0.0F), 2)
                        + "%");
                detailViews[4].setText(Util.formatNumberAutoDigits(
                        intent.getFloatExtra("conv_ratio", 0.0F)));

                float moneyness = intent.getFloatExtra("moneyness", 0.0F);
                String priceOverOutstanding = "";
                if (Float.isNaN(moneyness)) {
                    detailViews[5].setText("");
                } else {
                    String otm;
                    if (moneyness < 0) {
                        otm = getString(R.string.quote_otm);
                    } else if (moneyness > 0) {
                        otm = getString(R.string.quote_itm);
                    } else {
                        otm = getString(R.string.quote_atm);
                    }
                    // The phone layout shows moneyness with its sign, while the tablet layout
                    // shows the magnitude.
                    detailViews[5].setText(
                            Util.formatNumberFixed(moneyness, 2) + "%(" + otm + ")");
                }

                Util.applyChangeColor(getResources(), detailViews[6], moneyness);

                priceOverOutstanding = Util.formatMoneyLocalized(
                        intent.getFloatExtra("outstanding_qty", 0.0F), true, 2, activity);
                priceOverOutstanding += "(" + Util.formatNumberFixed(
                        intent.getFloatExtra("outstanding_pct", 0.0F), 2) + "%)";
                detailViews[6].setText(priceOverOutstanding);

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[7].setText("");
                } else {
                    detailViews[7].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                // Volume ratio and rate ratio share one view as "volume/rate%", and each side is
                // empty when NaN.
                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[8].setText(stock + "/" + sector);

                int remainingDay = intent.getIntExtra("remaining_day", 0);
                // A -1 for remaining days leaves the first half empty, so the text starts with "/"
                // followed by the lot size.
                String statement = remainingDay == -1 ? ""
                        : String.valueOf(remainingDay)
                        + getResources().getString(R.string.quote_days);
                detailViews[9].setText(statement + "/" + String.valueOf(intent.getLongExtra(
                        "lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0.0F);
                float askSpread = intent.getFloatExtra("ask_spread", 0.0F);
                detailViews[10].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));
            } else if (marketId == 23) {
                final String underlyingSymbol =
                        this.dataStore.getStringExtra("underlying_symbol");
                try {
                    currentPage = Integer.parseInt(underlyingSymbol);
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/"
                            + Util.formatNumberNoGrouping(currentPage, 5, false));
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.linkTextColors[Util.themeIndex]));
                } catch (Exception e) {
                    currentPage = 0;
                    detailViews[0].setText(Util.formatNumberSigned(
                            intent.getFloatExtra("strike", 0), 1, true, -1)
                            + "/" + underlyingSymbol);
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                float effGearing = intent.getFloatExtra("eff_gearing", 0.0F);
                if (Float.isNaN(effGearing)) {
                    detailViews[1].setText("");
                } else {
                    detailViews[1].setText(Util.formatNumberFixed(effGearing, 2));
                }
                detailViews[2].setText(
                        Util.formatNumberFixed(intent.getFloatExtra("gearing", 0.0F), 2));

                float premiumPct = intent.getFloatExtra("premium_pct", 0.0F);
                String premiumDelta = Float.isNaN(premiumPct) ? ""
                        : Util.formatNumberFixed(premiumPct, 2) + "%";
                float delta = intent.getFloatExtra("delta", 0.0F);
                // Premium and delta are joined with "/". Either side is empty when its value is
                // NaN, and delta keeps 4 decimals.
                premiumDelta += "/" + (Float.isNaN(delta) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("delta", 0.0F), 4));
                detailViews[3].setText(premiumDelta);

                float impVolatility = intent.getFloatExtra("imp_volatility", 0.0F);
                detailViews[4].setText(Float.isNaN(impVolatility) ? ""
                        : Util.formatNumberFixed(impVolatility, 2)
                        + "%");

                float moneyness = intent.getFloatExtra("moneyness", 0.0F);
                if (Float.isNaN(moneyness)) {
                    detailViews[5].setText("");
                } else {
                    String otm;
                    if (moneyness < 0) {
                        otm = getString(R.string.quote_otm);
                    } else if (moneyness > 0) {
                        otm = getString(R.string.quote_itm);
                    } else {
                        otm = getString(R.string.quote_atm);
                    }
                    detailViews[5].setText(
                            Util.formatNumberFixed(moneyness, 2) + "%(" + otm + ")");
                    Util.applyChangeColor(getResources(), detailViews[6], moneyness);
                }

                detailViews[6].setText(Util.formatMoneyLocalized(
                                intent.getFloatExtra("outstanding_qty", 0.0F), true, 2,
                                activity)
                        + "(" + Util.formatNumberFixed(intent.getFloatExtra(
                                "outstanding_pct", 0.0F), 2) + "%)");

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[7].setText("");
                } else {
                    detailViews[7].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[8].setText(stock + "/" + sector);

                int remainingDay = intent.getIntExtra("remaining_day", 0);
                String statement = remainingDay == -1 ? ""
                        : String.valueOf(remainingDay)
                        + getResources().getString(R.string.quote_days);
                detailViews[9].setText(statement + "/" + String.valueOf(intent.getLongExtra(
                        "lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0.0F);
                float askSpread = intent.getFloatExtra("ask_spread", 0.0F);
                detailViews[10].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));
            } else if (marketId == 4) {
                // ETF
                String premiumDividend = "";
                float premiumPct = intent.getFloatExtra("premium_pct", 0.0F);
                float dividend = intent.getFloatExtra("dividend", 0.0F);
                // For ETFs, the premium percentage and the 3-decimal dividend share one view, and
                // each side is empty when NaN.
                premiumDividend += Float.isNaN(premiumPct) ? ""
                        : Util.formatNumberFixed(premiumPct, 2) + "%";
                premiumDividend += "/" + (Float.isNaN(dividend) ? ""
                        : Util.formatNumberFixed(dividend, 3));
                detailViews[0].setText(premiumDividend);
                // The normal text colour is reapplied because this view shows a link colour in the
                // warrant branches.
                detailViews[0].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                detailViews[1].setText(Util.getCurrencyName(activity,
                        intent.getStringExtra("currency")) + Util.formatNumberSigned(
                        intent.getFloatExtra("etf_nav", 0.0F), 1, true, -1));

                // The NAV time is in epoch milliseconds. A missing value becomes 0 and is
                // formatted as the epoch start.
                detailViews[2].setText(DateFormats.navUpdateFormat.format(new Date(
                        intent.getLongExtra("etf_nav_last_update", 0))));

                float yield = intent.getFloatExtra("yield", 0.0F);
                float tieldTtm = intent.getFloatExtra("tield_ttm", 0.0F);
                String ryield = Float.isNaN(yield) ? ""
                        : Util.formatNumberFixed(yield, 2) + "%";
                String pe = Float.isNaN(tieldTtm) ? ""
                        : Util.formatNumberFixed(tieldTtm, 2)
                        + "%";
                detailViews[3].setText(ryield + "/" + pe);
                detailViews[4].setText(getString(R.string.quote_exp_ratio_pa,
                        Util.formatNumberFixed(intent.getFloatExtra("exp_r_pct", 0.0F), 2) + "%"));

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[5].setText("");
                } else {
                    detailViews[5].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }
                // The normal colour is reset, because index 5 may have carried moneyness colouring
                // from a warrant quote shown earlier.
                detailViews[5].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[6].setText(stock + "/" + sector);
                detailViews[7].setText(Util.formatMoneyLocalized(
                        intent.getFloatExtra("market_cap", 0.0F), true, -1, activity));
                // On phones only the lot size is shown, without the lot value used on tablets.
                detailViews[8].setText(
                        String.valueOf(intent.getLongExtra("lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0f);
                float askSpread = intent.getFloatExtra("ask_spread", 0f);
                detailViews[9].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));

                float f52wLow = intent.getFloatExtra("52_week_low", 0.0F);
                float f52wHigh = intent.getFloatExtra("52_week_high", 0.0F);
                String lowAnd52 = Float.isNaN(f52wLow) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_low", 0.0F), 1,
                                true, -1);
                String maxAnd52 = Float.isNaN(f52wHigh) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_high", 0.0F), 1,
                                true, -1);
                // A NaN bound leaves its side empty, so only the dash remains on that side of the
                // range.
                detailViews[10].setText(lowAnd52 + "-" + maxAnd52);
            } else {
                String epsDelta = "";
                float eps = intent.getFloatExtra("eps", 0.0F);
                if (Float.isNaN(eps)) {
                    detailViews[0].setText(epsDelta);
                } else {
                    detailViews[0].setText(Util.formatNumberFixed(eps, 2));
                    detailViews[0].setTextColor(
                            getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));
                }

                float pe = intent.getFloatExtra("pe", 0.0F);
                float bp_decimal = intent.getFloatExtra("pb", 0.0F);
                // Same rule as on tablets: a negative or NaN P/E is blank and P/B is only blanked
                // for NaN.
                String pe1 = Float.isNaN(pe) || pe < 0 ? ""
                        : Util.formatNumberFixed(pe, 2);
                String pb = Float.isNaN(bp_decimal) ? ""
                        : Util.formatNumberFixed(bp_decimal, 2);
                detailViews[1].setText(pe1 + "/" + pb);
                detailViews[1].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String dateDividend = "";
                float from = intent.getFloatExtra("dividend", 0.0F);
                if (Float.isNaN(from)) {
                    detailViews[2].setText(dateDividend);
                } else {
                    detailViews[2].setText(
                            Util.formatNumberFixed(from, 3));
                }

                String ryieldTl = "";
                float yield_ttm = intent.getFloatExtra("yield", 0.0F);
                float tield_ttm = intent.getFloatExtra("tield_ttm", 0.0F);
                ryieldTl = Float.isNaN(yield_ttm) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("yield", 0.0F), 2) + "%";
                ryieldTl += "/" + (Float.isNaN(tield_ttm) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("tield_ttm", 0.0F), 2)
                        + "%");
                detailViews[3].setText(ryieldTl);

                String dpayOut = "";
                float item = intent.getFloatExtra("dividend_payout", 0.0F);
                if (Float.isNaN(item) || item < 0) {
                    detailViews[4].setText(dpayOut);
                } else {
                    detailViews[4].setText(
                            Util.formatNumberFixed(item, 2) + "%");
                }

                float turnoverRate = intent.getFloatExtra("turnover_rate", 0.0F);
                if (Float.isNaN(turnoverRate)) {
                    detailViews[5].setText("");
                } else {
                    detailViews[5].setText(Util.formatNumberFixed(turnoverRate, 2) + "%");
                }
                detailViews[5].setTextColor(
                        getResources().getColor(ResourceIdSets.normalTextColors[Util.themeIndex]));

                String stock = Float.isNaN(intent.getFloatExtra("volume_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("volume_ratio", 0.0F), 2);
                String sector = Float.isNaN(intent.getFloatExtra("rate_ratio", 0.0F)) ? ""
                        : Util.formatNumberFixed(intent.getFloatExtra("rate_ratio", 0.0F), 2)
                        + "%";
                detailViews[6].setText(stock + "/" + sector);

                detailViews[7].setText(
                        Util.formatMoneyLocalized(intent.getFloatExtra("market_cap", 0.0F), true,
                                -1, activity));
                detailViews[8].setText(
                        String.valueOf(intent.getLongExtra("lot_size", 0)));

                float bidSpread = intent.getFloatExtra("bid_spread", 0.0F);
                float askSpread = intent.getFloatExtra("ask_spread", 0.0F);
                detailViews[9].setText(Util.formatNumberSigned(bidSpread, 1, true, -1) + "/"
                        + Util.formatNumberSigned(askSpread, 1, true, -1));

                float f52wLow = intent.getFloatExtra("52_week_low", 0.0F);
                float f52wHigh = intent.getFloatExtra("52_week_high", 0.0F);
                String lowAnd52 = Float.isNaN(f52wLow) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_low", 0.0F), 1,
                                true, -1);
                String maxAnd52 = Float.isNaN(f52wHigh) ? ""
                        : Util.formatNumberSigned(intent.getFloatExtra("52_week_high", 0.0F), 1,
                                true, -1);
                detailViews[10].setText(lowAnd52 + "-" + maxAnd52);
            }
        } else {
            String epsDelta = "";
            float eps = intent.getFloatExtra("eps", 0F);
            if (Float.isNaN(eps)) {
                detailViews[0].setText(epsDelta);
            } else {
                detailViews[0].setText(Util.formatNumberFixed(eps, 2));
                // The normal colour is applied only when EPS has a value. A NaN EPS keeps whatever
                // colour the view had before.
                detailViews[0].setTextColor(getResources().getColor(
                        ResourceIdSets.normalTextColors[Util.themeIndex]));
            }

            float pe = intent.getFloatExtra("pe", 0F);
            float bp_decimal = intent.getFloatExtra("pb", 0F);
            String pe1 = Float.isNaN(pe) || pe < 0 ? "" : Util.formatNumberFixed(
                    intent.getFloatExtra("pe", 0F), 2);
            String pb = Float.isNaN(bp_decimal) ? "" : Util.formatNumberFixed(
                    intent.getFloatExtra("pb", 0F), 2);
            detailViews[1].setText(pe1 + "/" + pb);

            String dateDividend = "";
            float from = intent.getFloatExtra("dividend", 0F);
            if (Float.isNaN(from)) {
                detailViews[2].setText(dateDividend);
            } else {
                detailViews[2].setText(Util.formatNumberFixed(
                        intent.getFloatExtra("dividend", 0F), 3));
            }

            String ryieldTl = "";
            float yield_ttm = intent.getFloatExtra("yield", 0F);
            float tield_ttm = intent.getFloatExtra("tield_ttm", 0F);
            ryieldTl = Float.isNaN(yield_ttm) ? "" : Util.formatNumberFixed(
                    intent.getFloatExtra("yield", 0F), 2) + "%";
            ryieldTl += "/"
                    + (Float.isNaN(tield_ttm) ? "" : Util.formatNumberFixed(
                            intent.getFloatExtra("tield_ttm", 0F), 2) + "%");
            detailViews[3].setText(ryieldTl);

            String dpayOut = "";
            float item = intent.getFloatExtra("dividend_payout", 0F);
            if (Float.isNaN(item) || item < 0) {
                detailViews[4].setText(dpayOut);
            } else {
                detailViews[4].setText(Util.formatNumberFixed(
                        intent.getFloatExtra("dividend_payout", 0F), 2) + "%");
            }

            float turnoverRate = intent.getFloatExtra("turnover_rate", 0F);
            if (Float.isNaN(turnoverRate)) {
                detailViews[5].setText("");
            } else {
                detailViews[5].setText(Util.formatNumberFixed(turnoverRate, 2)
                        + "%");
            }

            // Index 5 is recoloured whatever the turnover value, because it may have been coloured
            // by a previous quote.
            detailViews[5].setTextColor(getResources().getColor(
                    ResourceIdSets.normalTextColors[Util.themeIndex]));

            String stock = "";
            String sector = "";
            itemPrice = intent.getFloatExtra("volume_ratio", 0F);
            if (Float.isNaN(itemPrice)) {
                stock = "";
            } else {
                stock = Util.formatNumberFixed(
                        intent.getFloatExtra("volume_ratio", 0F), 2);
            }
            itemPrice = intent.getFloatExtra("rate_ratio", 0F);
            if (Float.isNaN(itemPrice)) {
                sector = "";
            } else {
                sector = Util.formatNumberFixed(
                        intent.getFloatExtra("rate_ratio", 0F), 2) + "%";
            }

            detailViews[6].setText(stock + "/" + sector);

            // Non-HK suspension prices are shown with 2 decimals on phones.
            detailViews[7].setText(Util.formatNumberFixed(intent.getFloatExtra(
                    "up_suspension_price", 0F), 2)
                    + "/"
                    + Util.formatNumberFixed(intent.getFloatExtra(
                            "down_suspension_price", 0F), 2));

            detailViews[8].setText(String.valueOf(intent.getLongExtra(
                    "lot_size", 0)));

            detailViews[9].setText(Util.formatNumberSigned(
                    intent.getFloatExtra("bid_spread", 0F), 1, true, -1)
                    + "/"
                    + Util.formatNumberSigned(
                            intent.getFloatExtra("ask_spread", 0F), 1,
                            true, -1));

            float f52w_h_l = intent.getFloatExtra("52_week_low", 0F);
            float f52w_hi = intent.getFloatExtra("52_week_high", 0F);
            String hi_52w = "";
            String lo_52w = "";
            if (Float.isNaN(f52w_h_l)) {
                lo_52w = "";
            } else {
                lo_52w = Util.formatNumberSigned(
                        intent.getFloatExtra("52_week_low", 0F), 1,
                        true, -1);
            }

            if (Float.isNaN(f52w_hi)) {
                hi_52w = "";
            } else {
                hi_52w = Util.formatNumberSigned(
                        intent.getFloatExtra("52_week_high", 0F), 1,
                        true, -1);
            }

            detailViews[10].setText(lo_52w + "-" + hi_52w);

            bidAskFieldViews[0].setText(sector);
            bidAskFieldViews[1].setText(stock);
            bidAskFieldViews[2].setText(Float.isNaN(pe) || pe < 0 ? ""
                    : Util.formatNumberFixed(
                            intent.getFloatExtra("pe", 0F), 2));
            // The yield shown here goes through the formatter without a NaN check, unlike
            // detailViews[3] above.
            bidAskFieldViews[3].setText(Util.formatNumberFixed(
                    intent.getFloatExtra("yield", 0F), 2) + "%");
            // The phone layout shows the 52-week range as one "low-high" string, where the tablet
            // layout has two separate fields.
            bidAskFieldViews[4].setText(lo_52w + "-" + hi_52w);
            updateOrderBook(intent);
        }

        // Both bid and ask labels get the delay text for every market and layout.
        // updateMarketStatus runs after all values are in place.
        bidLabelText.setText(R.string.delay);
        askLabelText.setText(R.string.delay);
        updateMarketStatus();

        // Query chart data for the loaded symbol
        if (chartController2 != null) {
            // The chart is only queried when chartController2 exists. Without it, no timeout task
            // is posted either.
            Util.logMessage(className, "query chart");
            // Old series are cleared before the symbol changes, so the new request does not draw
            // on top of data from the previous stock.
            chartController2.clear();
            if (hkMarket) {
                // HK symbols pass null, and every non-HK symbol passes "SH", including SZ ones.
                // The SZ distinction reaches the chart only through the negative code below.
                chartController2.onSymbolChanged(null);
            } else {
                chartController2.onSymbolChanged("SH");
            }

            // A missing code reads as -1 here, unlike the 0 default used for the displayed code.
            int code = this.dataStore.getIntExtra("code", -1);
            if (this.dataStore.getStringExtra("exchange") != null
                    && this.dataStore.getStringExtra("exchange").contains("SZ")) {
                // The chart request uses the same sign rule as lastCode: a code on an exchange
                // whose name contains "SZ" is negated, so 2 becomes -2. A missing code starts at
                // -1.
                code *= -1;
            }
            chartController2.loadCodesByIndex(code);
            // Cleared on every load, so a chart from the previous symbol is not treated as loaded.
            // The timeout task is posted on refreshHandler and runs 5000 ms later. refreshHandler
            // must be non-null whenever chartController2 is set.
            chartLoaded = false;
            refreshHandler.postDelayed(chartLoadTimeoutTask, 5000);
        }
    }

}
