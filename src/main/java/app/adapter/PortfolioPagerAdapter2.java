/*
 * Builds and keeps the pages of a ViewPager, one page per SectionedListAdapter2. Each page holds a
 * list with a sortable column header, an optional real-time notice header, and a footer of
 * exchange-rate lines. It also has empty and init placeholders and an editable portfolio name.
 * instantiateItem inflates a page and stores its views in parallel arrays indexed by page
 * position. The public setters change those views when the page exists, and they also record sort
 * mode, visibilities and scroll position. instantiateItem reapplies that saved state, because
 * getItemPosition makes every notifyDataSetChanged rebuild all pages. Most id-taking methods
 * assume the page for that id has been built at least once.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.chart.ChartController;
import app.data.SearchHistoryIntent;
import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import app.model.Portfolio;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The Portfolio Pager Adapter (V2)</p>
 */
public class PortfolioPagerAdapter2 extends PagerAdapter {

    /**
     * Tag passed to Util.logMessage by showEmptyPage, showInitPage and instantiateItem.
     */
    private final String logTag = getClass().getCanonicalName();

    /**
     * Read only inside instantiateItem, so changing it affects pages built afterwards, not pages
     * already on screen.
     */
    private boolean realtimeHidden = false;
    /**
     * Like realtimeHidden, only consulted when a page is built, where it decides the bid/ask
     * layout visibility together with realtimeHidden.
     */
    private boolean bidAskHidden = false;
    // container
    private View[] pageRoots;
    /**
     * Every per-page view array is sized to adapters.length and indexed by page position; an entry
     * stays null until instantiateItem has run for that position.
     */
    private ListView[] listViews;
    private View[] headerViews, realtimeViews, columnViews, emptyViews, initPageViews;
    private View[] dividerViews, footerDividers;
    private View[] statusHeaders, statusFooters, spacerViews, placeholderViews;
    private LinearLayout[] footerLayouts;
    private ImageButton[] imageButtons;
    // text view
    private TextView[] sortCodeLabels, lowHighLabels, premiumLabels, sortField1Labels, sortField2Labels,
            changeLabels, pctChangeLabels;
    private TextView[] userIdLabels, loginLabels;
    // portfolio management views
    private EditText[] nameEdits;
    private Button[] confirmButtons, addStockButtons;

    /**
     * sortModes is created lazily on first use and remembers each page's mode across page
     * rebuilds; scrollPositions is fixed at three entries regardless of page count.
     */
    private int[] sortModes, scrollPositions;
    /**
     * These stay null until showEmptyPage or showInitPage is first called, and instantiateItem
     * restores visibility and scroll position only once they exist.
     */
    private int[] emptyViewVisibilities, listVisibilities, initViewVisibilities;
    /**
     * Searched by findPortfolio, which matches a page position against each portfolio's
     * "my_portfolio_id" extra.
     */
    private ArrayList<Portfolio> portfolios;
    /**
     * Its boolean "zoom" extra picks the row layouts and header columns in updateZoom.
     */
    private SearchHistoryIntent displayOptions;
    /**
     * One list adapter per page; the array length fixes the page count and the size of every
     * per-page array.
     */
    private SectionedListAdapter2[] adapters;

    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AbsListView.OnScrollListener scrollListener;
    private BounceListView.RefreshListener refreshListener;
    private View.OnClickListener clickListener;

    private AccountInfo account;

    /**
     * Set to the header of the most recently instantiated page, which need not be the page on
     * screen, since ViewPager also builds neighbouring pages.
     */
    private View currentHeader;
    /**
     * Compared with 100 and 77 in instantiateItem to drop the turnover label and to choose how the
     * real-time header is shown.
     */
    private int portfolioType;

