/*
 * Renders a QuoteItem into the stock card: change, range, volume, turnover, ratios, symbol, name,
 * a badge, and per-market labels and sections. setData stores the item, sets dirty bit 0, notifies
 * property id 1 and schedules a rebind; requestUpdate sets bit 1 instead. executeBindings
 * snapshots and clears the flags under the instance lock and derives every display value from the
 * item in one pass. It writes those values to the views only when bit 0 or bit 1 was set. The
 * constructor maps forty slots, hands twenty-two of them to the base class and keeps the others as
 * private fields.
 */
package app.databinding.stock;

import android.text.Html;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.quote.QuoteItem;

public class StockCardBindingImpl extends StockCardBinding {

    /**
     * Slots 24 to 39 are found by id; slots 0 to 23 are filled by mapBindings from binding tags.
     */
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout mboundView0;
    private final AppCompatTextView mboundView11;
    private final AppCompatTextView mboundView12;
    private final TextView mboundView13;
    private final TextView mboundView14;
    private final TextView mboundView15;
    private final TextView mboundView16;
    private final TextView mboundView17;
    private final LinearLayout mboundView19;
    private final TextView mboundView2;
    private final TextView mboundView20;
    private final TextView mboundView21;
    private final TextView mboundView22;
    private final TextView mboundView23;
    private final TextView mboundView3;
    private final TextView mboundView4;
    private final TextView mboundView5;
    private final AppCompatTextView mboundView7;
    // bit 0: bound item changed, bit 1: everything invalidated
    private long mDirtyFlags;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.view_data_flash, 24);
        sViewsWithIds.put(R.id.text_view_high_low_indicator, 25);
        sViewsWithIds.put(R.id.layout_news_counter_container, 26);
        sViewsWithIds.put(R.id.text_view_news_counter, 27);
        sViewsWithIds.put(R.id.layout_btn_expand_bow_container, 28);
        sViewsWithIds.put(R.id.layout_change_box_container, 29);
        sViewsWithIds.put(R.id.layout_data_volume_turnover, 30);
        sViewsWithIds.put(R.id.layout_data_pe_yield, 31);
        sViewsWithIds.put(R.id.layout_data_nav, 32);
        sViewsWithIds.put(R.id.image_view_btn_expand, 33);
        sViewsWithIds.put(R.id.layout_expand_part, 34);
        sViewsWithIds.put(R.id.layout_chart, 35);
        sViewsWithIds.put(R.id.text_view_buy_btn, 36);
        sViewsWithIds.put(R.id.text_view_sell_btn, 37);
        sViewsWithIds.put(R.id.text_view_us_buy_btn, 38);
        sViewsWithIds.put(R.id.text_view_us_sell_btn, 39);
    }

    public StockCardBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 40, null, sViewsWithIds));
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        QuoteItem quote = this.data;
        // Mask 3 keeps bits 0 and 1, set by setData and requestUpdate; the higher bits ORed in
        // below play no part in this test.
        long quoteDirty = dirtyFlags & 3L;
        // holds the symbol first, then the change value
        String text = null;
        String turnover;
        int szVisibility;
        int shVisibility;
        int hkVisibility;
        String rangeText;
        Spanned nameSpanned;
        String lotSize;
        Spanned symbolSpanned;
        String price;
        int usVisibility;
        String currency;
        int nonUsVisibility;
        String volume;
        String previousClose;
        String nav;
        String pe;
        String dividendYield;
        int badgeVisibility;
        String changePercentText;
        String open;
        if (quoteDirty != 0L) {
            String change;
            String name;
            String market;
            String low;
            String changePercent;
            String high;
            boolean showBadge;
            // Fields are copied straight from the item; only changePercent is reformatted, through
            // Util.formatNumberPlain with the arguments true and 2.
            if (quote != null) {
                open = quote.open;
                text = quote.code;
                change = quote.change;
                price = quote.last;
                name = quote.name;
                showBadge = quote.showBadge;
                turnover = quote.turnover;
                volume = quote.volume;
                currency = quote.currency;
                previousClose = quote.previousClose;
                market = quote.market;
                changePercent = Util.formatNumberPlain(quote.changePercent, true, 2);
                nav = quote.nav;
                pe = quote.pe;
                dividendYield = quote.dividendYield;
                high = quote.high;
                low = quote.low;
                lotSize = quote.lotSize;
            } else {
                changePercent = null;
                low = null;
                high = null;
                open = null;
                market = null;
                lotSize = null;
                turnover = null;
                change = null;
                price = null;
                name = null;
                currency = null;
                volume = null;
                previousClose = null;
                nav = null;
                pe = null;
                dividendYield = null;
                showBadge = false;
            }
            // Higher bits record which branch each flag test took; the visibilities are computed
            // from the booleans, not from these bits.
            if (quoteDirty != 0L) {
                dirtyFlags |= showBadge ? 512L : 256L;
            }
            // Null is swapped for an empty string, and markup in the symbol or name is rendered
            // rather than shown literally.
            symbolSpanned = Html.fromHtml(text != null ? text : "");
            nameSpanned = Html.fromHtml(name != null ? name : "");
            // 0 is View.VISIBLE and 8 is View.GONE; the badge shows only when showBadge is true.
            badgeVisibility = showBadge ? 0 : 8;
            // Example: a formatted value of "1.25" gives "1.25%".
            changePercentText = changePercent + "%";
            // Joined with high further down, e.g. low "10.2" and high "10.8" give "10.2-10.8".
            String lowWithDash = low + "-";
            boolean isSz;
            boolean isUs;
            boolean isHk;
            boolean isSh;
            // Codes compare without regard to case; any other code, or none, leaves all four
            // booleans false.
            if (market != null) {
                isSz = market.equalsIgnoreCase("SZ");
                isSh = market.equalsIgnoreCase("SH");
                isUs = market.equalsIgnoreCase("US");
                isHk = market.equalsIgnoreCase("HK");
            } else {
                isSh = false;
                isHk = false;
                isSz = false;
                isUs = false;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isSz ? 2048L : 1024L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isSh ? 8192L : 4096L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isUs ? 128L : 64L;
            }
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isHk ? 8L : 4L;
            }
            rangeText = lowWithDash + high;
            // At most one market label is visible, e.g. market "us" shows the US label and hides
            // the HK, SH and SZ labels.
            szVisibility = isSz ? 0 : 8;
            shVisibility = isSh ? 0 : 8;
            // notUs drives nonUsVisibility, so the slot 19 section shows for every market except
            // US, including unknown or missing codes.
            boolean notUs = !isUs;
            usVisibility = isUs ? 0 : 8;
            hkVisibility = isHk ? 0 : 8;
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= notUs ? 32L : 16L;
            }
            // Switching text to the change value is fine because symbolSpanned already carries the
            // symbol for display.
            text = change;
            nonUsVisibility = notUs ? 0 : 8;
        } else {
            open = null;
            changePercentText = null;
            volume = null;
            turnover = null;
            pe = null;
            dividendYield = null;
            previousClose = null;
            nav = null;
            currency = null;
            price = null;
            rangeText = null;
            lotSize = null;
            symbolSpanned = null;
            nameSpanned = null;
            shVisibility = 0;
            szVisibility = 0;
            hkVisibility = 0;
            nonUsVisibility = 0;
            badgeVisibility = 0;
            usVisibility = 0;
        }
        // volume and turnover each go to two views, slots 13 and 22 and slots 14 and 23; slot 11
        // gets the change and slot 12 the percent text.
        if ((dirtyFlags & 3L) != 0L) {
            adapter.TextBindingAdapter.setText(this.mboundView11, text);
            adapter.TextBindingAdapter.setText(this.mboundView12, changePercentText);
            adapter.TextBindingAdapter.setText(this.mboundView13, volume);
            adapter.TextBindingAdapter.setText(this.mboundView14, turnover);
            adapter.TextBindingAdapter.setText(this.mboundView15, pe);
            adapter.TextBindingAdapter.setText(this.mboundView16, dividendYield);
            adapter.TextBindingAdapter.setText(this.mboundView17, nav);
            // Slot 19 follows nonUsVisibility; slots 2 to 5 are the HK, SH, SZ and US labels, and
            // slot 7 is the badge.
            this.mboundView19.setVisibility(nonUsVisibility);
            this.mboundView2.setVisibility(hkVisibility);
            adapter.TextBindingAdapter.setText(this.mboundView20, open);
            adapter.TextBindingAdapter.setText(this.mboundView21, previousClose);
            adapter.TextBindingAdapter.setText(this.mboundView22, volume);
            adapter.TextBindingAdapter.setText(this.mboundView23, turnover);
            this.mboundView3.setVisibility(shVisibility);
            this.mboundView4.setVisibility(szVisibility);
            this.mboundView5.setVisibility(usVisibility);
            this.mboundView7.setVisibility(badgeVisibility);
            // The inherited views receive: currency in lastPriceText, last price in changeText,
            // the low-high range in percentText, lot size in volumeText, symbol in turnoverText
            // and name in peText.
            adapter.TextBindingAdapter.setText(this.lastPriceText, currency);
            adapter.TextBindingAdapter.setText(this.changeText, price);
            adapter.TextBindingAdapter.setText(this.percentText, rangeText);
            adapter.TextBindingAdapter.setText(this.volumeText, lotSize);
            adapter.TextBindingAdapter.setText(this.turnoverText, symbolSpanned);
            adapter.TextBindingAdapter.setText(this.peText, nameSpanned);
        }
    }

    /**
     * True from setData or requestUpdate until the next executeBindings clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    /**
     * OR-ing keeps a pending bit 1; the item is read only in executeBindings, so several calls
     * before one pass render just the last item.
     */
    @Override
    public void setData(QuoteItem quoteItem) {
        this.data = quoteItem;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Assigns 2, replacing any pending bit 0; either bit leads to the same full recompute.
     */
    public void requestUpdate() {
        synchronized (this) {
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    private StockCardBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Base parameters are positional, e.g. slot 18 becomes lastPriceText, 8 changeText, 9
        // percentText, 10 volumeText, 6 turnoverText and 1 peText.
        super(bindingComponent, view, 0, (ImageView) bindings[33], (LinearLayout) bindings[28], (LinearLayout) bindings[29], (FrameLayout) bindings[35], (LinearLayout) bindings[32], (LinearLayout) bindings[31], (LinearLayout) bindings[30], (LinearLayout) bindings[34], (RelativeLayout) bindings[26], (TextView) bindings[36], (TextView) bindings[18], (TextView) bindings[25], (TextView) bindings[8], (AppCompatTextView) bindings[9], (TextView) bindings[27], (TextView) bindings[10], (TextView) bindings[37], (TextView) bindings[6], (TextView) bindings[1], (TextView) bindings[38], (TextView) bindings[39], (View) bindings[24]);
        // -1 sets every bit until requestUpdate, at the end of the constructor, narrows it to 2.
        this.mDirtyFlags = -1;
        // Each tagged view kept here has its binding tag cleared once mapping is done.
        LinearLayout linearLayout = (LinearLayout) bindings[0];
        this.mboundView0 = linearLayout;
        linearLayout.setTag(null);
        AppCompatTextView changeView = (AppCompatTextView) bindings[11];
        this.mboundView11 = changeView;
        changeView.setTag(null);
        AppCompatTextView changePercentView = (AppCompatTextView) bindings[12];
        this.mboundView12 = changePercentView;
        changePercentView.setTag(null);
        TextView volumeView = (TextView) bindings[13];
        this.mboundView13 = volumeView;
        volumeView.setTag(null);
        TextView turnoverView = (TextView) bindings[14];
        this.mboundView14 = turnoverView;
        turnoverView.setTag(null);
        TextView peView = (TextView) bindings[15];
        this.mboundView15 = peView;
        peView.setTag(null);
        TextView yieldView = (TextView) bindings[16];
        this.mboundView16 = yieldView;
        yieldView.setTag(null);
        TextView navView = (TextView) bindings[17];
        this.mboundView17 = navView;
        navView.setTag(null);
        LinearLayout nonUsLayout = (LinearLayout) bindings[19];
        this.mboundView19 = nonUsLayout;
        nonUsLayout.setTag(null);
        TextView hkLabel = (TextView) bindings[2];
        this.mboundView2 = hkLabel;
        hkLabel.setTag(null);
        TextView openView = (TextView) bindings[20];
        this.mboundView20 = openView;
        openView.setTag(null);
        TextView previousCloseView = (TextView) bindings[21];
        this.mboundView21 = previousCloseView;
        previousCloseView.setTag(null);
        TextView secondVolumeView = (TextView) bindings[22];
        this.mboundView22 = secondVolumeView;
        secondVolumeView.setTag(null);
        TextView secondTurnoverView = (TextView) bindings[23];
        this.mboundView23 = secondTurnoverView;
        secondTurnoverView.setTag(null);
        TextView shLabel = (TextView) bindings[3];
        this.mboundView3 = shLabel;
        shLabel.setTag(null);
        TextView szLabel = (TextView) bindings[4];
        this.mboundView4 = szLabel;
        szLabel.setTag(null);
        TextView usLabel = (TextView) bindings[5];
        this.mboundView5 = usLabel;
        usLabel.setTag(null);
        AppCompatTextView badgeView = (AppCompatTextView) bindings[7];
        this.mboundView7 = badgeView;
        badgeView.setTag(null);
        // Inherited views written by executeBindings have their tags cleared the same way.
        this.lastPriceText.setTag(null);
        this.changeText.setTag(null);
        this.percentText.setTag(null);
        this.volumeText.setTag(null);
        this.turnoverText.setTag(null);
        this.peText.setTag(null);
        // Registers this binding on the root view before the first update is scheduled.
        setRootTag(view);
        requestUpdate();
    }
}
