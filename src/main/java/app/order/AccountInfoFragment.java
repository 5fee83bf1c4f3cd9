/*
 * Loads account balances in three chained network calls and shows them in two views: a panel of
 * converted totals switched by currency tabs, and a three-page vertical pager with pie charts for
 * one currency or a list of all currency records. bindListeners starts the chain. The exchange
 * rate reply fills the rate fields and then asks for the account summary. The summary reply fills
 * the credit limit and exposure totals and then asks for the positions. The positions reply
 * rebuilds allInfoList, sortedInfoList, the record flags and the remaining totals, then calls
 * selectCurrency and refreshSummary. Each reply touches fragment state only inside runOnUiThread
 * after an isAdded check.
 */
package app.order;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.view.ExpandableHeightListView;
import com.valletro.cms.view.VerticalViewPager;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.cms.ui.AccountInfoAdapter;
import app.cms.ui.ListPagerAdapter;
import app.chart.format.AccountPieFormatter;
import app.core2.AbstractRequestCallback;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentA;
import app.model4.PlainIntentE;

import app.api.AccountSummaryResponse;
import app.api.BalanceResponse2;
import app.api.ExchangeRateResponse;
import q2.Request;

import java.util.ArrayList;

/**
 * Fragment showing the account balance summary with pie charts per currency.
 */
public class AccountInfoFragment extends BaseTradingFragment implements OnClickListener, VerticalViewPager.OnPageChangeListener, OnChartValueSelectedListener {

    /**
     * The array position of each heading is the currencyIndex that selectHeading assigns and
     * refreshSummary switches on: 0 shows the list of all records, 1 HKD, 2 RMB/CNY and 3 USD.
     * Reordering these ids changes which currency each heading selects.
     */
    private static final int[] headingIds = {
            R.ViewIds.layout_account_info_heading_all,
            R.ViewIds.layout_account_info_heading_hkd,
            R.ViewIds.layout_account_info_heading_rmb,
            R.ViewIds.layout_account_info_heading_usd};

    /**
     * refreshSummary copies these into a list for every pie it builds, and slices take the colors
     * in order. The available-fund pie uses all three (ledger, margin, credit limit). The cover
     * and used-fund pies use only the first two.
     */
    public static final int[] chartColors = {
            Color.parseColor("#589cdb"),
            Color.parseColor("#fcce7e"),
            Color.parseColor("#e87856")
    };

    /**
     * Chosen by the three currency tabs. selectCurrency uses it to pick both the symbol and how
     * each stored total is converted. It is separate from currencyIndex, which drives the pager
     * and the list.
     */
    public enum Currency {
        HKD,
        CNY,
        US
    }

    // Pages

    private View coverPage;
    /**
     * availableFundPage and usedFundPage are inflated from the same layout, so their children
     * share view ids. Each field below is therefore looked up from its own page root. onClick
     * tells the arrow buttons apart only by id, so it cannot tell which page a click came from.
     */
    private View availableFundPage;
    private View usedFundPage;

    // Cover page

    private TextView coverPurchasingPower;
    /**
     * The cover page shows the selected currency's purchasing power and a two-slice pie of
     * available fund against used fund. Tapping a slice opens the matching detail page.
     */
    private TextView coverPurchasingPowerCurrency;
    private PieChart coverPieChart;
    /**
     * The down arrows on the cover and available pages and the up arrows on both detail pages
     * share view ids, so onClick moves the pager by one page relative to the current item,
     * whichever page was clicked.
     */
    private ImageView coverArrowDown;
    private ImageView availableArrowUp;
    private ImageView availableArrowDown;
    private ImageView usedArrowUp;
    private ImageView usedArrowDown;

    /**
     * Set once in bindListeners. The value titles below are rewritten on every refreshSummary for
     * a single currency.
     */
    private TextView availableFundTitle;

    private TextView availableValue1Title;
    private TextView availableValue2Title;
    private TextView availableValue3Title;
    private TextView availableValue1;
    private TextView availableValue2;
    private TextView availableValue3;
    private TextView availableValue1Currency;
    private TextView availableValue2Currency;
    private TextView availableValue3Currency;

    /**
     * Three-slice pie for ledger balance, margin value and credit limit. Negative amounts are
     * drawn as empty slices.
     */
    private PieChart availablePieChart;

    private TextView usedFundTitle;

    private TextView usedValue1Title;
    private TextView usedValue2Title;
    private TextView usedValue3Title;
    private TextView usedValue1;
    private TextView usedValue2;
    private TextView usedValue3;
    private TextView usedValue1Currency;
    private TextView usedValue2Currency;
    private TextView usedValue3Currency;

    /**
     * Two-slice pie for the first two used-fund values. The third value row on this page is
     * hidden.
     */
    private PieChart usedPieChart;

    // All-currency list

    private ExpandableHeightListView recordList;
    /**
     * Wraps sortedInfoList itself, so refreshSummary only needs notifyDataSetChanged after the
     * positions reply refills that list.
     */
    private AccountInfoAdapter recordAdapter;

    // Other

    private boolean hasHkdRecords = false;
    /**
     * Reset and set by the positions reply from each record's currency code. selectHeading reads
     * them to refuse a currency heading that has no record. Until the first reply arrives all
     * three are false, so only the "all" heading can be chosen.
     */
    private boolean hasRmbRecords = false;
    private boolean hasUsdRecords = false;

    /**
     * Parallel to headingIds. selectHeading uses index i in both arrays together, so the two must
     * have the same length and order.
     */
    private LinearLayout[] headingLayouts;

    private VerticalViewPager pager;
    private int currentPage = 0;
    /**
     * Holds the cover, available-fund and used-fund pages, in that order, as pager positions 0, 1
     * and 2. onValueSelected and the slice data tags in refreshSummary depend on this order.
     */
    private ArrayList<View> pageViews;

    /**
     * One PlainIntentA per balance record, in the order the reply gives them. It is cleared and
     * rebuilt on each positions reply. refreshSummary reads the per-currency amounts from here.
     */
    private ArrayList<PlainIntentA> allInfoList;
    /**
     * The same records reordered for display: the first HKD, CNY and USD records, then every
     * record whose code matches none of those three.
     */
    private ArrayList<PlainIntentA> sortedInfoList;

    /**
     * These start at 1.0 so conversions leave values unchanged until the exchange rate reply
     * arrives. A currency missing from that reply keeps its previous value. refreshSummary and
     * selectCurrency read them.
     */
    private double hkdRate = 1.0;
    private double cnyRate = 1.0;
    private double usdRate = 1.0;

    /**
     * Filled by the positions reply as the sum, over records, of each value times that record's
     * own getRate. The exceptions are totalCreditLimit and totalMaximumExposure, which come from
     * the summary reply. selectCurrency converts these for display.
     */
    private double totalPurchasingPower = 0.0;
    private double totalLedgerBalance = 0.0;
    private double totalMarginValue = 0.0;
    private double totalCreditLimit = 0.0;
    private double totalAvailableBalance = 0.0;
    private double totalCashOnHold = 0.0;
    private double totalMaximumExposure = 0.0;
    private double totalT1 = 0.0;
    private double totalIntraBuySell = 0.0;
    private double totalOpeningBalance = 0.0;

