/*
 * Feeds a sticky-header RecyclerView list of watchlist quotes, grouped into one section per market
 * (HK, CN, US) in the order the caller gives to setData. Each section header shows the market
 * name, its quote mode and the first item's update time. Each item is bound either as a compact
 * row or as a larger card, chosen by zoomMode when its holder is created and again when it is
 * bound. The shared fields sortType, selectionMode and zoomMode decide which columns and controls
 * a bind shows, and each setter that changes them rebinds every section. Taps and long presses go
 * to an optional ItemListener, while expand toggles flip the item selection state kept by the
 * SectioningAdapter base class.
 */
package app.watchlist;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.zakariya.stickyheaders.SectioningAdapter;

import app.databinding.stock.DashboardBinding;
import app.databinding.stock.MarketInfoBinding;
import app.databinding.stock.StockCardBinding;
import app.chart.ChartController;
import app.chart3.StockChartInfo;
import app.chart2.IndicatorChart;
import app.chart2.SessionTimeLineChart;
import app.quote.QuoteItem;
import app.theme.ResourceIdSets;

/**
 * Sections live in the sections list. The base class asks for section and item counts and calls
 * the bind methods with a section index and an item position within that section; both index
 * straight into sections and its items lists.
 */
public class WatchlistAdapter extends SectioningAdapter {

    /**
     * Every bind reads resources and builds charts through this reference. Holding the Context
     * weakly means the adapter alone does not keep it from being garbage collected. get() is
     * dereferenced directly, so binding requires the Context to still be reachable.
     */
    private WeakReference<Context> contextRef;
    /**
     * Looked up with the item's code and market joined by a dot; a null result leaves the chart
     * area empty.
     */
    private ChartController quoteSource;

    /**
     * After the constructor and after each setData call this holds at least one section, an empty
     * placeholder when there is no data.
     */
    private ArrayList<MarketSection> sections = new ArrayList<>();
    private ItemListener listener;
    /**
     * This initial value is overwritten in the constructor, which derives the starting sort from
     * zoomMode.
     */
    private WatchlistFragment.DataType sortType = WatchlistFragment.DataType.VOLUME_TURNOVER;

    /**
     * Set at construction and by setZoomMode. onCreateItemViewHolder reads it to pick the layout
     * and onBindItemViewHolder reads it to pick the branch, so the two must agree for any holder
     * being bound.
     */
    private boolean zoomMode = false;
    /**
     * When true, every row shows layoutItem4 and hides its logo, whatever the item's market or
     * selection state; the card layout ignores it.
     */
    private boolean selectionMode = false;
    /**
     * The three market flags are set only by the constructor, and setData copies them into each
     * new section's active field.
     */
    private boolean showHk = false;
    private boolean showCn = false;
    private boolean showUs = false;


    /**
     * Starts with the sort that matches the layout: VOLUME_TURNOVER for rows, CHG_PCT_CHG for
     * cards, the same pairing setZoomMode applies later.
     */
    public WatchlistAdapter(Context aContext, boolean zoomMode, boolean hk, boolean cn, boolean us, ChartController quoteSource)
    {
        super();

        contextRef = new WeakReference<>(aContext);
        this.quoteSource = quoteSource;

        this.zoomMode = zoomMode;
        if (!zoomMode) {
            sortType = WatchlistFragment.DataType.VOLUME_TURNOVER;
        }
        else
            sortType = WatchlistFragment.DataType.CHG_PCT_CHG;
        // Empty placeholder section, so getNumberOfSections reports one section before setData
        // runs. Its empty item list gives it no rows and makes the header bind return early.
        sections.add(new MarketSection(0, false, new ArrayList<QuoteItem>(), ""));
        showHk = hk;
        showCn = cn;
        showUs = us;
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section gets a header view, the placeholder included; the placeholder's header is
        // inflated but left unfilled.
        return true;
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // Counts the list stored in the section, which is the caller's own list from setData, so
        // changing that list outside the adapter changes this count without any notify call.
        return sections.get(sectionIndex).items.size();
    }

    /**
     * Returns the adapter's live list, not a copy; edits made through it change the section count
     * at once but trigger no redraw.
     */
    public ArrayList<MarketSection> getSections() {
        return sections;
    }

    /**
     * Returns the stored list for section zIndex, which is the same object passed into setData.
     */
    public ArrayList<QuoteItem> getItemsAt(int zIndex) {
        return sections.get(zIndex).items;
    }

