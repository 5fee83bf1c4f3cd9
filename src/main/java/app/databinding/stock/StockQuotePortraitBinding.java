/*
 * Binds one QuoteItem to a portrait stock quote layout through the Android data binding runtime.
 * mapBindings gathers the layout's views into a 41-slot array, with viewIndexMap placing views
 * found by id. The private constructor passes most slots to DashboardBinding, with null for two
 * views this layout lacks, and keeps the rest as fields. setViewModel and invalidateAll mark
 * dirtyFlags under a lock and request a rebind. executeBindings then claims those bits and writes
 * texts and visibilities derived from the item, while hasPendingBindings reports whether any bit
 * remains.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import adapter.TextBindingAdapter;
import app.quote.QuoteItem;
import com.valletro.cms.R;
import com.valletro.mwinner.Util;

public class StockQuotePortraitBinding extends DashboardBinding {


    /**
     * Maps layout view ids to slots in the bindings array. Slots 25 to 40 must stay below the
     * array length passed to mapBindings in the public constructor.
     */
    private static final SparseIntArray viewIndexMap = new SparseIntArray();

    static {
        // Slots 0 to 24 are read by the private constructor as other views, so the id-mapped views
        // start at 25; a lower slot here would overwrite one of those views.
        viewIndexMap.put(R.id.view_data_flash, 25);
        viewIndexMap.put(R.id.text_view_high_low_indicator, 26);
        viewIndexMap.put(R.id.layout_news_counter_container, 27);
        viewIndexMap.put(R.id.text_view_news_counter, 28);
        viewIndexMap.put(R.id.layout_change_box_container, 29);
        viewIndexMap.put(R.id.layout_btn_expand_bow_container, 30);
        viewIndexMap.put(R.id.layout_data_volume_turnover, 31);
        viewIndexMap.put(R.id.layout_data_pe_yield, 32);
        viewIndexMap.put(R.id.layout_data_nav, 33);
        viewIndexMap.put(R.id.image_view_btn_expand, 34);
        viewIndexMap.put(R.id.layout_expand_part, 35);
        viewIndexMap.put(R.id.layout_chart, 36);
        viewIndexMap.put(R.id.text_view_buy_btn, 37);
        viewIndexMap.put(R.id.text_view_sell_btn, 38);
        viewIndexMap.put(R.id.text_view_us_buy_btn, 39);
        viewIndexMap.put(R.id.text_view_us_sell_btn, 40);
    }

    /**
     * Views that only this class writes to, each cast from a fixed slot; if a slot holds a view of
     * another type, that cast throws ClassCastException when the binding is built. volumeBoxLayout
     * and turnoverBoxText both follow the US visibility.
     */
    @NonNull
    private final LinearLayout rootLayout;
    @NonNull
    private final TextView priceText;
    @NonNull
    private final TextView changeText;
    @NonNull
    private final TextView highText;
    @NonNull
    private final TextView lowText;
    @NonNull
    private final TextView turnoverText;
    @NonNull
    private final TextView peText;
    @NonNull
    private final TextView navText;
    @NonNull
    private final LinearLayout priceBoxLayout;
    @NonNull
    private final TextView buyButton;
    @NonNull
    private final TextView sellButton;
    @NonNull
    private final TextView usBuyText;
    @NonNull
    private final TextView usSellText;
    @NonNull
    private final TextView yieldText;
    @NonNull
    private final LinearLayout volumeBoxLayout;
    @NonNull
    private final TextView chartText;
    @NonNull
    private final TextView volumeText;
    @NonNull
    private final TextView turnoverBoxText;
    @NonNull
    private final TextView chartBoxText;
    // every binding starts dirty
    private long dirtyFlags = -1;

    public StockQuotePortraitBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The array length is 41 so that slot 40, the highest in viewIndexMap, fits; the static
        // mapBindings call must finish before the private constructor can cast anything.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 41, null, viewIndexMap));
    }

    private StockQuotePortraitBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent gets slots 25 to 40 plus slots 1, 6, 8, 9, 10 and 18, in its declared
        // parameter order. Two arguments are null because this layout supplies no view for them,
        // so those parent fields stay null for this binding.
        super(bindingComponent, root, 0, (ImageView) bindings[34], (LinearLayout) bindings[30],
                (LinearLayout) bindings[29], (FrameLayout) bindings[36], (LinearLayout) bindings[33],
                (LinearLayout) bindings[32], (LinearLayout) bindings[31], (LinearLayout) bindings[35],
                (RelativeLayout) bindings[27], (TextView) bindings[37], (View) bindings[18],
                (TextView) bindings[26], (TextView) bindings[8], (TextView) bindings[9],
                (TextView) bindings[28], null, (TextView) bindings[10], (TextView) bindings[38],
                (TextView) bindings[6], (TextView) bindings[1], (TextView) bindings[39],
                (TextView) bindings[40], null, (View) bindings[25]);
        // Slot 0 is the root LinearLayout. Every view kept in a field has its tag cleared, so the
        // marker that located it is not left on the view.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.priceText = (TextView) bindings[11];
        this.priceText.setTag(null);
        this.changeText = (TextView) bindings[12];
        this.changeText.setTag(null);
        this.highText = (TextView) bindings[13];
        this.highText.setTag(null);
        this.lowText = (TextView) bindings[14];
        this.lowText.setTag(null);
        this.turnoverText = (TextView) bindings[15];
        this.turnoverText.setTag(null);
        this.peText = (TextView) bindings[16];
        this.peText.setTag(null);
        this.navText = (TextView) bindings[17];
        this.navText.setTag(null);
        this.priceBoxLayout = (LinearLayout) bindings[19];
        this.priceBoxLayout.setTag(null);
        this.buyButton = (TextView) bindings[2];
        this.buyButton.setTag(null);
        this.sellButton = (TextView) bindings[20];
        this.sellButton.setTag(null);
        this.usBuyText = (TextView) bindings[21];
        this.usBuyText.setTag(null);
        this.usSellText = (TextView) bindings[22];
        this.usSellText.setTag(null);
        this.yieldText = (TextView) bindings[23];
        this.yieldText.setTag(null);
        this.volumeBoxLayout = (LinearLayout) bindings[24];
        this.volumeBoxLayout.setTag(null);
        this.chartText = (TextView) bindings[3];
        this.chartText.setTag(null);
        this.volumeText = (TextView) bindings[4];
        this.volumeText.setTag(null);
        this.turnoverBoxText = (TextView) bindings[5];
        this.turnoverBoxText.setTag(null);
        this.chartBoxText = (TextView) bindings[7];
        this.chartBoxText.setTag(null);
        // Six parent views are cleared here, the same six that executeBindings writes text to.
        this.viewDivider.setTag(null);
        this.textViewValue1.setTag(null);
        this.textViewLabel2.setTag(null);
        this.textViewValue3.setTag(null);
        this.textViewValue4.setTag(null);
        this.textViewLabel5.setTag(null);
        // setRootTag ties the root to this binding, and invalidateAll runs after every field is
        // set, replacing the starting -1 with 2 before the first pass.
        setRootTag(root);
        invalidateAll();
    }

    // Writes the bound quote into the views
    @Override
    protected void executeBindings() {
        // Taking and zeroing the flags in one locked step keeps bits set by a concurrent
        // setViewModel; they land in the field and cause another pass rather than being lost.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // The item is read into a local once, so the whole pass reads one object even if the field
        // is replaced while it runs.
        QuoteItem viewModel = this.viewModel;
        // Bit 1 marks a new item and bit 2 a full invalidation; either triggers the reread.
        // Example: flags 1 give 1 & 3 = 1, so the path below runs.
        long changedFlags = dirtyFlags & 3L;
        String turnoverRate;
        String priceChange;
        int shVisibility;
        int usVisibility;
        int hkVisibility;
        String dayRange;
        int szVisibility;
        Spanned priceTitleHtml;
        String turnover;
        Spanned titleHtml;
        String price;
        String quoteTime;
        int nonUsVisibility;
        String prevClose;
        String sell;
        String tradeStatus;
        String pe;
        String dividendYield;
        int highVisibility;
        String changeRateText;
        String buy;
        if (changedFlags != 0L) {
            String title;
            String priceTitle;
            String exchange;
            String dayHigh;
            String changeRate;
            String dayLow;
            boolean is52High;
            // A null item leaves every text null and is52High false. No market code then matches,
            // so the HK, SH, SZ and US views hide and priceBoxLayout shows, since it follows the
            // not-US test.
            if (viewModel != null) {
                buy = viewModel.bid;
                title = viewModel.name;
                turnoverRate = viewModel.turnoverRate;
                price = viewModel.last;
                priceTitle = viewModel.priceTitle;
                is52High = viewModel.is52High;
                priceChange = viewModel.change;
                prevClose = viewModel.previousClose;
                quoteTime = viewModel.updateTime;
                sell = viewModel.ask;
                exchange = viewModel.market;
                // Only the change percent passes through Util.formatNumberPlain, with true and 2;
                // the other strings are shown exactly as stored on the item.
                changeRate = Util.formatNumberPlain(viewModel.changePercent, true, 2);
                tradeStatus = viewModel.marketStatus;
                pe = viewModel.pe;
                dividendYield = viewModel.dividendYield;
                dayLow = viewModel.low;
                dayHigh = viewModel.high;
                turnover = viewModel.turnover;
            } else {
                changeRate = null;
                dayHigh = null;
                dayLow = null;
                buy = null;
                exchange = null;
                turnover = null;
                priceChange = null;
                title = null;
                turnoverRate = null;
                price = null;
                priceTitle = null;
                quoteTime = null;
                prevClose = null;
                sell = null;
                tradeStatus = null;
                pe = null;
                dividendYield = null;
                is52High = false;
            }
            // records which branch each condition took
            if (changedFlags != 0L) {
                dirtyFlags |= is52High ? 512L : 256L;
            }
            // Markup in the name and price title is parsed into styled text; a null string is not
            // parsed and stays null.
            titleHtml = title != null ? Html.fromHtml(title) : null;
            priceTitleHtml = priceTitle != null ? Html.fromHtml(priceTitle) : null;
            // View.VISIBLE is 0 and View.GONE is 8, so each visibility chosen here is one of those
            // two values.
            highVisibility = is52High ? View.VISIBLE : View.GONE;
            // A value formatted as 1.25 becomes 1.25% by concatenation.
            changeRateText = changeRate + "%";
            boolean isSz;
            boolean isUs;
            boolean isHk;
            boolean isSh;
            // Matching ignores case, so sz and SZ are treated alike. The four codes differ, so at
            // most one flag is true.
            if (exchange != null) {
                isSz = exchange.equalsIgnoreCase("SZ");
                isSh = exchange.equalsIgnoreCase("SH");
                isUs = exchange.equalsIgnoreCase("US");
                isHk = exchange.equalsIgnoreCase("HK");
            } else {
                isSh = false;
                isHk = false;
                isSz = false;
                isUs = false;
            }
            // All of these bits lie above the low two, so they leave every later & 3 test
            // unchanged, including the one that guards the view writes.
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
            // High first, then a hyphen, then low: high 30.2 and low 29.7 give 30.2-29.7.
            dayRange = dayHigh + "-" + dayLow;
            szVisibility = isSz ? View.VISIBLE : View.GONE;
            shVisibility = isSh ? View.VISIBLE : View.GONE;
            // Example: market US makes volumeBoxLayout and turnoverBoxText visible and hides
            // priceBoxLayout. Market SZ shows volumeText, market SH shows chartText, and both keep
            // priceBoxLayout visible.
            boolean isNotUs = !isUs;
            usVisibility = isUs ? View.VISIBLE : View.GONE;
            hkVisibility = isHk ? View.VISIBLE : View.GONE;
            if ((dirtyFlags & 3L) != 0L) {
                dirtyFlags |= isNotUs ? 32L : 16L;
            }
            nonUsVisibility = isNotUs ? View.VISIBLE : View.GONE;
        } else {
            // These values exist only for definite assignment; the write block below uses the same
            // mask test, so none of them are ever applied.
            turnoverRate = null;
            buy = null;
            sell = null;
            changeRateText = null;
            prevClose = null;
            priceChange = null;
            pe = null;
            dividendYield = null;
            tradeStatus = null;
            quoteTime = null;
            price = null;
            dayRange = null;
            turnover = null;
            titleHtml = null;
            priceTitleHtml = null;
            shVisibility = 0;
            hkVisibility = 0;
            nonUsVisibility = 0;
            usVisibility = 0;
            highVisibility = 0;
            szVisibility = 0;
        }
        // All views are rewritten whenever either bit is set. Pairings follow position, not field
        // names: priceText receives turnoverRate, turnoverText pe, peText dividendYield and
        // navText tradeStatus, while lowText and yieldText both receive priceChange.
        if ((dirtyFlags & 3L) != 0L) {
            TextBindingAdapter.setText(this.priceText, turnoverRate);
            TextBindingAdapter.setText(this.changeText, changeRateText);
            TextBindingAdapter.setText(this.highText, prevClose);
            TextBindingAdapter.setText(this.lowText, priceChange);
            TextBindingAdapter.setText(this.turnoverText, pe);
            TextBindingAdapter.setText(this.peText, dividendYield);
            TextBindingAdapter.setText(this.navText, tradeStatus);
            this.priceBoxLayout.setVisibility(nonUsVisibility);
            this.buyButton.setVisibility(hkVisibility);
            TextBindingAdapter.setText(this.sellButton, buy);
            TextBindingAdapter.setText(this.usBuyText, sell);
            TextBindingAdapter.setText(this.usSellText, prevClose);
            TextBindingAdapter.setText(this.yieldText, priceChange);
            // usVisibility drives two views, so a US quote shows both and any other market hides
            // both.
            this.volumeBoxLayout.setVisibility(usVisibility);
            this.chartText.setVisibility(shVisibility);
            this.volumeText.setVisibility(szVisibility);
            this.turnoverBoxText.setVisibility(usVisibility);
            // chartBoxText appears only when the item's is52High flag is true.
            this.chartBoxText.setVisibility(highVisibility);
            // viewDivider comes from slot 18 and is cast so the text setter applies; that slot
            // must hold a TextView or the cast throws.
            TextBindingAdapter.setText((TextView) this.viewDivider, quoteTime);
            TextBindingAdapter.setText(this.textViewValue1, price);
            TextBindingAdapter.setText(this.textViewLabel2, dayRange);
            TextBindingAdapter.setText(this.textViewValue3, turnover);
            TextBindingAdapter.setText(this.textViewValue4, titleHtml);
            TextBindingAdapter.setText(this.textViewLabel5, priceTitleHtml);
        }
    }

    // Reports whether bindings are still pending
    @Override
    public boolean hasPendingBindings() {
        // The read takes the writers' lock, and any set bit, including the initial -1, means a
        // pass is still due.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable QuoteItem viewModel) {
        // The item is written before bit 1 is set under the lock, and executeBindings reads the
        // item only after taking the flags, so a pass that claims bit 1 sees this item.
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        // Callbacks learn that property 1 changed before the rebind request, which leads to
        // executeBindings.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized (this) {
            // This overwrites rather than ORs, so a pending bit 1 becomes 2. That value still
            // passes the & 3 test, so the next pass still rereads the whole item.
            dirtyFlags = 2;
        }
        requestRebind();
    }

}