    /**
     * Class Constructor
     *
     * @param adapters the adapters to set
     */
    public PortfolioPagerAdapter2(SectionedListAdapter2[] adapters, ArrayList<Portfolio> p,
        AdapterView.OnItemClickListener itemClickListener, BounceListView.RefreshListener refreshListener,
        AbsListView.OnScrollListener scrollListener, View.OnClickListener clickListener, int type,
                                  SearchHistoryIntent intent, AccountInfo account, AdapterView.OnItemLongClickListener itemLongClickListener) {
        // Stores the adapters, data and listeners that every page built by instantiateItem is
        // wired to; no views are created here.
        this.adapters = adapters;
        this.portfolios = p;
        this.itemClickListener = itemClickListener;
        this.refreshListener = refreshListener;
        this.scrollListener = scrollListener;
        this.clickListener = clickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.portfolioType = type;
        this.displayOptions = intent;

        // All view arrays get one slot per adapter so later methods can index them by page
        // position before and after the page is built.
        pageRoots = new View[adapters.length];
        statusHeaders = new View[adapters.length];
        placeholderViews = new View[adapters.length];
        spacerViews = new View[adapters.length];
        statusFooters = new View[adapters.length];
        dividerViews = new View[adapters.length];
        footerDividers = new View[adapters.length];
        imageButtons = new ImageButton[adapters.length];
        loginLabels = new TextView[adapters.length];
        userIdLabels = new TextView[adapters.length];
        headerViews = new View[adapters.length];
        listViews = new ListView[adapters.length];
        sortCodeLabels = new TextView[adapters.length];
        lowHighLabels = new TextView[adapters.length];
        premiumLabels = new TextView[adapters.length];
        sortField1Labels = new TextView[adapters.length];
        sortField2Labels = new TextView[adapters.length];
        changeLabels = new TextView[adapters.length];
        pctChangeLabels = new TextView[adapters.length];
        emptyViews = new View[adapters.length];
        nameEdits = new EditText[adapters.length];
        confirmButtons = new Button[adapters.length];
        initPageViews = new View[adapters.length];
        addStockButtons = new Button[adapters.length];
        realtimeViews = new View[adapters.length];
        footerLayouts = new LinearLayout[adapters.length];
        columnViews = new View[adapters.length];
        // Only three slots are allocated, so setScrollPosition and the restore step in
        // instantiateItem accept page positions 0 to 2.
        scrollPositions = new int[]{0, 0, 0};

        this.account = account;
    }

    /**
     * Linear scan returning the first portfolio whose "my_portfolio_id" extra equals id, or null
     * if none does; a portfolio without that extra reads as -1 and matches only id -1.
     */
    private Portfolio findPortfolio(int id) {
        Portfolio ret = null;
        for (Portfolio info : portfolios) {
            if (info.getIntExtra("my_portfolio_id", -1) == id) {
                ret = info;
                break;
            }
        }
        return ret;
    }

    /**
     * Switches a page between its status header and status footer based on which container was
     * passed. The footer case hides the header with GONE, while the header case hides the footer
     * with INVISIBLE so it keeps its space. Any other view id is ignored.
     */
    public void toggleStatus(int id, View statusView) {
        switch (statusView.getId()) {
            case R.id.layout_aacloud_status_footer_container:
                statusFooters[id].setVisibility(View.VISIBLE);
                statusHeaders[id].setVisibility(View.GONE);
                break;

            case R.id.layout_aacloud_status_header_container:
                statusFooters[id].setVisibility(View.INVISIBLE);
                statusHeaders[id].setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only when scrolling stops does this collect the codes of visible market items that
     * ChartController has no chart data for and ask it to load them. The header count comes from
     * listViews[id], while the visible positions come from the view argument.
     */
    public void updateVisibleStocks(int id, final AbsListView view, int scrollState, ChartController ctr) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            ListView listView = listViews[id];
            int headerViews = listView.getHeaderViewsCount();
            int itemCount = adapters[id].getCount();
            // Converts list positions to adapter positions. Example: with two header views, first
            // visible 0 and last visible 9 give adapter positions 0 to 7. If only headers are
            // visible, last is negative and nothing is requested. The itemCount bound keeps
            // positions on the footer out.
            int iSelectionFirst = Math.max(0, view.getFirstVisiblePosition() - headerViews);

            int iSelectionLast = view.getLastVisiblePosition() - headerViews;
            List<Integer> list = new ArrayList<Integer>();

            // Three bounds stop the walk: a negative start, passing the last visible adapter
            // position, or reaching the adapter's item count.
            while (iSelectionFirst >= 0 && iSelectionFirst <= iSelectionLast && iSelectionFirst < itemCount) {
                Object item = adapters[id].getItem(iSelectionFirst);
                if (item != null) {
                    // Items that are not MarketStatusIntent, such as section rows, are skipped,
                    // and null items are passed over without a request.
                    if (!(item instanceof MarketStatusIntent)) {
                        iSelectionFirst++;
                        continue;
                    }
                    MarketStatusIntent mIntent = (MarketStatusIntent) item;
                    int iCode = mIntent.getIntExtra("code", 0);
                    if (!ctr.hasChartData(iCode)) {
                        list.add(iCode);
                    }
                }
                iSelectionFirst++;
            }
            // Called even when nothing was collected, in which case an empty array is passed.
            ctr.loadCodesByIndex(list.toArray(new Integer[0]));
        }
    }