    /**
     * Rebuilds sections from scratch in marketOrder order. Entries are matched case-insensitively
     * to HK, CN or US, and a market whose list is null or empty is skipped. Lists are stored by
     * reference, and each section's active flag comes from the constructor's matching show flag.
     */
    public void setData(ArrayList<String> marketOrder, ArrayList<QuoteItem> hk, ArrayList<QuoteItem> cn, ArrayList<QuoteItem> us) {
        this.sections.clear();

        // index tracks the entry's position in marketOrder, not its position in sections, so
        // skipped or unknown markets leave gaps. Example: marketOrder [US, HK, CN] with an empty
        // hk list gives a US section with index 0 and a CN section with index 2.
        int index = 0;
        Iterator<String> iterator = marketOrder.iterator();
        while (iterator.hasNext()) {
            // marketOrder must contain no null entries, since each is compared with
            // equalsIgnoreCase. Entries are not deduplicated, so [HK, hk] adds two HK sections
            // sharing one list.
            String market = iterator.next();
            if (market.equalsIgnoreCase("HK") && hk != null) {
                if (!hk.isEmpty()) {
                    MarketSection marketSection = new MarketSection(index, showHk, hk, "HK");
                    sections.add(marketSection);
                }
            }
            if (market.equalsIgnoreCase("CN") && cn != null) {
                if (!cn.isEmpty()) {
                    MarketSection marketSection = new MarketSection(index, showCn, cn, "CN");
                    sections.add(marketSection);
                }
            }
            if (market.equalsIgnoreCase("US") && us != null) {
                if (!us.isEmpty()) {
                    MarketSection marketSection = new MarketSection(index, showUs, us, "US");
                    sections.add(marketSection);
                }
            }
            // Skipping the increment on the last entry changes nothing visible, because index is
            // read only earlier in each pass; every entry is thus tagged with its zero-based
            // position.
            if (iterator.hasNext()) {
                index += 1;
            }

        }

        // With no usable market list, falls back to the same empty placeholder the constructor
        // adds.
        if (sections.isEmpty()) {
            sections.add(new MarketSection(0, false, new ArrayList<QuoteItem>(), ""));
        }

        // Rebinds every section, headers included, so the new grouping and header texts appear.
        notifyAllSectionsDataSetChanged();
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only through the rebind below, since the bind methods read sortType for every
     * item. The row layout handles VOLUME_TURNOVER, P_E_YIELD and PREMIUM_NAV, and with any other
     * type its column views keep their previous visibility. The card layout also handles
     * CHG_PCT_CHG.
     */
    public void setSortType(WatchlistFragment.DataType sortType) {
        this.sortType = sortType;
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Rebinds so each row recomputes layoutItem4 and logo visibility.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Also resets sortType to the layout's default, discarding any earlier setSortType choice; for
     * example, switching to cards after choosing P_E_YIELD leaves CHG_PCT_CHG.
     */
    public void setZoomMode(boolean zoomMode) {
        this.zoomMode = zoomMode;
        if (!zoomMode) {
            sortType = WatchlistFragment.DataType.VOLUME_TURNOVER;
        }
        else {
            sortType = WatchlistFragment.DataType.CHG_PCT_CHG;
        }
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Fills the shared header layout for one section. The placeholder section has no items and
     * returns before touching any view, which also keeps items.get(0) below from running on an
     * empty list.
     */
    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int type) {
        final HeaderHolder holder = (HeaderHolder) viewHolder;
        final MarketSection section = sections.get(sectionIndex);
        if (section.items.isEmpty()) {
            return;
        }
        // An active section shows a quote-type label and its update time, while an inactive one
        // shows the auto_update_streaming label and hides the time. HK differs from CN and US in
        // its active label (real_time rather than delay_quote), in showing delayLabelContainer,
        // and in always hiding lastUpdateLabel.
        switch (section.market) {
            case "HK":
                holder.binding.marketTypeText.setText(contextRef.get().getResources().getString(R.string.cms_watchlist_market_type_hk));
                holder.binding.quoteTypeText.setText(contextRef.get().getResources().getString(section.active ? R.string.real_time : R.string.auto_update_streaming));
                holder.binding.delayLabelContainer.setVisibility(section.active ? View.VISIBLE : View.GONE);
                // INVISIBLE rather than GONE, so the label keeps its space in HK headers.
                holder.binding.lastUpdateLabel.setVisibility(View.INVISIBLE);
                holder.binding.lastUpdateTimeText.setVisibility(section.active ? View.VISIBLE : View.GONE);
                break;
            case "CN":
                holder.binding.marketTypeText.setText(contextRef.get().getResources().getString(R.string.cms_watchlist_market_type_cn));
                holder.binding.quoteTypeText.setText(contextRef.get().getResources().getString(section.active ? R.string.delay_quote : R.string.auto_update_streaming));
                holder.binding.delayLabelContainer.setVisibility(View.GONE);
                holder.binding.lastUpdateLabel.setVisibility(section.active ? View.VISIBLE : View.GONE);
                holder.binding.lastUpdateTimeText.setVisibility(section.active ? View.VISIBLE : View.GONE);
                break;
            case "US":
                holder.binding.marketTypeText.setText(contextRef.get().getResources().getString(R.string.cms_watchlist_market_type_us));
                holder.binding.quoteTypeText.setText(contextRef.get().getResources().getString(section.active ? R.string.delay_quote : R.string.auto_update_streaming));
                holder.binding.delayLabelContainer.setVisibility(View.GONE);
                holder.binding.lastUpdateLabel.setVisibility(section.active ? View.VISIBLE : View.GONE);
                holder.binding.lastUpdateTimeText.setVisibility(section.active ? View.VISIBLE : View.GONE);
                break;
        }
        // The first item's update time stands for the whole section; the early return above
        // ensures a first item exists.
        holder.binding.lastUpdateTimeText.setText(section.items.get(0).updateTime);
        // The click passes the info button itself to onShowInfo, whichever section the header
        // belongs to.
        holder.binding.infoButton.setOnClickListener(v -> {
            onHeaderClicked(holder, v);
        });
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType)
    {
        // All sections share one header layout; headerType is not consulted.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MarketInfoBinding binding = DataBindingUtil.inflate(inflater, R.layout.view_item_header_watchlist, parent, false);
        return new HeaderHolder(binding);
    }

     /**
      * Binds one quote into a row or a card, following zoomMode. Many views are set on both
      * outcomes of their test (chart cleared, listeners nulled, labels hidden) because holders are
      * recycled and would otherwise keep an earlier item's state.
      */
     @Override
     public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemPosition, int type)
     {
         final QuoteItem item = sections.get(sectionIndex).items.get(itemPosition);
         final ItemHolder holder = (ItemHolder) viewHolder;
         // Setting the binding's item must come first: the chart lookups below read code and
         // market back from the binding, not from item.
         if (!zoomMode)
             holder.bindRow(item);
         else
             holder.bindZoomRow(item);

         int flash;
         int chgBox = R.drawable.watchlist_chg_box_gray_female;
         // Under signMultiplier 1 a positive item.changeValue maps to green and a negative one to red;
         // any other scheme swaps the two. The flash colours and the break labels below follow the
         // same swap. Only NaN fails all three comparisons, and it leaves chgBox at 0, which
         // clears the background.
         if (Util.signMultiplier == 1) {
             if (item.changeValue > 0.0) chgBox = R.drawable.watchlist_chg_box_green_up_female;
             else if (item.changeValue < 0.0) chgBox = R.drawable.watchlist_chg_box_red_down_female;
             else if (item.changeValue == 0) chgBox = R.drawable.watchlist_chg_box_gray_female;
             else chgBox = 0;
         }
         else {
             if (item.changeValue > 0.0) chgBox = R.drawable.watchlist_chg_box_red_up_female;
             else if (item.changeValue < 0.0) chgBox = R.drawable.watchlist_chg_box_green_down_female;
             else if (item.changeValue == 0) chgBox = R.drawable.watchlist_chg_box_gray_female;
             else chgBox = 0;
         }
         // The flash drawables follow the same colour swap as chgBox. Under signMultiplier 1 an UP
         // trend flashes green and DOWN red, otherwise the reverse, and NONE gives 0, which
         // removes the background.
         int flashGreen = R.drawable.data_flash_green_female;
         int flashRed = R.drawable.data_flash_red_female;
         if (Util.signMultiplier == 1) {
             switch (item.trend) {
                 case UP:
                 flash = flashGreen;
                 break;
                 case DOWN:
                 flash = flashRed;
                 break;
                 case NONE:
                 default:
                 flash = 0;
                 break;
             }
         }
         else {
             switch (item.trend) {
                 case UP:
                 flash = flashRed;
                 break;
                 case DOWN:
                 flash = flashGreen;
                 break;
                 case NONE:
                 default:
                 flash = 0;
                 break;
             }
         }

         if (!zoomMode) {
             // Clearing first stops a recycled row from showing the previous item's chart, or two
             // charts, in the frame.
             holder.binding.frameContent.removeAllViews();
             // The lookup key is code and market joined by a dot; for example, code 0005 and
             // market HK give "0005.HK". When no chart info exists, the frame stays empty.
             StockChartInfo chartInfo = quoteSource.getChartInfoByCode(holder.binding.getViewModel().code + "." + holder.binding.getViewModel().market);
             if (chartInfo != null) {
                 // A new chart view is built on every bind; nothing is reused across binds.
                 IndicatorChart sessionTimeLineChart = new SessionTimeLineChart(contextRef.get(), chartInfo);
                 View chart = sessionTimeLineChart.initChart(contextRef.get());
                 holder.binding.frameContent.addView(chart);
             }

             // Each case shows one of layoutItem1 to layoutItem3. PREMIUM_NAV also shows
             // textViewValue3 and hides textViewLabel2, which the other two cases show.
             switch (sortType) {
                 case VOLUME_TURNOVER:
                     holder.binding.layoutItem3.setVisibility(View.VISIBLE);
                     holder.binding.layoutItem2.setVisibility(View.GONE);
                     holder.binding.layoutItem1.setVisibility(View.GONE);
                     holder.binding.textViewValue3.setVisibility(View.GONE);
                     holder.binding.textViewLabel2.setVisibility(View.VISIBLE);
                     break;
                 case P_E_YIELD:
                     holder.binding.layoutItem3.setVisibility(View.GONE);
                     holder.binding.layoutItem2.setVisibility(View.VISIBLE);
                     holder.binding.layoutItem1.setVisibility(View.GONE);
                     holder.binding.textViewValue3.setVisibility(View.GONE);
                     holder.binding.textViewLabel2.setVisibility(View.VISIBLE);
                     break;
                 case PREMIUM_NAV:
                     holder.binding.layoutItem3.setVisibility(View.GONE);
                     holder.binding.layoutItem2.setVisibility(View.GONE);
                     holder.binding.layoutItem1.setVisibility(View.VISIBLE);
                     holder.binding.textViewValue3.setVisibility(View.VISIBLE);
                     holder.binding.textViewLabel2.setVisibility(View.GONE);
                     break;
             }
             // A resource of 0 removes the background, so a NONE trend leaves the divider plain.
             holder.binding.viewFooterDivider.setBackgroundResource(flash);
             // The cast assumes the flash resources are animation drawables. For NONE the
             // background was just cleared, so nothing is started.
             if (item.trend != QuoteItem.Trend.NONE) {
                 ((AnimationDrawable) holder.binding.viewFooterDivider.getBackground()).start();
             }

             // Colours the change text by changeValue and the percent text by changePercent, both
             // narrowed to float first.
             Util.applyChangeColor(contextRef.get().getResources(), holder.binding.textViewValue1, (float) item.changeValue);
             Util.applyChangeColor(contextRef.get().getResources(), holder.binding.textViewValue3, (float) item.changePercent);
             holder.binding.layoutMiddle.setBackgroundResource(chgBox);

             // Three cases: in selection mode every row shows layoutItem4; US rows and rows with
             // an empty market show neither it nor the logo; other rows show layoutItem4 only when
             // the base adapter marks the item selected, and the logo's selected state mirrors
             // that.
             if (selectionMode) {
                 holder.binding.layoutItem4.setVisibility(View.VISIBLE);
                 holder.binding.imageViewLogo.setVisibility(View.GONE);
             }
             else if (item.market.equalsIgnoreCase("US") || item.market.equalsIgnoreCase("")) {
                 holder.binding.layoutItem4.setVisibility(View.GONE);
                 holder.binding.imageViewLogo.setVisibility(View.GONE);
             }
             else {
                 holder.binding.layoutItem4.setVisibility(isSectionItemSelected(sectionIndex, itemPosition) ? View.VISIBLE : View.GONE);
                 holder.binding.imageViewLogo.setVisibility(View.VISIBLE);
                 holder.binding.imageViewLogo.setSelected(isSectionItemSelected(sectionIndex, itemPosition));
             }

             // The landscape row has no P/E label, so its binding field is null there.
             if (holder.binding.textViewLabel3 != null) {
                 // A P/E string with a leading minus, such as "-8.50", hides the label but keeps
                 // its space; any other string shows it.
                 holder.binding.textViewLabel3.setVisibility(item.pe.startsWith("-") ? View.INVISIBLE : View.VISIBLE);
             }

             // Only markets other than US and the empty string can be toggled. Clearing the
             // listener in the else branch keeps a recycled US row from holding a toggle set for
             // an earlier item. The lambda captures the positions at bind time, and they hold
             // until the row is rebound.
             if (!item.market.equalsIgnoreCase("") && !item.market.equalsIgnoreCase("US")) {
                 holder.binding.layoutTop.setOnClickListener(v -> {
                     toggleSelectionAt(sectionIndex, itemPosition, v);
                 });
             }
             else {
                 holder.binding.layoutTop.setOnClickListener(null);
             }

             // Only a highlight value of exactly 4 shows the divider; any other value hides it.
             holder.binding.viewDivider.setVisibility(item.highlight == 4 ? View.VISIBLE : View.GONE);

             // All row listeners are replaced on each bind so they capture the current item, not
             // one from an earlier use of the holder.
             holder.itemView.setOnClickListener(v -> {
                 onRowClicked(item, v);
             });

             // Returning true consumes the long press, so Android does not also deliver a click
             // for it.
             holder.itemView.setOnLongClickListener(v -> {
                 onRowLongClicked(holder, item, v);
                 return true;
             });

             // Buy and sell taps come from textViewTitle and textViewLabel4, and the US variants
             // from textViewValue5 and textViewLabel6.
             holder.binding.textViewTitle.setOnClickListener(v -> {
                 onBuyClicked(item, v);
             });

             holder.binding.textViewLabel4.setOnClickListener(v -> {
                 onSellClicked(item, v);
             });

             holder.binding.textViewValue5.setOnClickListener(v -> {
                 onUsBuyClicked(item, v);
             });

             holder.binding.textViewLabel6.setOnClickListener(v -> {
                 onUsSellClicked(item, v);
             });

             // Only the ten day counts below are recognised. Anything else, such as 0 or 60,
             // leaves errorCode at 0 and hides the label. Example: breakDays -30 selects the 1m
             // low string with errorCode -1.
             int breakNumberDays = item.breakDays;

             int newsTextResId = 0;
             int errorCode = 0;

             // positive day counts mark a new high, negative ones a new low
             switch (breakNumberDays) {
                 case 7: newsTextResId = R.string.watchlist_break_5d_hi; errorCode = 1; break;
                 case 14: newsTextResId = R.string.watchlist_break_10d_hi; errorCode = 1; break;
                 case 30: newsTextResId = R.string.watchlist_break_1m_hi; errorCode = 1; break;
                 case 90: newsTextResId = R.string.watchlist_break_3m_hi; errorCode = 1; break;
                 case 365: newsTextResId = R.string.watchlist_break_52w_hi; errorCode = 1; break;

                 case -7: newsTextResId = R.string.watchlist_break_5d_lo; errorCode = -1; break;
                 case -14: newsTextResId = R.string.watchlist_break_10d_lo; errorCode = -1; break;
                 case -30: newsTextResId = R.string.watchlist_break_1m_lo; errorCode = -1; break;
                 case -90: newsTextResId = R.string.watchlist_break_3m_lo; errorCode = -1; break;
                 case -365: newsTextResId = R.string.watchlist_break_52w_lo; errorCode = -1; break;
             }

             // A new high is coloured green under signMultiplier 1 and red otherwise, and a new
             // low the reverse, matching the change colours. Util.themeIndex indexes the
             // ResourceIdSets arrays, so it must stay within their length.
             if (errorCode > 0) {
                 holder.binding.textViewLabel1.setText(newsTextResId);
                 if (Util.signMultiplier == 1) {
                     holder.binding.textViewLabel1.setBackgroundResource(ResourceIdSets.greenBackgrounds[Util.themeIndex]);
                     holder.binding.textViewLabel1.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.greenTextColors[Util.themeIndex]));
                 }
                 else {
                     holder.binding.textViewLabel1.setBackgroundResource(ResourceIdSets.redBackgrounds[Util.themeIndex]);
                     holder.binding.textViewLabel1.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.redTextColors[Util.themeIndex]));
                 }
                 holder.binding.textViewLabel1.setVisibility(View.VISIBLE);
             }
             else if (errorCode < 0) {
                 if (Util.signMultiplier == 1) {
                     holder.binding.textViewLabel1.setBackgroundResource(ResourceIdSets.redBackgrounds[Util.themeIndex]);
                     holder.binding.textViewLabel1.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.redTextColors[Util.themeIndex]));
                 }
                 else {
                     holder.binding.textViewLabel1.setBackgroundResource(ResourceIdSets.greenBackgrounds[Util.themeIndex]);
                     holder.binding.textViewLabel1.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.greenTextColors[Util.themeIndex]));
                 }
                 holder.binding.textViewLabel1.setText(newsTextResId);
                 holder.binding.textViewLabel1.setVisibility(View.VISIBLE);
             }
             else {
                 // Background, text and visibility are all cleared so a recycled row drops a label
                 // left from an earlier item.
                 holder.binding.textViewLabel1.setBackgroundResource(0);
                 holder.binding.textViewLabel1.setText("");
                 holder.binding.textViewLabel1.setVisibility(View.GONE);
             }

             // The badge appears only for a positive count, but its text is set either way.
             holder.binding.layoutHeader.setVisibility(item.newsCount > 0 ? View.VISIBLE : View.GONE);
             // Appending an empty string turns the count into text; passing the int alone would
             // pick the setText overload that takes a resource id.
             holder.binding.textViewValue2.setText(item.newsCount + "");

             // Runs after the sortType switch so it can override the visibility set there. The
             // test is an exact string match, so a low of "0.00" does not trigger it, and when it
             // fails the switch's choice stands.
             if (item.low.equals("0.000") && item.high.equals("0.000")) {
                 holder.binding.textViewLabel2.setVisibility(View.INVISIBLE);
             }

             // A yield string that is just "%" has no number before the sign, so its value view is
             // hidden. The landscape row has no yield value, so its binding field is null there.
             if (holder.binding.textViewValue6 != null) {
                 holder.binding.textViewValue6.setVisibility(item.dividendYield.equals("%") ? View.INVISIBLE : View.VISIBLE);
             }

         }
         else {
             // Same chart rebuild as the row branch, reading code and market from the card
             // binding.
             holder.zoomBinding.chartContainer.removeAllViews();
             StockChartInfo chartInfo = quoteSource.getChartInfoByCode(holder.zoomBinding.getData().code + "." + holder.zoomBinding.getData().market);
             if (chartInfo != null) {
                 IndicatorChart sessionTimeLineChart = new SessionTimeLineChart(contextRef.get(), chartInfo);
                 holder.zoomBinding.chartContainer.addView(sessionTimeLineChart.initChart(contextRef.get()));
             }

             // Card version of the column switch, with a fourth case for CHG_PCT_CHG, the card
             // default. volumeText is shown for every case except PREMIUM_NAV, and
             // changeBoxContainer only for CHG_PCT_CHG.
             switch (sortType) {
                 case VOLUME_TURNOVER:
                     holder.zoomBinding.volumeTurnoverContainer.setVisibility(View.VISIBLE);
                     holder.zoomBinding.volumeText.setVisibility(View.VISIBLE);
                     holder.zoomBinding.peYieldContainer.setVisibility(View.GONE);
                     holder.zoomBinding.navContainer.setVisibility(View.GONE);
                     holder.zoomBinding.percentText.setVisibility(View.GONE);
                     holder.zoomBinding.changeBoxContainer.setVisibility(View.GONE);
                     break;
                 case P_E_YIELD:
                     holder.zoomBinding.peYieldContainer.setVisibility(View.VISIBLE);
                     holder.zoomBinding.volumeText.setVisibility(View.VISIBLE);
                     holder.zoomBinding.volumeTurnoverContainer.setVisibility(View.GONE);
                     holder.zoomBinding.navContainer.setVisibility(View.GONE);
                     holder.zoomBinding.changeBoxContainer.setVisibility(View.GONE);
                     holder.zoomBinding.percentText.setVisibility(View.GONE);
                     break;
                 case PREMIUM_NAV:
                     holder.zoomBinding.percentText.setVisibility(View.VISIBLE);
                     holder.zoomBinding.navContainer.setVisibility(View.VISIBLE);
                     holder.zoomBinding.volumeTurnoverContainer.setVisibility(View.GONE);
                     holder.zoomBinding.peYieldContainer.setVisibility(View.GONE);
                     holder.zoomBinding.changeBoxContainer.setVisibility(View.GONE);
                     holder.zoomBinding.volumeText.setVisibility(View.GONE);
                     break;
                 case CHG_PCT_CHG:
                     holder.zoomBinding.changeBoxContainer.setVisibility(View.VISIBLE);
                     holder.zoomBinding.volumeText.setVisibility(View.VISIBLE);
                     holder.zoomBinding.volumeTurnoverContainer.setVisibility(View.GONE);
                     holder.zoomBinding.peYieldContainer.setVisibility(View.GONE);
                     holder.zoomBinding.navContainer.setVisibility(View.GONE);
                     holder.zoomBinding.percentText.setVisibility(View.GONE);
                     break;
             }

             // Same flash rule as the row, applied to the card's flash view.
             holder.zoomBinding.flashView.setBackgroundResource(flash);
             if (item.trend != QuoteItem.Trend.NONE) {
                 ((AnimationDrawable) holder.zoomBinding.flashView.getBackground()).start();
             }

             Util.applyChangeColor(contextRef.get().getResources(), holder.zoomBinding.changeText, (float) item.changeValue);
             Util.applyChangeColor(contextRef.get().getResources(), holder.zoomBinding.percentText, (float) item.changePercent);
             // The change box colour is set for every card, though the container is visible only
             // under CHG_PCT_CHG.
             holder.zoomBinding.changeBoxContainer.setBackgroundResource(chgBox);

             // Unlike the row, the card ignores selectionMode: the expanded part shows only for an
             // item the base adapter marks selected, and the expand button's selected state
             // mirrors it.
             holder.zoomBinding.expandPartContainer.setVisibility(isSectionItemSelected(sectionIndex, itemPosition) ? View.VISIBLE : View.GONE);
             holder.zoomBinding.expandButton.setSelected(isSectionItemSelected(sectionIndex, itemPosition));

             // Same market rule as the row toggle; clearing the listener keeps a recycled card
             // from toggling a position it no longer shows.
             if (!item.market.equalsIgnoreCase("") && !item.market.equalsIgnoreCase("US")) {
                 holder.zoomBinding.expandContainer.setOnClickListener(v -> {
                     toggleSelectionFromRow(sectionIndex, itemPosition, v);
                 });
             }
             else {
                 holder.zoomBinding.expandContainer.setOnClickListener(null);
             }

             // Same highlight rule as the row: only 4 shows lastPriceText.
             holder.zoomBinding.lastPriceText.setVisibility(item.highlight == 4 ? View.VISIBLE : View.GONE);

             // Card listeners are replaced on each bind for the same recycling reason as the
             // row's.
             holder.itemView.setOnClickListener(v -> {
                 onRowClickedFromZoom(item, v);
             });

             holder.itemView.setOnLongClickListener(v -> {
                 onRowLongClickedFromZoom(holder, item, v);
                 return true;
             });

             holder.zoomBinding.buyButton.setOnClickListener(v -> {
                 onZoomBuyClicked(item, v);
             });

             holder.zoomBinding.sellButton.setOnClickListener(v -> {
                 onZoomSellClicked(item, v);
             });

             holder.zoomBinding.usBuyButton.setOnClickListener(v -> {
                 onZoomUsBuyClicked(item, v);
             });

             holder.zoomBinding.usSellButton.setOnClickListener(v -> {
                 onZoomUsSellClicked(item, v);
             });

             // This mapping and its colouring repeat the row branch, so any change to the day
             // counts or colours must be made in both.
             int breakNumberDays = item.breakDays;

             int newsTextResId = 0;
             int errorCode = 0;

             // positive day counts mark a new high, negative ones a new low
             switch (breakNumberDays) {
                 case 7: newsTextResId = R.string.watchlist_break_5d_hi; errorCode = 1; break;
                 case 14: newsTextResId = R.string.watchlist_break_10d_hi; errorCode = 1; break;
                 case 30: newsTextResId = R.string.watchlist_break_1m_hi; errorCode = 1; break;
                 case 90: newsTextResId = R.string.watchlist_break_3m_hi; errorCode = 1; break;
                 case 365: newsTextResId = R.string.watchlist_break_52w_hi; errorCode = 1; break;

                 case -7: newsTextResId = R.string.watchlist_break_5d_lo; errorCode = -1; break;
                 case -14: newsTextResId = R.string.watchlist_break_10d_lo; errorCode = -1; break;
                 case -30: newsTextResId = R.string.watchlist_break_1m_lo; errorCode = -1; break;
                 case -90: newsTextResId = R.string.watchlist_break_3m_lo; errorCode = -1; break;
                 case -365: newsTextResId = R.string.watchlist_break_52w_lo; errorCode = -1; break;
             }

             if (errorCode > 0) {
                 holder.zoomBinding.highLowIndicator.setText(newsTextResId);
                 if (Util.signMultiplier == 1) {
                     holder.zoomBinding.highLowIndicator.setBackgroundResource(ResourceIdSets.greenBackgrounds[Util.themeIndex]);
                     holder.zoomBinding.highLowIndicator.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.greenTextColors[Util.themeIndex]));
                 }
                 else {
                     holder.zoomBinding.highLowIndicator.setBackgroundResource(ResourceIdSets.redBackgrounds[Util.themeIndex]);
                     holder.zoomBinding.highLowIndicator.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.redTextColors[Util.themeIndex]));
                 }
                 holder.zoomBinding.highLowIndicator.setVisibility(View.VISIBLE);
             }
             else if (errorCode < 0) {
                 if (Util.signMultiplier == 1) {
                     holder.zoomBinding.highLowIndicator.setBackgroundResource(ResourceIdSets.redBackgrounds[Util.themeIndex]);
                     holder.zoomBinding.highLowIndicator.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.redTextColors[Util.themeIndex]));
                 }
                 else {
                     holder.zoomBinding.highLowIndicator.setBackgroundResource(ResourceIdSets.greenBackgrounds[Util.themeIndex]);
                     holder.zoomBinding.highLowIndicator.setTextColor(contextRef.get().getResources().getColor(ResourceIdSets.greenTextColors[Util.themeIndex]));
                 }
                 holder.zoomBinding.highLowIndicator.setText(newsTextResId);
                 holder.zoomBinding.highLowIndicator.setVisibility(View.VISIBLE);
             }
             else {
                 holder.zoomBinding.highLowIndicator.setBackgroundResource(0);
                 holder.zoomBinding.highLowIndicator.setText("");
                 holder.zoomBinding.highLowIndicator.setVisibility(View.GONE);
             }

             // As in the row, the badge hides for a zero or negative count while the text is still
             // set from the count.
             holder.zoomBinding.newsCounterContainer.setVisibility(item.newsCount > 0 ? View.VISIBLE : View.GONE);
             holder.zoomBinding.newsCounterText.setText(item.newsCount + "");

         }
     }

    /**
     * Returns the position it is given as the id, so an id follows the position rather than the
     * quote shown there.
     */
    @Override
    public long getItemId(int sectionIndex) {
        return sectionIndex;
    }

    /**
     * Passes the header's info button to onShowInfo; v is that same button, since the listener is
     * attached to it.
     */
    private void onHeaderClicked(HeaderHolder holder, View v) {
        if (listener != null)
            listener.onShowInfo(holder.binding.infoButton);
    }

    /**
     * Flips the base adapter's selection flag for one item; only the row's layoutTop calls it.
     */
    private void toggleSelectionAt(int sectionIndex, int itemPosition, View v) {
        setSectionItemSelected(sectionIndex, itemPosition, !isSectionItemSelected(sectionIndex, itemPosition));
    }

    /**
     * Like every forwarding handler here, checks listener for null, so taps before setListener, or
     * after it is given null, do nothing.
     */
    private void onRowClicked(QuoteItem quoteItem, View v) {
        if (listener != null)
            listener.onRowClick(quoteItem);
    }

    /**
     * The buy buttons of a row and of a zoomed card (US ones too) all go to the listener's onBuy,
     * the sell buttons to its onSell.
     */
    private void onBuyClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onBuy(item);
    }

    private void onZoomSellClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onSell(item);
    }

    private void onZoomUsBuyClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onBuy(item);
    }

    private void onZoomUsSellClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onSell(item);
    }

    /**
     * The return value is unused, since the long-press lambda returns true on its own.
     */
    private boolean onRowLongClicked(ItemHolder holder, QuoteItem item, View v) {
        if (listener != null)
            listener.onShowBubble(holder.itemView, item);
        return true;
    }

    private void onZoomBuyClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onBuy(item);
    }

    private void onSellClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onSell(item);
    }

    private void onUsBuyClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onBuy(item);
    }

    private void onUsSellClicked(QuoteItem item, View v) {
        if (listener != null)
            listener.onSell(item);
    }

    /**
     * Same toggle as toggleSelectionAt, reached from the card's expand container.
     */
    private void toggleSelectionFromRow(int sectionIndex, int itemPosition, View v) {
        setSectionItemSelected(sectionIndex, itemPosition, !isSectionItemSelected(sectionIndex, itemPosition));
    }

    /**
     * Card version of onRowClicked; both report a row tap with the quote.
     */
    private void onRowClickedFromZoom(QuoteItem item, View v) {
        if (listener != null)
            listener.onRowClick(item);
    }

    /**
     * Card version of onRowLongClicked, anchoring the bubble at the card's root view.
     */
    private boolean onRowLongClickedFromZoom(ItemHolder holder, QuoteItem item, View v) {
        if (listener != null)
            listener.onShowBubble(holder.itemView, item);
        return true;
    }

    /**
     * Keeps the header's data binding so the bind method can reach its views directly.
     */
    public static class HeaderHolder extends HeaderViewHolder
    {
        final MarketInfoBinding binding;

        HeaderHolder(MarketInfoBinding binding)
        {
            super(binding.getRoot());
            this.binding = binding;
        }

    }

    /**
     * Each holder carries exactly one of the two bindings, chosen by zoomMode when onCreateItemViewHolder created it;
     * the other field stays null. A holder must therefore be bound in the same mode it was created
     * in, or the bind dereferences the null binding.
     */
    public static class ItemHolder extends ItemViewHolder
    {

        private DashboardBinding binding;
        private StockCardBinding zoomBinding;

        /**
         * The two constructors are told apart by the binding type passed in
         * onCreateItemViewHolder, and each fills one binding field.
         */
        ItemHolder(DashboardBinding binding)
        {
            super(binding.getRoot());
            this.binding = binding;

        }

        /**
         * Sets the row binding's item, which the bind method then reads back through getViewModel;
         * valid only on a holder built from a DashboardBinding.
         */
        void bindRow(QuoteItem item) {
            binding.setViewModel(item);
        }

        /**
         * Card version of bindRow, valid only on a holder built from a StockCardBinding; getData
         * later returns this item.
         */
        void bindZoomRow(QuoteItem item) {
            zoomBinding.setData(item);
        }

        ItemHolder(StockCardBinding binding) {
            super(binding.getRoot());
            this.zoomBinding = binding;
        }
    }

    /**
     * The layout is fixed by zoomMode at creation time, and a holder created before a setZoomMode
     * call keeps its original binding.
     */
    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (!zoomMode) {
            DashboardBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_watchlist_cms, parent, false);
            return new ItemHolder(binding);
        }
        else {
            StockCardBinding binding = DataBindingUtil.inflate(inflater, R.layout.list_item_watchlist_cms_zoom, parent, false);
            return new ItemHolder(binding);
        }
    }

    /**
     * Receivers for the adapter's user actions. onRowClick, onBuy, onSell and onShowBubble receive
     * the QuoteItem bound to the tapped view.
     */
    public interface ItemListener {
        void onRowClick(QuoteItem chartInfo);
        /**
         * Receives the header's info button, not the header root.
         */
        void onShowInfo(View v);
        void onBuy(QuoteItem chartInfo);
        void onSell(QuoteItem chartInfo);
        /**
         * Receives the item's root view as an anchor, together with the pressed quote.
         */
        void onShowBubble(View v, QuoteItem chartInfo);
    }

    /**
     * One market's group of quotes. index is the market's position in the marketOrder given to
     * setData, not its position in sections. active comes from the constructor's show flag for
     * that market and selects the header labels. items is the caller's list, stored without
     * copying, and market is HK, CN, US or the empty string for the placeholder.
     */
    public class MarketSection {
        int index;
        boolean active;
        ArrayList<QuoteItem> items;
        String market;

        public MarketSection (int index, boolean active, ArrayList<QuoteItem> items, String market) {
            this.index = index;
            this.active = active;
            this.items = items;
            this.market = market;
        }
    }
}