    /**
     * Starts as HKD, and the positions reply passes it back to selectCurrency so the tab choice
     * survives a data refresh.
     */
    private Currency selectedCurrency = Currency.HKD;
    /**
     * The heading index last accepted by selectHeading (0 to 3). refreshSummary switches on it.
     */
    private int currencyIndex;

    /**
     * Instantiates a new account info fragment.
     */
    public AccountInfoFragment() {
        super();
    }

    /**
     * Returns null. This fragment builds its own requests in requestExchangeRates,
     * requestAccountSummary and requestPositions instead.
     */
    @Override
    protected PairedFlagIntent createRequest(int index) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment root holds the heading row, the currency tabs, the totals panel and the
        // pager. The three pager pages are inflated separately below.
        View view = inflater.inflate(R.layout.fragment_account_info_beta, container, false);
        pager = (VerticalViewPager) view.findViewById(R.ViewIds.view_pager_account_info);
        // Sized from headingIds so that selectHeading can walk both arrays with the same index.
        headingLayouts = new LinearLayout[headingIds.length];
        for (int i = 0; i < headingIds.length; i++)
            headingLayouts[i] = (LinearLayout) view.findViewById(headingIds[i]);
        recordList = (ExpandableHeightListView) view.findViewById(R.ViewIds.list_view_all_info);
        // refreshSummary toggles these two: allInfoLayout (holding the record list) for heading 0,
        // otherInfoLayout for a single currency.
        otherInfoLayout = (LinearLayout) view.findViewById(R.ViewIds.linear_layout_other_info);
        allInfoLayout = (LinearLayout) view.findViewById(R.ViewIds.linear_layout_all_info);

        // The tab views, value views and sign views found here are kept in fields declared near
        // the end of the class and used by bindListeners and selectCurrency.
        questionButton = (ImageView) view.findViewById(R.ViewIds.image_view_question_btn);
        hkdTab = (TextView) view.findViewById(R.ViewIds.text_view_account_info_ccy_hkd);
        cnyTab = (TextView) view.findViewById(R.ViewIds.text_view_account_info_ccy_cny);
        usdTab = (TextView) view.findViewById(R.ViewIds.text_view_account_info_ccy_usd);
        purchasingPowerValue = (TextView) view.findViewById(R.ViewIds.text_view_purchasing_power_value);
        ledgerBalanceValue = (TextView) view.findViewById(R.ViewIds.text_view_ledger_balance_value);
        marginValueValue = (TextView) view.findViewById(R.ViewIds.text_view_margin_value_value);
        creditLimitValue = (TextView) view.findViewById(R.ViewIds.text_view_credit_limit_value);
        availableBalanceValue = (TextView) view.findViewById(R.ViewIds.text_view_available_balance_value);
        cashOnHoldValue = (TextView) view.findViewById(R.ViewIds.text_view_cash_on_hold_value);
        t1Value = (TextView) view.findViewById(R.ViewIds.text_view_t_1);
        intraBuySellValue = (TextView) view.findViewById(R.ViewIds.text_view_intra_buy_sell);
        maximumExposureValue = (TextView) view.findViewById(R.ViewIds.text_view_maximum_exposure);
        openingBalanceValue = (TextView) view.findViewById(R.ViewIds.text_view_opening_balance);

        purchasingPowerDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_purchasing_power_dollar_sign);
        ledgerBalanceDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_ledger_balance_dollar_sign);
        marginValueDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_margin_value_dollar_sign);
        creditLimitDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_credit_limit_dollar_sign);
        availableBalanceDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_available_balance_dollar_sign);
        cashOnHoldDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_cash_on_hold_dollar_sign);
        t1DollarSign = (TextView) view.findViewById(R.ViewIds.text_view_t_1_dollar_sign);
        intraBuySellDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_intra_buy_sell_dollar_sign);
        maximumExposureDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_maximum_exposure_dollar_sign);
        openingBalanceDollarSign = (TextView) view.findViewById(R.ViewIds.text_view_opening_balance_dollar_sign);

        purchasingPowerLayout = (LinearLayout) view.findViewById(R.ViewIds.layout_purchasing_power);

        // With a null root the inflater drops any layout params on the page's root view. The page
        // stays detached until ListPagerAdapter hands it to the pager.
        coverPage = inflater.inflate(R.layout.fragment_account_info_content_cover_page, null);
        coverPurchasingPower = (TextView) coverPage.findViewById(R.ViewIds.text_view_account_info_cover_page_purchasing_power);
        coverPurchasingPowerCurrency = (TextView) coverPage.findViewById(R.ViewIds.text_view_account_info_cover_page_purchasing_power_currency);
        coverPieChart = (PieChart) coverPage.findViewById(R.ViewIds.pie_chart_account_info_cover_page);
        portfolioCurrencyInfo = (ImageView) coverPage.findViewById(R.ViewIds.image_view_my_portfolio_currency_info);
        myPortfolioBubble = (RelativeLayout) coverPage.findViewById(R.ViewIds.layout_my_portfolio_currency_bubble);
        usdToHkText = (TextView) coverPage.findViewById(R.ViewIds.text_view_my_portfolio_currency_bubble_usd_to_hk);
        rmbToHkText = (TextView) coverPage.findViewById(R.ViewIds.text_view_my_portfolio_currency_bubble_rmb_to_hk);
        coverArrowDown = (ImageView) coverPage.findViewById(R.ViewIds.image_view_arrow_down);

        // Only the fields of this page are looked up from availableFundPage. The used page below
        // repeats the same lookups on its own instance.
        availableFundPage = inflater.inflate(R.layout.fragment_account_info_content_other_page, null);
        availableValue3Layout = (RelativeLayout) availableFundPage.findViewById(R.ViewIds.layout_value_3);
        availableFundTitle = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_account_info_other_page_title);
        availableValue1Title = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_1_title);
        availableValue2Title = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_2_title);
        availableValue3Title = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_3_title);
        availableValue1 = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_1);
        availableValue2 = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_2);
        availableValue3 = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_3);
        availableValue1Currency = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_1_currency);
        availableValue2Currency = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_2_currency);
        availableValue3Currency = (TextView) availableFundPage.findViewById(R.ViewIds.text_view_value_3_currency);
        availablePieChart = (PieChart) availableFundPage.findViewById(R.ViewIds.pie_chart_account_info_other_page);
        availableArrowUp = (ImageView) availableFundPage.findViewById(R.ViewIds.image_view_arrow_up);
        availableArrowDown = (ImageView) availableFundPage.findViewById(R.ViewIds.image_view_arrow_down);

        // A second, independent inflation of the same layout. Looking up from usedFundPage keeps
        // its views apart from the available page's views.
        usedFundPage = inflater.inflate(R.layout.fragment_account_info_content_other_page, null);
        usedValue3Layout = (RelativeLayout) usedFundPage.findViewById(R.ViewIds.layout_value_3);
        usedFundTitle = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_account_info_other_page_title);
        usedValue1Title = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_1_title);
        usedValue2Title = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_2_title);
        usedValue3Title = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_3_title);
        usedValue1 = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_1);
        usedValue2 = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_2);
        usedValue3 = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_3);
        usedValue1Currency = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_1_currency);
        usedValue2Currency = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_2_currency);
        usedValue3Currency = (TextView) usedFundPage.findViewById(R.ViewIds.text_view_value_3_currency);
        usedPieChart = (PieChart) usedFundPage.findViewById(R.ViewIds.pie_chart_account_info_other_page);
        usedArrowUp = (ImageView) usedFundPage.findViewById(R.ViewIds.image_view_arrow_up);
        usedArrowDown = (ImageView) usedFundPage.findViewById(R.ViewIds.image_view_arrow_down);
        return view;
    }

    @Override
    protected void initViews(View view) {
        // bindListeners later adds pages to pageViews and hands sortedInfoList to the adapter, so
        // these lists must already exist when it runs. currencyIndex 0 selects the list of all
        // records.
        allInfoList = new ArrayList<>();
        sortedInfoList = new ArrayList<>();
        pageViews = new ArrayList<>();
        currencyIndex = 0;
    }

    @Override
    protected void bindListeners(View view) {
        // Puts a page address in "message", chosen by the "language" extra (0, 1 or 2). Any other
        // value leaves "message" unset. The bundle is then handed to MainActivity's
        // openPageWithBundle with page number 57.
        questionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                switch (intentData.getIntExtra("language", 0)) {
                    case 0:
                        data.putString("message", "http://www.broker.example/en/Market/FxRate");
                        break;
                    case 1:
                        data.putString("message", "http://www.broker.example/gb/Market/FxRate");
                        break;
                    case 2:
                        data.putString("message", "http://www.broker.example/Market/FxRate");
                        break;
                }
                data.putString("main_title", "");
                data.putBoolean("flag", false);
                data.putBoolean("disclaimer", false);
                ((MainActivity) getActivity()).openPageWithBundle(57, data);
            }
        });

        // The three tabs change only selectedCurrency and the totals panel. The heading selection
        // and the pager content stay as they are.
        hkdTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectCurrency(Currency.HKD);
            }
        });

        cnyTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectCurrency(Currency.CNY);
            }
        });

        usdTab.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectCurrency(Currency.US);
            }
        });

        // Shows a fixed explanatory message in a popup. It does not depend on any loaded data.
        purchasingPowerLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.showPopupMessage(getChildFragmentManager(), getString(R.string.cms_place_order_purchasing_power_popup_message), "");
            }
        });

        // This order fixes the pager positions: 0 cover, 1 available fund, 2 used fund.
        pageViews.add(coverPage);
        pageViews.add(availableFundPage);
        pageViews.add(usedFundPage);

        // The bubble shows these fixed strings. The rates loaded later into hkdRate, cnyRate and
        // usdRate do not update them.
        rmbToHkText.setText("1.2");
        usdToHkText.setText("7.8");

        // The fragment itself listens for page changes so that scrolling can hide the currency
        // bubble and record the current page.
        pager.setAdapter(new ListPagerAdapter(pageViews));
        pager.setOnPageChangeListener(this);

        // Only the cover chart takes touches and has a selection listener, so onValueSelected
        // fires only for its slices. The wide extra offsets leave room for labels drawn outside
        // the slices.
        coverPieChart.setOnChartValueSelectedListener(this);
        coverPieChart.setUsePercentValues(true);
        coverPieChart.setDescription(null);
        coverPieChart.setDrawHoleEnabled(false);
        coverPieChart.setRotationEnabled(false);
        coverPieChart.setTouchEnabled(true);
        coverPieChart.highlightValues(null);
        coverPieChart.setExtraOffsets(40, 40, 40, 40);
        coverPieChart.getLegend().setEnabled(false);

        portfolioCurrencyInfo.setOnClickListener(this);
        coverArrowDown.setOnClickListener(this);

        availableFundTitle.setText(getResources().getString(R.string.cms_account_info_account_todays_available_fund));

        // The detail charts ignore touch and hide their value labels (set in refreshSummary).
        // Their smaller offsets reflect that no outside labels are drawn.
        availablePieChart.setUsePercentValues(true);
        availablePieChart.setDescription(null);
        availablePieChart.setDrawHoleEnabled(false);
        availablePieChart.setRotationEnabled(false);
        availablePieChart.setTouchEnabled(false);
        availablePieChart.highlightValues(null);
        availablePieChart.setExtraOffsets(0, 10, 0, 10);
        availablePieChart.getLegend().setEnabled(false);

        usedFundTitle.setText(getResources().getString(R.string.cms_account_info_account_used_fund));

        usedPieChart.setUsePercentValues(true);
        usedPieChart.setDescription(null);
        usedPieChart.setDrawHoleEnabled(false);
        usedPieChart.setRotationEnabled(false);
        usedPieChart.setTouchEnabled(false);
        usedPieChart.highlightValues(null);
        usedPieChart.setExtraOffsets(0, 10, 0, 10);
        usedPieChart.getLegend().setEnabled(false);

        // The available page is in the middle, so both of its arrows work. The used page is last,
        // so its down arrow is hidden and gets no listener.
        availableArrowUp.setVisibility(View.VISIBLE);
        availableArrowDown.setVisibility(View.VISIBLE);
        availableArrowUp.setOnClickListener(this);
        availableArrowDown.setOnClickListener(this);

        usedArrowUp.setVisibility(View.VISIBLE);
        usedArrowDown.setVisibility(View.GONE);
        usedArrowUp.setOnClickListener(this);

        // All four headings go to onClick, which calls selectHeading and then refreshSummary.
        for (int i = 0; i < headingLayouts.length; i++)
            headingLayouts[i].setOnClickListener(this);

        // The adapter shares sortedInfoList with the positions reply. Expanding the list lets it
        // show every row at full height inside its parent.
        recordAdapter = new AccountInfoAdapter(getContext(), sortedInfoList, this);
        recordList.setAdapter(recordAdapter);
        recordList.setExpanded(true);

        // Marks the "all" heading and sets currencyIndex to 0 without calling refreshSummary,
        // since no data has loaded yet. requestExchangeRates then starts the chain, and its last
        // reply calls refreshSummary.
        selectHeading(headingIds[0]);
        requestExchangeRates();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Any scroll hides the currency bubble so it does not stay over the next page.
        if (myPortfolioBubble != null) myPortfolioBubble.setVisibility(View.GONE);
    }

    @Override
    public void onPageSelected(int i) {
        // Tracks the page shown after each swipe or programmatic move.
        currentPage = i;
    }

    @Override
    public void onClick(View v) {
        // The arrow cases move the pager one page from its current item. The heading cases first
        // let selectHeading accept or refuse the choice, then redraw.
        switch (v.getId()) {
            case R.ViewIds.image_view_arrow_down:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;

            case R.ViewIds.image_view_arrow_up:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;

            // If selectHeading refuses a currency heading, currencyIndex keeps its previous value,
            // so refreshSummary redraws the earlier selection and also resets the pager to the
            // cover page.
            case R.ViewIds.layout_account_info_heading_all:
                selectHeading(v.getId());
                refreshSummary();
                break;

            case R.ViewIds.layout_account_info_heading_hkd:
                selectHeading(v.getId());
                refreshSummary();
                break;

            case R.ViewIds.layout_account_info_heading_rmb:
                selectHeading(v.getId());
                refreshSummary();
                break;

            case R.ViewIds.layout_account_info_heading_usd:
                selectHeading(v.getId());
                refreshSummary();
                break;
        }
    }

    /**
     * Walks headingIds. It marks every child of the matching heading as selected, clears the
     * others, and maps the matching index to currencyIndex. For headings 1 to 3 the matching
     * record flag must be set. Otherwise it shows a "no record found" message and returns without
     * changing currencyIndex. For example, choosing the RMB heading while hasRmbRecords is false
     * leaves currencyIndex at, say, 0.
     */
    public void selectHeading(int viewId) {
        for (int i = 0; i < headingIds.length; i++) {
            if (viewId == headingIds[i]) {
                for (int j = 0; j < headingLayouts[i].getChildCount(); j++) {
                    headingLayouts[i].getChildAt(j).setSelected(true);
                }
                switch (i) {
                    case 0:
                        currencyIndex = 0;
                        break;

                    case 1:
                        if (!hasHkdRecords) {
                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_error_no_record_found), false, null);
                            return;
                        }
                        currencyIndex = 1;
                        break;

                    case 2:
                        if (!hasRmbRecords) {
                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_error_no_record_found), false, null);
                            return;
                        }
                        currencyIndex = 2;
                        break;

                    case 3:
                        if (!hasUsdRecords) {
                            Util.showSuccessFailSimple(getChildFragmentManager(), getString(R.string.cms_error_no_record_found), false, null);
                            return;
                        }
                        currencyIndex = 3;
                        break;
                }
            } else {
                for (int j = 0; j < headingLayouts[i].getChildCount(); j++) {
                    headingLayouts[i].getChildAt(j).setSelected(false);
                }
            }
        }
    }

    private void refreshSummary() {
        // Every redraw jumps back to the cover page, so a heading change never leaves the user on
        // a detail page built from older numbers.
        pager.setCurrentItem(0);
        // Each PieDataSet receives this list. Building it per call gives every chart the colors in
        // the same order.
        ArrayList<Integer> colors = new ArrayList<>();
        for (int color: chartColors) colors.add(color);
        double purchasingPower = 0.0, ledgerBalance = 0.0, marginValue = 0.0, creditLimit = 0.0, intraBuySell = 0.0, cashOnHold = 0.0;
        String currency = getString(R.string.cms_currency_hkd);

        // Cases 1 to 3 copy the six amounts from the first record whose code matches the currency
        // and then stop. Nothing is summed there. If no record matches, every amount stays 0.0 and
        // the currency label is still set.
        switch (currencyIndex) {
            case 0:
                double rate = 1.0;
                for (int i = 0; i < allInfoList.size(); i++) {
                    switch (allInfoList.get(i).getStringExtra("aa16")) {
                        case "HKD":
                            rate = hkdRate;
                            break;
                        case "RMB":
                        case "CNY":
                            rate = cnyRate;
                            break;
                        case "USD":
                            rate = usdRate;
                            break;
                    }
                    purchasingPower += allInfoList.get(i).getDoubleExtra("aa9", 0.0) * rate;
                    ledgerBalance += allInfoList.get(i).getDoubleExtra("aa12", 0.0) * rate;
                    marginValue += allInfoList.get(i).getDoubleExtra("aa7", 0.0) * rate;
                    creditLimit += allInfoList.get(i).getDoubleExtra("aa3", 0.0) * rate;
                    intraBuySell += allInfoList.get(i).getDoubleExtra("aa2", 0.0) * rate;
                    cashOnHold += allInfoList.get(i).getDoubleExtra("aa1", 0.0) * rate;
                }
                break;

            // Only an exact, case-sensitive "HKD" code matches here. The sort in the positions
            // reply compares codes ignoring case.
            case 1:
                for (int i = 0; i < allInfoList.size(); i++) {
                    if (allInfoList.get(i).getStringExtra("aa16").equals("HKD")) {
                        purchasingPower = allInfoList.get(i).getDoubleExtra("aa9", 0.0);
                        ledgerBalance = allInfoList.get(i).getDoubleExtra("aa12", 0.0);
                        marginValue = allInfoList.get(i).getDoubleExtra("aa7", 0.0);
                        creditLimit = allInfoList.get(i).getDoubleExtra("aa3", 0.0);
                        intraBuySell = allInfoList.get(i).getDoubleExtra("aa2", 0.0);
                        cashOnHold = allInfoList.get(i).getDoubleExtra("aa1", 0.0);
                        break;
                    }
                }
                currency = getString(R.string.cms_currency_hkd);
                break;

            // Accepts either "CNY" or "RMB", matching how hasRmbRecords is set, so the RMB heading
            // works for records with either code.
            case 2:
                for (int i = 0; i < allInfoList.size(); i++) {
                    if (allInfoList.get(i).getStringExtra("aa16").equals("CNY") || allInfoList.get(i).getStringExtra("aa16").equals("RMB")) {
                        purchasingPower = allInfoList.get(i).getDoubleExtra("aa9", 0.0);
                        ledgerBalance = allInfoList.get(i).getDoubleExtra("aa12", 0.0);
                        marginValue = allInfoList.get(i).getDoubleExtra("aa7", 0.0);
                        creditLimit = allInfoList.get(i).getDoubleExtra("aa3", 0.0);
                        intraBuySell = allInfoList.get(i).getDoubleExtra("aa2", 0.0);
                        cashOnHold = allInfoList.get(i).getDoubleExtra("aa1", 0.0);
                        break;
                    }
                }
                currency = getString(R.string.cms_currency_rmb);
                break;

            // The label comes from a string resource here, unlike the fixed "$" symbol that
            // selectCurrency uses for the totals panel.
            case 3:
                for (int i = 0; i < allInfoList.size(); i++) {
                    if (allInfoList.get(i).getStringExtra("aa16").equals("USD")) {
                        purchasingPower = allInfoList.get(i).getDoubleExtra("aa9", 0.0);
                        ledgerBalance = allInfoList.get(i).getDoubleExtra("aa12", 0.0);
                        marginValue = allInfoList.get(i).getDoubleExtra("aa7", 0.0);
                        creditLimit = allInfoList.get(i).getDoubleExtra("aa3", 0.0);
                        intraBuySell = allInfoList.get(i).getDoubleExtra("aa2", 0.0);
                        cashOnHold = allInfoList.get(i).getDoubleExtra("aa1", 0.0);
                        break;
                    }
                }
                currency = getString(R.string.cms_currency_usd);
                break;

        }

        // Available fund is ledger balance plus margin value plus credit limit. Used fund is "aa2" plus
        // cash on hold. Example: 100 + 50 + 0 gives 150 available, and 30 + 20 gives 50 used.
        if (currencyIndex == 1 || currencyIndex == 2 || currencyIndex == 3) {
            // Shows the single-currency pager panel and hides the list of all records. The else
            // branch further down does the reverse.
            allInfoLayout.setVisibility(View.GONE);
            otherInfoLayout.setVisibility(View.VISIBLE);
            double availableFund = ledgerBalance + marginValue + creditLimit;
            double usedFund = intraBuySell + cashOnHold;

            // Values are rounded to two places first and then formatted with two decimals. For
            // example, 1234.567 becomes 1234.57 before formatting.
            coverPurchasingPower.setText(Util.formatWithDecimals(Util.roundToBigDecimal(purchasingPower, 2).doubleValue(), 2));
            coverPurchasingPowerCurrency.setText(currency);

            // With no positive fund on either side there is nothing to draw. INVISIBLE keeps the
            // chart's space so the page layout does not shift.
            if (availableFund <= 0.0 && usedFund <= 0.0) {
                coverPieChart.setVisibility(View.INVISIBLE);
            } else {
                coverPieChart.setVisibility(View.VISIBLE);
                ArrayList<PieEntry> values = new ArrayList<PieEntry>();
                // Negative amounts become empty slices, so the chart shows only the positive side.
                // For example, 150 available and -10 used give slices of 150 and 0, drawn as 100%
                // and 0%.
                values.add(new PieEntry((availableFund > 0.0) ? (float) availableFund : 0f));
                values.add(new PieEntry((usedFund > 0.0) ? (float) usedFund : 0f));
                // These data tags tell onValueSelected which slice was tapped: 0 opens the
                // available-fund page, 1 opens the used-fund page.
                values.get(0).setData(0);
                values.get(1).setData(1);
                PieDataSet pieDataSet = new PieDataSet(values, "Account Info");
                pieDataSet.setSliceSpace(0);
                pieDataSet.setColors(colors);
                // Labels are drawn outside the slices on a single-segment line.
                // AccountPieFormatter supplies the label text in place of the plain percentage.
                pieDataSet.setValueLinePart1Length(0.8f);
                pieDataSet.setValueLinePart2Length(0f);
                pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                PieData pieData = new PieData(pieDataSet);
                pieData.setValueFormatter(new AccountPieFormatter(getActivity()));
                pieData.setValueTextSize(15);
                pieData.setValueTextColor(Color.BLACK);
                coverPieChart.setData(pieData);
                coverPieChart.invalidate();
            }

            // The available page shows three rows (ledger balance, margin value, credit limit), so
            // the third row is made visible. The used page below hides it.
            availableValue3Layout.setVisibility(View.VISIBLE);
            availableValue1Title.setText(getResources().getString(R.string.cms_account_info_ledger_balance));
            availableValue2Title.setText(getResources().getString(R.string.cms_account_info_margin_value));
            availableValue3Title.setText(getResources().getString(R.string.cms_account_info_credit_limit));
            availableValue1.setText(Util.formatWithDecimals(Util.roundToBigDecimal(ledgerBalance, 2).doubleValue(), 2));
            availableValue2.setText(Util.formatWithDecimals(Util.roundToBigDecimal(marginValue, 2).doubleValue(), 2));
            availableValue3.setText(Util.formatWithDecimals(Util.roundToBigDecimal(creditLimit, 2).doubleValue(), 2));
            availableValue1Currency.setText(currency);
            availableValue2Currency.setText(currency);
            availableValue3Currency.setText(currency);

            // The pie is shown if at least one of the three amounts is positive. Non-positive
            // amounts become empty slices.
            if (ledgerBalance <= 0.0 && marginValue <= 0.0 && creditLimit <= 0.0) {
                availablePieChart.setVisibility(View.INVISIBLE);
            } else {
                availablePieChart.setVisibility(View.VISIBLE);
                ArrayList<PieEntry> values = new ArrayList<PieEntry>();
                values.add(new PieEntry((ledgerBalance > 0.0) ? (float) ledgerBalance : 0f));
                values.add(new PieEntry((marginValue > 0.0) ? (float) marginValue : 0f));
                values.add(new PieEntry((creditLimit > 0.0) ? (float) creditLimit : 0f));
                PieDataSet pieDataSet = new PieDataSet(values, "Account Info");
                pieDataSet.setSliceSpace(0);
                pieDataSet.setColors(colors);
                // Labels are turned off and given a transparent color, so the detail pies show
                // only colored slices next to the value rows.
                pieDataSet.setDrawValues(false);
                pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                PieData pieData = new PieData(pieDataSet);
                pieData.setValueFormatter(new PercentFormatter());
                pieData.setValueTextSize(15);
                pieData.setValueTextColor(getResources().getColor(R.color.transparent));
                availablePieChart.setData(pieData);
                availablePieChart.invalidate();
            }

            // Only two rows are used here: the "aa2" amount under the today-buy title, and cash on
            // hold.
            usedValue3Layout.setVisibility(View.GONE);
            usedValue1Title.setText(getResources().getString(R.string.cms_account_info_account_today_buy));
            usedValue2Title.setText(getResources().getString(R.string.cms_account_info_cash_on_hold));
            usedValue1.setText(Util.formatWithDecimals(Util.roundToBigDecimal(intraBuySell, 2).doubleValue(), 2));
            usedValue2.setText(Util.formatWithDecimals(Util.roundToBigDecimal(cashOnHold, 2).doubleValue(), 2));
            usedValue1Currency.setText(currency);
            usedValue2Currency.setText(currency);

            // Hidden when both amounts are zero or negative. Otherwise negative amounts become
            // empty slices, as in the other pies.
            if (intraBuySell <= 0.0 && cashOnHold <= 0.0) {
                usedPieChart.setVisibility(View.INVISIBLE);
            }else {
                usedPieChart.setVisibility(View.VISIBLE);
                ArrayList<PieEntry> values = new ArrayList<PieEntry>();
                values.add(new PieEntry((intraBuySell > 0.0) ? (float) intraBuySell : 0f));
                values.add(new PieEntry((cashOnHold > 0.0) ? (float) cashOnHold : 0f));
                PieDataSet pieDataSet = new PieDataSet(values, "Account Info");
                pieDataSet.setSliceSpace(0);
                pieDataSet.setColors(colors);
                pieDataSet.setDrawValues(false);
                pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                PieData pieData = new PieData(pieDataSet);
                pieData.setValueFormatter(new PercentFormatter());
                pieData.setValueTextSize(15);
                pieData.setValueTextColor(getResources().getColor(R.color.transparent));
                usedPieChart.setData(pieData);
                usedPieChart.invalidate();
            }

            // Requests a redraw of the pager after its page contents have changed.
            pager.invalidate();

        } else {
            // Heading 0 shows the record list. Its adapter reads sortedInfoList, which the
            // positions reply already refilled.
            allInfoLayout.setVisibility(View.VISIBLE);
            otherInfoLayout.setVisibility(View.GONE);
            recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Styles the chosen tab, then converts every stored total and writes it into the totals panel
     * with a currency symbol. HKD multiplies by hkdRate, while CNY and US divide by their rate.
     * For example, totalPurchasingPower 780 with usdRate 7.8 shows 100.00 under "$". Because these
     * are doubles, a rate of 0 yields infinity or NaN instead of throwing.
     */
    private void selectCurrency(Currency curr) {
        selectedCurrency = curr;
        // Background resource 0 removes the tab background, so only the selected tab keeps its
        // highlight drawable.
        hkdTab.setBackgroundResource(selectedCurrency == Currency.HKD ? R.drawable.cms_account_info_ccy_tab : 0);
        cnyTab.setBackgroundResource(selectedCurrency == Currency.CNY ? R.drawable.cms_account_info_ccy_tab : 0);
        usdTab.setBackgroundResource(selectedCurrency == Currency.US  ? R.drawable.cms_account_info_ccy_tab : 0);
        hkdTab.setTextColor(getResources().getColor(selectedCurrency == Currency.HKD ? R.color.white :  R.color.black));
        cnyTab.setTextColor(getResources().getColor(selectedCurrency == Currency.CNY ? R.color.white :  R.color.black));
        usdTab.setTextColor(getResources().getColor(selectedCurrency == Currency.US  ? R.color.white :  R.color.black));

        double purchasingPower = 0.0;
        double ledgerBalance = 0.0;
        double marginValue = 0.0;
        double creditLimit = 0.0;
        double cashOnHold = 0.0;
        double availableBalance = 0.0;
        double t1Amount = 0.0;
        double maximumExposure = 0.0;
        double intraBuySell = 0.0;
        double openingBalance = 0.0;
        // "$" is used for both HKD and US, and only CNY switches to "¥". Every sign view gets the
        // same symbol.
        String currency = "$";
        if (selectedCurrency == Currency.HKD) {
            // These totals were summed using each record's own rate in the positions reply. The
            // selected tab's rate is applied on top of that here.
            purchasingPower = totalPurchasingPower * hkdRate;
            ledgerBalance = totalLedgerBalance * hkdRate;
            marginValue = totalMarginValue * hkdRate;
            creditLimit = totalCreditLimit * hkdRate;
            openingBalance = totalOpeningBalance * hkdRate;
            t1Amount = totalT1 * hkdRate;
            maximumExposure = totalMaximumExposure * hkdRate;
            intraBuySell = totalIntraBuySell * hkdRate;
            cashOnHold = totalCashOnHold * hkdRate;
            availableBalance = totalAvailableBalance * hkdRate;
        }
        if (selectedCurrency == Currency.CNY) {
            currency = "¥";
            purchasingPower = totalPurchasingPower / cnyRate;
            ledgerBalance = totalLedgerBalance / cnyRate;
            marginValue = totalMarginValue / cnyRate;
            creditLimit = totalCreditLimit / cnyRate;
            openingBalance = totalOpeningBalance / cnyRate;
            t1Amount = totalT1 / cnyRate;
            maximumExposure = totalMaximumExposure / cnyRate;
            intraBuySell = totalIntraBuySell / cnyRate;
            cashOnHold = totalCashOnHold / cnyRate;
            availableBalance = totalAvailableBalance / cnyRate;
        }
        if (selectedCurrency == Currency.US){
            purchasingPower = totalPurchasingPower / usdRate;
            ledgerBalance = totalLedgerBalance / usdRate;
            marginValue = totalMarginValue / usdRate;
            creditLimit = totalCreditLimit / usdRate;
            openingBalance = totalOpeningBalance / usdRate;
            t1Amount = totalT1 / usdRate;
            maximumExposure = totalMaximumExposure / usdRate;
            intraBuySell = totalIntraBuySell / usdRate;
            cashOnHold = totalCashOnHold / usdRate;
            availableBalance = totalAvailableBalance / usdRate;
        }

        // Every sign view is rewritten on each tab change, so none can keep the symbol of the
        // previous tab.
        purchasingPowerDollarSign.setText(currency);
        ledgerBalanceDollarSign.setText(currency);
        marginValueDollarSign.setText(currency);
        creditLimitDollarSign.setText(currency);
        availableBalanceDollarSign.setText(currency);
        cashOnHoldDollarSign.setText(currency);
        t1DollarSign.setText(currency);
        intraBuySellDollarSign.setText(currency);
        openingBalanceDollarSign.setText(currency);
        maximumExposureDollarSign.setText(currency);

        // Each value is rounded to two places before formatting, in the same way refreshSummary
        // rounds its values.
        purchasingPowerValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(purchasingPower, 2).doubleValue(), 1, true, 2));
        ledgerBalanceValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(ledgerBalance, 2).doubleValue(), 1, true, 2));
        marginValueValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(marginValue, 2).doubleValue(), 1, true, 2));
        creditLimitValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(creditLimit, 2).doubleValue(), 1, true, 2));
        availableBalanceValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(availableBalance, 2).doubleValue(), 1, true, 2));
        cashOnHoldValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(cashOnHold, 2).doubleValue(), 1, true, 2));
        t1Value.setText(Util.formatNumberSigned(Util.roundToBigDecimal(t1Amount, 2).doubleValue(), 1, true, 2));
        intraBuySellValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(intraBuySell, 2).doubleValue(), 1, true, 2));
        openingBalanceValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(openingBalance, 2).doubleValue(), 1, true, 2));
        maximumExposureValue.setText(Util.formatNumberSigned(Util.roundToBigDecimal(maximumExposure, 2).doubleValue(), 1, true, 2));
    }

    private void requestExchangeRates() {
        // All three requests need the "aa01" parcelable from the fragment's intent data. Without
        // it nothing is sent, no loading dialog appears, and the page stays empty.
        PlainIntentE data = intentData.getParcelableExtra("aa01");
        if (data == null) return;
        // Shows the loading dialog only if one is not already up. The exchange rate and positions
        // replies hide it.
        if (!((MainActivity) getActivity()).isDialogShowing()) ((MainActivity) getActivity()).showLoadingDialog();
        Request request = getApiClient().createRequest(exchangeRateListener);
        // Parameter 2 is the language code picked from AppUrls.languageCodes by the "language"
        // extra. Parameter 54 is the "aa6" value of the account parcelable. The same two
        // parameters are set on all three requests.
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(54, data.getStringExtra("aa6"));
        sendRequestWithCheck((short) 554, request, false);
    }

    private void requestPositions() {
        // Sent only from the summary reply, so the rates and the summary totals are already in
        // place when its reply is handled.
        PlainIntentE data = intentData.getParcelableExtra("aa01");
        if (data == null) return;
        Request request = getApiClient().createRequest(positionListener);
        // Like the summary request, this one also passes the parcelable's "aa0" value as parameter
        // 0, plus the fixed parameter 638.
        request.setParam(0, data.getStringExtra("aa0"));
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(638, "NPROnly");
        request.setParam(54, data.getStringExtra("aa6"));
        sendRequestWithCheck((short) 507, request, false);
    }

    private void requestAccountSummary() {
        // Sent only after the exchange rates have been stored, so the later positions reply sees
        // the loaded rates.
        PlainIntentE accountInfo = intentData.getParcelableExtra("aa01");
        if (accountInfo == null) return;
        Request request = getApiClient().createRequest(summaryListener);
        request.setParam(0, accountInfo.getStringExtra("aa0"));
        request.setParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.setParam(54, accountInfo.getStringExtra("aa6"));
        sendRequestWithCheck((short) 553, request, false);
    }

    /**
     * An error reply is shown and ends the chain, so positions are never requested. On success the
     * summary's credit limit and maximum exposure become totals that the positions reply does not
     * overwrite.
     */
    private AbstractRequestCallback summaryListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, final Object response) {
            if (response instanceof AccountSummaryResponse) {
                final AccountSummaryResponse summaryResponse = (AccountSummaryResponse) response;
                if (summaryResponse.isError()) {
                    showError(summaryResponse.getErrorMessage(), summaryResponse.getErrorCode());
                    return;
                }
                if (isAdded()) {
                    // The fields are written and the next request is sent from the UI thread, the
                    // same thread that runs the other replies' updates, so they never touch this
                    // state at the same time.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            totalCreditLimit = summaryResponse.getCreditLimit();
                            totalMaximumExposure = summaryResponse.getMaximumExposure();
                            requestPositions();
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            showRequestFailure(e);
        }
    };

    /**
     * Hides the loading dialog first, for any reply type. An error reply is then shown and no data
     * is changed. On success the records and totals are rebuilt on the UI thread and the screen is
     * redrawn.
     */
    private AbstractRequestCallback positionListener = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, final Object response) {
            if (isAdded()) getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (((MainActivity) getActivity()).isDialogShowing()) ((MainActivity) getActivity()).hideLoadingDialog();
                }
            });
            if (response instanceof BalanceResponse2) {
                final BalanceResponse2 balanceResponse = (BalanceResponse2) response;
                if (balanceResponse.isError()) {
                    showError(balanceResponse.getErrorMessage(), balanceResponse.getErrorCode());
                    return;
                }
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Clearing the list and the flags makes the headings reflect only this
                            // reply. A currency that was present before but is now missing becomes
                            // unavailable again.
                            allInfoList.clear();
                            hasHkdRecords = false;
                            hasRmbRecords = false;
                            hasUsdRecords = false;
                            double purchasingPower = 0.0;
                            double ledgerBalance = 0.0;
                            double marginValue = 0.0;
                            double cashOnHold = 0.0;
                            double availableBalance = 0.0;
                            double t1Amount = 0.0;
                            double creditLessBuySell = 0.0;
                            double openingBalance = 0.0;
                            // Each getter below reads the row chosen by setPosition(i), so the
                            // cursor is moved before any value is read.
                            for (int i = 0; i < balanceResponse.getSize(); i++) {
                                balanceResponse.setPosition(i);
                                PlainIntentA intentA = new PlainIntentA();
                                // These keys are what refreshSummary and the adapter read back.
                                // refreshSummary uses "aa16" for the currency and "aa9", "aa12",
                                // "aa7", "aa3", "aa2" and "aa1" for amounts, so renaming a key
                                // here means renaming it there too.
                                intentA.putExtra("aa0", balanceResponse.getAvailableBalance());//available balance
                                intentA.putExtra("aa1", balanceResponse.getCashOnHold());//cash on hold
                                intentA.putExtra("aa2", balanceResponse.getIntraBuySell());
                                intentA.putExtra("aa3", balanceResponse.getCreditLimit());
                                intentA.putExtra("aa6", balanceResponse.getMaximumExposure());
                                intentA.putExtra("aa7", balanceResponse.getMarginValue());
                                intentA.putExtra("aa8", balanceResponse.getT1Value());//T1 share value
                                intentA.putExtra("aa9", balanceResponse.getPurchasingPower());//purchasing power
                                intentA.putExtra("aa18", balanceResponse.getOpeningBalance());//opening balance
                                intentA.putExtra("aa19", balanceResponse.getCreditLimit() - balanceResponse.getIntraBuySell());
                                intentA.putExtra("aa16", balanceResponse.getCurrencyCode());
                                // These flags follow the same codes as refreshSummary's
                                // single-currency cases: HKD, CNY or RMB, and USD.
                                if ("HKD".equals(balanceResponse.getCurrencyCode())) hasHkdRecords = true;
                                if ("CNY".equals(balanceResponse.getCurrencyCode()) || "RMB".equals(balanceResponse.getCurrencyCode())) hasRmbRecords = true;
                                if ("USD".equals(balanceResponse.getCurrencyCode())) hasUsdRecords = true;
                                intentA.putExtra("aa17", balanceResponse.getCreditLimit() - balanceResponse.getIntraBuySell());//credit limit minus intra buy/sell
                                intentA.putExtra("aa12", balanceResponse.getLedgerBalance());//ledger balance
                                intentA.putExtra("aa14", balanceResponse.getSettledAmount());//settled amount
                                intentA.putExtra("aa15", balanceResponse.getSecondaryAmount());//secondary amount

                                // Each total is built from the record's own getRate, not from
                                // hkdRate, cnyRate or usdRate. For example, a record with ledger
                                // balance 100 and rate 7.8 adds 780 to ledgerBalance.
                                purchasingPower += balanceResponse.getPurchasingPower() * balanceResponse.getRate();
                                ledgerBalance += balanceResponse.getLedgerBalance() * balanceResponse.getRate();
                                cashOnHold += balanceResponse.getCashOnHold() * balanceResponse.getRate();
                                marginValue += balanceResponse.getMarginValue() * balanceResponse.getRate();
                                availableBalance += balanceResponse.getAvailableBalance() * balanceResponse.getRate();
                                creditLessBuySell += (balanceResponse.getCreditLimit() - balanceResponse.getIntraBuySell()) * balanceResponse.getRate();
                                t1Amount += balanceResponse.getT1Amount() * balanceResponse.getRate();
                                openingBalance += balanceResponse.getOpeningBalance() * balanceResponse.getRate();
                                allInfoList.add(intentA);
                            }

                            // These replace the previous totals outright. totalCreditLimit and
                            // totalMaximumExposure are not set here and keep their values from the
                            // summary reply.
                            totalPurchasingPower = purchasingPower;
                            totalLedgerBalance = ledgerBalance;
                            totalMarginValue = marginValue;
                            totalCashOnHold = cashOnHold;
                            totalAvailableBalance = availableBalance;
                            // totalIntraBuySell receives creditLessBuySell, the converted sum of credit
                            // limit minus intra buy/sell, not of the intra buy/sell value alone.
                            totalIntraBuySell = creditLessBuySell;
                            totalT1 = t1Amount;
                            totalOpeningBalance = openingBalance;

                            // HKD, CNY and USD records first in that order, then all other currencies
                            String[] currencyCodes = new String[] {"HKD", "CNY", "USD"};
                            // The first pass takes only the first record for each code, compared
                            // ignoring case. Because the list holds "CNY" but not "RMB", a record
                            // coded "RMB" is placed in the second pass with the other currencies.
                            for (String currencyCode : currencyCodes) {
                                for (PlainIntentA intent : allInfoList) {
                                    if (intent.getStringExtra("aa16").equalsIgnoreCase(currencyCode)) {
                                        sortedInfoList.add(intent);
                                        break;
                                    }
                                }
                            }
                            // The second pass adds every record whose code is none of the three.
                            // Later duplicates of HKD, CNY or USD therefore appear in neither
                            // pass. For example, codes USD, EUR, HKD, JPY come out as HKD, USD,
                            // EUR, JPY.
                            for (PlainIntentA intent : allInfoList) {
                                boolean isSorted = false;
                                for (String currencyCode : currencyCodes) {
                                    isSorted = intent.getStringExtra("aa16").equalsIgnoreCase(currencyCode);
                                    if (isSorted) break;
                                }
                                if (!isSorted) sortedInfoList.add(intent);
                            }

                            // selectCurrency redraws the totals panel with the stored tab choice.
                            // refreshSummary then redraws the pager or the list for the current
                            // heading.
                            selectCurrency(selectedCurrency);
                            refreshSummary();
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            showRequestFailure(e);
        }
    };

    /**
     * Hides the loading dialog, stops at an error reply, and otherwise stores the rates before
     * asking for the account summary. The rest of the chain waits on this reply.
     */
    private AbstractRequestCallback exchangeRateListener = new AbstractRequestCallback() {
        @Override
        public void onSuccess(Request request, final Object response) {
            if (isAdded()) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((MainActivity) getActivity()).isDialogShowing()) ((MainActivity) getActivity()).hideLoadingDialog();
                }
            });
            if (response instanceof ExchangeRateResponse) {
                final ExchangeRateResponse rateResponse = (ExchangeRateResponse) response;
                if (rateResponse.isError()) {
                    showError(rateResponse.getErrorMessage(), rateResponse.getErrorCode());
                    return;
                }
            }
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExchangeRateResponse rateResponse = (ExchangeRateResponse) response;
                        // Codes are compared ignoring case. Codes other than HKD, CNY and USD are
                        // ignored. A missing code leaves its rate as it was, 1.0 at first.
                        for (int i = 0, length = rateResponse.getSize(); i < length; i++) {
                            rateResponse.setPosition(i);
                            if (rateResponse.getCurrencyCode().equalsIgnoreCase("HKD")) hkdRate = rateResponse.getRate();
                            if (rateResponse.getCurrencyCode().equalsIgnoreCase("CNY")) cnyRate = rateResponse.getRate();
                            if (rateResponse.getCurrencyCode().equalsIgnoreCase("USD")) usdRate = rateResponse.getRate();
                        }
                        // Requested only after the rates are stored, so everything later in the
                        // chain sees the loaded rates.
                        requestAccountSummary();
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
            showRequestFailure(e);
        }
    };

    /**
     * Hides the loading dialog and shows the request failure message on the UI thread.
     */
    private void showRequestFailure(final Exception e) {
        // The first check avoids calling getActivity on a detached fragment. The second covers
        // detachment between posting the runnable and running it.
        if (!isAdded()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                if (((MainActivity) getActivity()).isDialogShowing()) ((MainActivity) getActivity()).hideLoadingDialog();
                // Shows the exception's message in a dialog. The loading dialog is hidden first so
                // the message is not covered.
                Util.showSuccessFailSimple(getChildFragmentManager(), e.getMessage(), false, null);
            }
        });
    }

    /**
     * The three currency tabs. selectCurrency rewrites their background and text color on every
     * choice.
     */
    private TextView hkdTab;
    private TextView cnyTab;
    private TextView usdTab;

    /**
     * Value views of the totals panel, written only by selectCurrency.
     */
    private TextView purchasingPowerValue;
    private TextView ledgerBalanceValue;
    private TextView marginValueValue;
    private TextView creditLimitValue;
    private TextView availableBalanceValue;
    private TextView cashOnHoldValue;
    private TextView t1Value;
    private TextView intraBuySellValue;
    private TextView maximumExposureValue;
    private TextView openingBalanceValue;

    /**
     * Symbol views next to each total. selectCurrency sets all of them to the same symbol.
     */
    private TextView purchasingPowerDollarSign;
    private TextView ledgerBalanceDollarSign;
    private TextView marginValueDollarSign;
    private TextView creditLimitDollarSign;
    private TextView availableBalanceDollarSign;
    private TextView cashOnHoldDollarSign;
    private TextView t1DollarSign;
    private TextView intraBuySellDollarSign;
    private TextView maximumExposureDollarSign;
    private TextView openingBalanceDollarSign;

    private ImageView questionButton;
    /**
     * Its click goes to onClick, which has no case for its id.
     */
    ImageView portfolioCurrencyInfo;

    private LinearLayout otherInfoLayout;
    private LinearLayout allInfoLayout;
    /**
     * Hidden when the pager starts to scroll and when a cover slice is tapped.
     */
    RelativeLayout myPortfolioBubble;

    /**
     * The third value row of each detail page. refreshSummary shows it on the available page and
     * hides it on the used page.
     */
    private RelativeLayout availableValue3Layout;
    private RelativeLayout usedValue3Layout;

    LinearLayout purchasingPowerLayout;

    /**
     * Texts inside the bubble on the cover page. bindListeners fills them once with fixed strings.
     */
    TextView usdToHkText;
    TextView rmbToHkText;

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        // The bubble is closed before navigating so it does not stay over the detail page.
        if (myPortfolioBubble != null) myPortfolioBubble.setVisibility(View.GONE);
        // Reads the tag set in refreshSummary: 0 (available fund) opens page 1 and 1 (used fund)
        // opens page 2. Only the cover chart reports selections, because the detail charts have
        // touch turned off.
        switch ((int) ((PieEntry) entry).getData()) {
            case 0:
                pager.setCurrentItem(1);
                break;
            case 1:
                pager.setCurrentItem(2);
                break;
        }
    }

    /**
     * Clearing a slice selection leaves the pager and the bubble as they are.
     */
    @Override
    public void onNothingSelected() {

    }

}