    /**
     * Only a BounceListView has a refresh indicator; for a plain ListView, or a page whose list is
     * still null, nothing happens.
     */
    public void setPageRefreshing(int id, boolean refresh) {
        ListView lv = listViews[id];
        if (lv instanceof BounceListView) {
            ((BounceListView) lv).setRefreshing(refresh);
        }
    }

    /**
     * Records the mode for the page first, so a mode set before the page exists is applied later
     * by instantiateItem, then relabels the header columns.
     */
    public void updateSortMode(Context context, int id, int mode) {
        if (sortModes == null) sortModes = new int[getCount()];
        sortModes[id] = mode;
        // A null premium label means the page is not built yet or its header layout lacks that
        // label; the mode is still stored for later.
        if (premiumLabels[id] == null) {
            return;
        }
        Resources res = context.getResources();

        // Made visible before the switch because mode 10 sets it INVISIBLE, and every other mode
        // must undo that; an unlisted mode only gets this step.
        sortField2Labels[id].setVisibility(View.VISIBLE);
        switch (mode) {
            case 0:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_chg);

                sortField2Labels[id].setText(R.string.watchlist_chg_pct);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 1:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_vol);

                sortField2Labels[id].setText(R.string.watchlist_turn);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 2:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_pe);

                sortField2Labels[id].setText(R.string.watchlist_yield);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 3:
                lowHighLabels[id].setVisibility(View.GONE);
                premiumLabels[id].setVisibility(View.VISIBLE);

                sortField1Labels[id].setVisibility(View.GONE);

                sortField2Labels[id].setText(R.string.watchlist_nav);
                // Mode 3 shrinks the label to 85% of the secondary size, truncated to whole
                // pixels; for example 30 px becomes 25.5 and is set as 25.
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) (res.getDimension(R.dimen.stock_item_secondary_text_size) * 0.85));

                break;

            case 4:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_mark_cap);

                sortField2Labels[id].setText(R.string.watchlist_10_day_chg);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 5:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_1_mon_chg);

                sortField2Labels[id].setText(R.string.watchlist_2_mon_chg);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 6:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_today_hi);

                sortField2Labels[id].setText(R.string.watchlist_52w_hi);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 7:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_today_hi);

                sortField2Labels[id].setText(R.string.watchlist_pct_52w_today_hi);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_small_text_size));
                break;

            case 8:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_today_lo);

                sortField2Labels[id].setText(R.string.watchlist_52w_lo);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_secondary_text_size));
                break;

            case 9:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_today_lo);

                sortField2Labels[id].setText(R.string.watchlist_pct_52w_today_lo);
                sortField2Labels[id].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimension(R.dimen.stock_item_small_text_size));
                break;

            case 10:
                lowHighLabels[id].setVisibility(View.VISIBLE);
                premiumLabels[id].setVisibility(View.GONE);

                sortField1Labels[id].setVisibility(View.VISIBLE);
                sortField1Labels[id].setText(R.string.watchlist_vol);

                // INVISIBLE rather than GONE keeps the column's width, so the remaining header
                // labels stay aligned with the row data.
                sortField2Labels[id].setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Takes effect only for pages built after the call, since instantiateItem is the only reader.
     */
    public void setRealtimeHidden(boolean realtimeHidden) {
        this.realtimeHidden = realtimeHidden;
    }

    public void setPortfolioName(int id, String name) {
        nameEdits[id].setText(name);
    }

    /**
     * Saved for instantiateItem, which scrolls a rebuilt page to this position only once the
     * visibility arrays exist.
     */
    public void setScrollPosition(int id, int position) {
        scrollPositions[id] = position;
    }

    /**
     * Shows the empty placeholder in place of the list, or the list when show is false, and always
     * hides the init view. The result is saved for rebuilt pages, and a built page is updated at
     * once.
     */
    public void showEmptyPage(int id, boolean show) {
        Util.logMessage(logTag, "showEmptyPortfolioPage:" + id + "show: " + show);
        if (listVisibilities == null) {
            listVisibilities = new int[getCount()];
            emptyViewVisibilities = new int[getCount()];
            initViewVisibilities = new int[getCount()];
        }
        // For show true the list is GONE and the empty view VISIBLE; for false the reverse, so
        // exactly one of the two is visible.
        listVisibilities[id] = show ? View.GONE : View.VISIBLE;
        emptyViewVisibilities[id] = show ? View.VISIBLE : View.GONE;
        initViewVisibilities[id] = View.GONE;
        // Before the page is built only the saved values change; instantiateItem applies them
        // later.
        if (listViews[id] != null) {
            listViews[id].setVisibility(listVisibilities[id]);
            emptyViews[id].setVisibility(emptyViewVisibilities[id]);
            initPageViews[id].setVisibility(initViewVisibilities[id]);
        }
    }

    /**
     * Mirror of showEmptyPage for the init view: show true hides the list and shows the init view,
     * and the empty view is always hidden, so the two placeholders never show together.
     */
    public void showInitPage(int id, boolean show) {
        Util.logMessage(logTag, "showInitPortfolioPage:" + id + "show: " + show);
        if (listVisibilities == null) {
            listVisibilities = new int[getCount()];
            emptyViewVisibilities = new int[getCount()];
            initViewVisibilities = new int[getCount()];
        }
        listVisibilities[id] = show ? View.GONE : View.VISIBLE;
        emptyViewVisibilities[id] = View.GONE;
        initViewVisibilities[id] = show ? View.VISIBLE : View.GONE;
        if (listViews[id] != null) {
            listViews[id].setVisibility(listVisibilities[id]);
            emptyViews[id].setVisibility(emptyViewVisibilities[id]);
            initPageViews[id].setVisibility(initViewVisibilities[id]);
        }
    }

    /**
     * Stores the account and refreshes the login label on every built page. The user id label is
     * only set and shown when an account is present; with a null account it is left as it was.
     */
    public void setAccount(AccountInfo acc) {
        account = acc;
        if (loginLabels != null) {
            for (int i = 0; i < loginLabels.length; i++) {
                if (loginLabels[i] != null) {
                    loginLabels[i].setText(account != null ? R.string.price_alert_account_logged_in : R.string.price_alert_account_not_log_in);
                    if (account != null) {
                        userIdLabels[i].setText(account.getStringExtra("user_id"));
                        userIdLabels[i].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a page's footer with one exchange-rate line for each distinct non-HKD NAV currency
     * in the portfolio's stocks. Lines are added only when mode is 3.
     */
    public void updateCurrencyFooter(MainActivity ac, int id, int mode) {
        if (footerLayouts == null || footerLayouts[id] == null) return;

        // Cleared before any early return, so repeated calls never stack lines, and a missing
        // portfolio or stock list leaves the footer empty.
        footerLayouts[id].removeAllViews();

        if (portfolios == null) return;
        Portfolio cp = findPortfolio(id);
        if (cp == null) return;
        ArrayList<MarketStatusIntent> stocks = cp.getParcelableArrayListExtra("my_portfolio_stock_list");
        if (stocks == null) return;

        // Modes other than 3 leave the footer empty after the clear above.
        if (mode == 3) {

            List<String> currencies = new ArrayList<String>();
            // Seeding with HKD stops an HKD line and any repeat of a currency; for stocks in USD,
            // USD and JPY the footer gets exactly two lines.
            currencies.add("HKD");
            for (MarketStatusIntent stock : stocks) {
                String stockCurrency = stock.getStringExtra("nav_currency");
                if (stockCurrency != null && stockCurrency.trim().length() > 0 && !currencies.contains(stockCurrency)) {
                    currencies.add(stockCurrency);
                    String currency;
                    // For JPY the rate is shown from HKD to JPY, and for any other currency from
                    // that currency to HKD; in the example above the lines are USD to HKD, then
                    // HKD to JPY.
                    if (stockCurrency.equalsIgnoreCase("JPY")) {
                        currency = stockCurrency;
                        stockCurrency = "HKD";
                    } else {
                        currency = "HKD";
                    }

                    TextView convRate = new TextView(ac);
                    convRate.setGravity(Gravity.CENTER);
                    convRate.setTextColor(ac.getResources().getColor(ResourceIdSets.idSet3[Util.themeIndex]));
                    convRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ac.getResources()
                        .getDimensionPixelSize(R.dimen.watch_list_footer_conversaion_text_size));
                    convRate.setText(ac.getString(R.string.watchlist_footer_exchange_rate_today,
                        Util.getCurrencyName(ac, stockCurrency), Util.getCurrencyName(ac, currency),
                        Util.formatNumberFixed(ac.getCurrencyRate(stockCurrency, currency).floatValue(), 6)));
                    footerLayouts[id].addView(convRate);
                }
            }
        }
    }

    /**
     * Picks the header columns and row layouts for the zoom flag in displayOptions. Zoom shows the
     * change column and drops the left margin, and normal mode does the reverse. The matching row
     * layout goes to the page's first section adapter.
     */
    public void updateZoom(View portfolioView, int id) {
        if (changeLabels[id] == null) return;

        if (displayOptions.getBooleanExtra("zoom", false)) {
            headerViews[id].findViewById(R.id.layout_data_column_change).setVisibility(View.VISIBLE);
            headerViews[id].findViewById(R.id.layout_data_column_margin_left).setVisibility(View.GONE);

            // Only the adapter for section 0 is switched; other section types are left unchanged.
            ListAdapter adapter = adapters[id].getAdapterFor(0);
            if (adapter instanceof StockListAdapter) {
                ((StockListAdapter) adapter).setLayout(R.layout.lite_list_item_latest_search_stock_zoom, true);

            } else if (adapter instanceof ExpandableToggleAdapter) {
                // The wrapped adapter is cast straight to ExpandableStockAdapter, so this branch
                // requires that wrapped type.
                ExpandableStockAdapter stockAdapter =
                    (ExpandableStockAdapter) ((ExpandableToggleAdapter) adapter).getWrappedAdapter();
                stockAdapter.setLayout(R.layout.list_expandable_item_latest_search_stock_zoom, true);
            }
        }
        else {
            headerViews[id].findViewById(R.id.layout_data_column_change).setVisibility(View.GONE);
            headerViews[id].findViewById(R.id.layout_data_column_margin_left).setVisibility(View.VISIBLE);

            ListAdapter adapter = adapters[id].getAdapterFor(0);
            if (adapter instanceof StockListAdapter) {
                ((StockListAdapter) adapter).setLayout(R.layout.lite_list_item_latest_search_stock, false);

            } else if (adapter instanceof ExpandableToggleAdapter) {
                ExpandableStockAdapter stockAdapter =
                    (ExpandableStockAdapter) ((ExpandableToggleAdapter) adapter).getWrappedAdapter();
                stockAdapter.setLayout(R.layout.list_expandable_item_latest_search_stock, false);
            }
        }
    }
    
    // == View Pager Adapter ================================================================================

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page root returned by instantiateItem, so removing it detaches the
        // whole page.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Equals adapters.length, since every per-page array was allocated with that size.
        return confirmButtons.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all pages,
        // which is why page state is saved in arrays and reapplied in instantiateItem.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int id) {
        Util.logMessage(logTag, "instantiateItem: " + id);
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        // Inflated with no parent; the page is attached by container.addView at the end of this
        // method.
        View v = layoutInflater.inflate(R.layout.pager_my_portfolio, null);

        listViews[id] = (ListView) v.findViewById(R.id.bounce_list_view);
        nameEdits[id] = (EditText) v.findViewById(R.id.edit_text_portfolio_name);
        confirmButtons[id] = (Button) v.findViewById(R.id.button_confirm_portfolio_name);

        emptyViews[id] = v.findViewById(R.id.layout_empty_portfolio_add_stock);
        addStockButtons[id] = (Button) v.findViewById(R.id.button_add_stock);
        // Inflating against the list without attaching gives the header generated layout params,
        // which the next statement needs to set its height.
        headerViews[id] =
                layoutInflater.inflate(R.layout.list_item_my_portfolio_header, listViews[id], false);
        headerViews[id].getLayoutParams().height = container.getContext()
                .getResources().getDimensionPixelOffset(R.dimen.watch_list_stock_header);
        currentHeader = headerViews[id];
        initPageViews[id] = v.findViewById(R.id.layout_init_my_portfolio);
        statusHeaders[id] = v.findViewById(R.id.layout_aacloud_status_header_container);
        statusFooters[id] = v.findViewById(R.id.layout_aacloud_status_footer_container);
        columnViews[id] = headerViews[id].findViewById(R.id.layout_data_column);
        sortCodeLabels[id] = (TextView) headerViews[id].findViewById(R.id.text_view_sort_code);
        lowHighLabels[id] = (TextView) headerViews[id].findViewById(R.id.text_view_header_low_high);
        premiumLabels[id] = (TextView) headerViews[id].findViewById(R.id.text_view_header_premium);
        sortField1Labels[id] =
        (TextView) headerViews[id].findViewById(R.id.text_view_sort_data_field_1);
        sortField2Labels[id] =
        (TextView) headerViews[id].findViewById(R.id.text_view_sort_data_field_2);
        changeLabels[id] = (TextView) headerViews[id].findViewById(R.id.text_view_header_change);
        pctChangeLabels[id] =
                (TextView) headerViews[id].findViewById(R.id.text_view_header_pct_change);
        // Some header layouts lack the change labels, so later code checks them for null.
        if (changeLabels[id] != null) {
            changeLabels[id].setText(R.string.watchlist_chg);
            pctChangeLabels[id].setText(R.string.watchlist_chg_pct);
        }

        // Type 100 hides the turnover label with INVISIBLE, and the real-time header below is also
        // skipped for this type.
        if (portfolioType == 100) {
            TextView tvTurn = ((TextView) headerViews[id].findViewById(R.id.text_view_header_turn));
            if (tvTurn != null) tvTurn.setVisibility(View.INVISIBLE);
        }
        // Headers and the footer are added before setAdapter, which older platform versions
        // require for ListView.
        listViews[id].addHeaderView(headerViews[id]);

        footerLayouts[id] = new LinearLayout(container.getContext());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        footerLayouts[id].setLayoutParams(params);
        footerLayouts[id].setOrientation(LinearLayout.VERTICAL);

        //== realtime quotes view ==//
        realtimeViews[id] = layoutInflater.inflate(R.layout.view_my_portfolio_realtime, null);
        // The real-time view is always inflated but added as a header only when real-time is not
        // hidden and the type is neither 100 nor 77; for type 77 it is only set GONE.
        if (!realtimeHidden && portfolioType != 100) {
            if (portfolioType != 77) {
                listViews[id].addHeaderView(realtimeViews[id]);
                ((TextView) realtimeViews[id].findViewById(R.id.text_view_20_realtime_quote))
                .setText(R.string.hkex_allow_20_realtime_quote);
            }
            else {
                realtimeViews[id].setVisibility(View.GONE);
            }
        }

        // With real time hidden the pull-to-refresh header is made invisible and no refresh
        // listener is attached; otherwise refreshListener receives refresh events.
        if (listViews[id] instanceof BounceListView) {
            if (realtimeHidden) {
                ((BounceListView) listViews[id]).setBouceRefreshHeaderVisibility(View.INVISIBLE);
            }
            else {
                ((BounceListView) listViews[id]).setOnRefreshListener(refreshListener);
            }
        }


        // Page position plus one gives the default name, so page 0 gets the default name followed
        // by 1. A rebuild resets any name set earlier through setPortfolioName.
        nameEdits[id].setText(container.getContext().getString(R.string.portfolio_default_name) + (id + 1));

        //== footer ==//
        listViews[id].addFooterView(footerLayouts[id], null, false);

        // Passing false when adding the footer makes the exchange-rate lines non-selectable; every
        // page then shares the same item click, long-click and scroll listeners.
        listViews[id].setAdapter(adapters[id]);
        listViews[id].setOnItemClickListener(itemClickListener);
        listViews[id].setOnItemLongClickListener(itemLongClickListener);
        listViews[id].setOnScrollListener(scrollListener);

        sortCodeLabels[id].setOnClickListener(clickListener);
        // The shared click listener receives every header label, so it must tell pages and columns
        // apart by the view it gets.
        if (sortField1Labels[id] != null) {
            premiumLabels[id].setOnClickListener(clickListener);
            sortField1Labels[id].setOnClickListener(clickListener);
            sortField2Labels[id].setOnClickListener(clickListener);
            columnViews[id].setOnClickListener(clickListener);
        }
        if (changeLabels[id] != null) {
            changeLabels[id].setOnClickListener(clickListener);
            pctChangeLabels[id].setOnClickListener(clickListener);
        }
        // Restores state saved while the page was absent. The guard is the visibility arrays, so a
        // scroll position saved before any show call is not applied.
        if (listVisibilities != null) {
            listViews[id].setVisibility(listVisibilities[id]);
            listViews[id].setSelectionFromTop(scrollPositions[id], 0);
            emptyViews[id].setVisibility(emptyViewVisibilities[id]);
            initPageViews[id].setVisibility(initViewVisibilities[id]);
        }
        // Ensures a saved mode exists for every page; an unsaved page uses mode 0.
        if (sortModes == null) sortModes = new int[getCount()];

		updateSortMode(container.getContext(), id, sortModes[id]);
        
        confirmButtons[id].setOnClickListener(clickListener);
        addStockButtons[id].setOnClickListener(clickListener);

        if (v.findViewById(R.id.layout_bid_ask) != null) {
            // The bid/ask layout shows only when real time is hidden and bid/ask is not:
            // realtimeHidden false gives INVISIBLE, and true with bidAskHidden false gives
            // VISIBLE.
            v.findViewById(R.id.layout_bid_ask).setVisibility(!realtimeHidden || bidAskHidden ? View.INVISIBLE : View.VISIBLE);
        }

        updateZoom(v, id);
        // The root view is both added to the pager and returned as the key that isViewFromObject
        // and destroyItem receive.
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, valid because instantiateItem returns the page root itself.
        return view == ((View) object);
    }

    // == Define Methods ====================================================================================

    public String getPortfolioName(int id) {
        // Reads whatever the user typed, or the default name set in instantiateItem; the page must
        // have been built.
        return nameEdits[id].getText().toString();
    }

    /**
     * Read only by instantiateItem, so it affects pages built after this call.
     */
    public void setBidAskHidden(boolean bidAskHidden) {
        this.bidAskHidden = bidAskHidden;
    }

    /**
     * Marks the header label for the active sort as selected and, outside themes 2 and 3, gives it
     * a black shadow. The labels per mode are: 1 for code, 4 for change, 5 for percent change, 3
     * for field 2, and 2 for field 1 plus premium. Mode 0 clears all, and other modes leave
     * selection unchanged.
     */
    public void updateSortHighlight(int id, int mode, Resources res) {

        // Every existing label first gets the theme's default shadow, so a black highlight from an
        // earlier mode is undone before the new one is applied.
        if (Util.themeIndex != 2 && Util.themeIndex != 3) {
            if (sortCodeLabels[id] != null) {
                sortCodeLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                    res.getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            }
            if (changeLabels[id] != null) {
                changeLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                    res.getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            }
            if (pctChangeLabels[id] != null) {
                pctChangeLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                    res.getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            }
            if (sortField1Labels[id] != null) {
                sortField1Labels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                    res.getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            }
            if (sortField2Labels[id] != null) {
                sortField2Labels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                    res.getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            }
            if (premiumLabels[id] != null) {
                premiumLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                    res.getColor(ResourceIdSets.idSet1[Util.themeIndex]));
            }
        }


        // Without field 1 in the header, the method stops after the shadow reset and changes no
        // selection.
        if (sortField1Labels[id] == null) {
            return;
        }
        
        switch (mode) {
            case 0:
                sortCodeLabels[id].setSelected(false);
                changeLabels[id].setSelected(false);
                pctChangeLabels[id].setSelected(false);
                sortField1Labels[id].setSelected(false);
                sortField2Labels[id].setSelected(false);
                premiumLabels[id].setSelected(false);
                break;

            case 1:
                sortCodeLabels[id].setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3) {
                    sortCodeLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f, res.getColor(R.color.black));
                }
                changeLabels[id].setSelected(false);
                pctChangeLabels[id].setSelected(false);
                sortField1Labels[id].setSelected(false);
                sortField2Labels[id].setSelected(false);
                premiumLabels[id].setSelected(false);
                break;

            case 4:
                sortCodeLabels[id].setSelected(false);
                changeLabels[id].setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3) {
                    changeLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f, res.getColor(R.color.black));
                }
                pctChangeLabels[id].setSelected(false);
                sortField1Labels[id].setSelected(false);
                sortField2Labels[id].setSelected(false);
                premiumLabels[id].setSelected(false);
                break;

            case 5:
                sortCodeLabels[id].setSelected(false);
                changeLabels[id].setSelected(false);
                pctChangeLabels[id].setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3) {
                    pctChangeLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f, res.getColor(R.color.black));
                }
                sortField1Labels[id].setSelected(false);
                sortField2Labels[id].setSelected(false);
                premiumLabels[id].setSelected(false);
                break;

            case 3:
                sortCodeLabels[id].setSelected(false);
                changeLabels[id].setSelected(false);
                pctChangeLabels[id].setSelected(false);
                sortField1Labels[id].setSelected(false);
                sortField2Labels[id].setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3) {
                    sortField2Labels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                        res.getColor(R.color.black));
                }
                premiumLabels[id].setSelected(false);
                break;

            case 2:
            {
                sortCodeLabels[id].setSelected(false);
                changeLabels[id].setSelected(false);
                pctChangeLabels[id].setSelected(false);
                sortField1Labels[id].setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3) {
                    sortField1Labels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                        res.getColor(R.color.black));
                }
                sortField2Labels[id].setSelected(false);
                // Mode 2 is the only case that selects two labels, field 1 and the premium label.
                premiumLabels[id].setSelected(true);
                if (Util.themeIndex != 2 && Util.themeIndex != 3) {
                    premiumLabels[id].setShadowLayer(1.0f, 1.0f, 1.0f,
                        res.getColor(R.color.black));
                }
                break;
            }
        }
    }
}
