/*
 * Drives a pop-up panel that shows CAS/POS or VCM details for one stock, held as a
 * MarketStatusIntent. updateStock takes each new snapshot, clears the prompt flags when the stock
 * code changes, and decides whether to open or close the panel automatically and which tab to
 * refresh. showCasPos and showVcm rebuild the shared items list of label-to-value maps and notify
 * BubbleAdapter, which renders each map as one ViewPager2 page of label/value rows while a
 * CircleIndicator3 tracks the pages. The two buttons switch tabs, the info icon opens help for the
 * selected tab, and the two adjust methods anchor the panel and its vertical line to the left or
 * right.
 */
package app.data;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.model.MarketStatusIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator3;

public class BubblePopup {
    private static final String TAG = "h";
    private View toggleView;
    /**
     * Latest snapshot from updateStock; null until then and after resetFlags, and both show
     * methods return early while it is null.
     */
    private MarketStatusIntent stock;
    private View container;
    private View contentLayout;
    private TextView titleView;
    private Button casButton;
    private Button vcmButton;
    private View line;
    private ViewPager2 viewPager;
    private CircleIndicator3 indicator;
    /**
     * Shared by reference with the adapter; each map becomes one pager page, and its keys in
     * insertion order become the rows.
     */
    private List<Map<String, String>> items;
    private BubbleAdapter adapter;
    /**
     * The three prompt flags record that the panel was already opened automatically for that
     * condition, so later snapshots of the same stock do not reopen it; resetFlags clears them
     * when the stock code changes.
     */
    private boolean posPrompted;
    /**
     * vcm_total seen at the last VCM prompt; when a new snapshot carries a different total,
     * vcmPrompted is cleared so the new trigger can prompt again.
     */
    private int vcmCount;
    private boolean vcmPrompted;
    private boolean casPrompted;
    /**
     * Selected tab: -1 none, 0 CAS/POS, 1 VCM. updateStock reads it to avoid overwriting the tab
     * the user picked.
     */
    private int currentTab;

    public BubblePopup(View container, View toggleView, SearchHistoryIntent settings) {
        this(container, toggleView, settings, false);

    }

    /**
     * Looks up the child views and wires the adapter to the pager and indicator; isPage is passed
     * to the adapter as its compact flag and skips the width override below.
     */
    public BubblePopup(View container, View toggleView, SearchHistoryIntent settings, boolean isPage) {
        this.posPrompted = false;
        this.vcmPrompted = false;
        this.casPrompted = false;
        this.currentTab = -1;
        this.container = container;
        this.toggleView = toggleView;
        contentLayout = container.findViewById(R.ViewIds.layout_content);
        indicator = container.findViewById(R.ViewIds.indicator_view);
        viewPager = container.findViewById(R.ViewIds.view_pager);
        View btnInfo = container.findViewById(R.ViewIds.image_view_bubble_pop_up_info);
        titleView = container.findViewById(R.ViewIds.text_view_title);
        casButton = container.findViewById(R.ViewIds.button_bubble_popup_cas);
        vcmButton = container.findViewById(R.ViewIds.button_bubble_popup_vcm);
        line = container.findViewById(R.ViewIds.view_bubble_popup_line);
        items = new ArrayList<>();
        adapter = new BubbleAdapter(items, isPage);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // The indicator's observer lets the dots follow each notifyDataSetChanged after items is
        // rebuilt.
        adapter.registerAdapterDataObserver(indicator.getAdapterDataObserver());
        casButton.setOnClickListener(view -> this.onCasClick(view));
        vcmButton.setOnClickListener(view -> this.onVcmClick(view));
        btnInfo.setOnClickListener(view -> this.onInfoClick(settings, view));
        // In pop-up mode the width is a fixed share of the screen width, e.g. 1080 px wide gives
        // round(472.5) = 473 px.
        if (isPage == false) {
            int width = contentLayout.getContext().getResources().getDisplayMetrics().widthPixels;
            contentLayout.getLayoutParams().width = Math.round(width * 0.4375f); //350 / 800
        }
    }

    private void onCasClick(View view) {
        showCasPos();
    }

    private void onVcmClick(View view) {
        showVcm();
    }

    /**
     * Chooses the help URL array by the selected tab and indexes it by the "language" extra,
     * defaulting to 0; with neither button selected, or a context that is not MainActivity,
     * nothing is opened.
     */
    private void onInfoClick(SearchHistoryIntent settings, View view) {
        String url = null;
        if (casButton.isSelected()) {
            url = AppUrls.cashHelpUrls[settings.getIntExtra("language", 0)];
        } else if (vcmButton.isSelected()) {
            url = AppUrls.vcmHelpUrls[settings.getIntExtra("language", 0)];
        }
        if (!TextUtils.isEmpty(url) && view.getContext() instanceof MainActivity) {
            Bundle data = new Bundle();
            data.putString("message", url);
            data.putBoolean("source", false);
            ((MainActivity) view.getContext()).handleFullScreenRequest(52, data, R.ViewIds.container_landing);
        }
    }

    /**
     * Anchors the panel by its start margin. ALIGN_PARENT_END and the right margin set by
     * adjustPositionForRight are cleared first, or the panel would stay pinned to the right; the
     * line takes the graph height and sits at the start edge. Any other parent type leaves the
     * params unchanged.
     */
    public void adjustPosition(int leftMargin, int topMargin, int graphHeight) {

        Util.logInfo(TAG, "[adjustPosition] " + leftMargin + " ," + topMargin + " ," + graphHeight);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams computedParams = (RelativeLayout.LayoutParams) params;
            computedParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            computedParams.rightMargin = 0;
            computedParams.topMargin = topMargin;
            computedParams.setMarginStart(leftMargin);
            line.getLayoutParams().height = graphHeight;
            ((LinearLayout.LayoutParams) line.getLayoutParams()).gravity = Gravity.START;
        }
        // Reassigning the params requests a new layout pass for the changed margins.
        container.setLayoutParams(params);
    }

    /**
     * Mirror of adjustPosition: pins the panel to the parent's end and clears both the left and
     * start margins left behind by the other method, with the line moved to the end edge.
     */
    public void adjustPositionForRight(int rightMargin, int topMargin, int graphHeight) {
        Util.logInfo(TAG, "[adjustPositionForRight] " + rightMargin + " ," + topMargin + " ," + graphHeight);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams computedParams = (RelativeLayout.LayoutParams) params;
            computedParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            computedParams.topMargin = topMargin;
            computedParams.leftMargin = 0;
            computedParams.setMarginStart(0);
            computedParams.rightMargin = rightMargin;
            line.getLayoutParams().height = graphHeight;
            ((LinearLayout.LayoutParams) line.getLayoutParams()).gravity = Gravity.END;
        }
        container.setLayoutParams(params);
    }

    public View getToggleView() {
        return toggleView;
    }

    public View getContainer() {
        return container;
    }

    public boolean isVisible() {
        return container.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears stock as well as the flags, so the show methods do nothing until updateStock assigns
     * the next snapshot.
     */
    public void resetFlags() {
        Util.logInfo(TAG, "[resetFlags]");
        stock = null;
        vcmCount = 0;
        casPrompted = false;
        vcmPrompted = false;
        posPrompted = false;
        currentTab = -1;
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
        // Hiding drops the tab to -1, so on the next open updateStock's "not the other tab" checks
        // pass for both CAS/POS and VCM.
        if (visibility != View.VISIBLE) {
            currentTab = -1;
        }
    }

    public void showCasPos() {
        // The tab is recorded before the null check, so a click with no stock yet still marks
        // CAS/POS as the chosen tab.
        currentTab = 0;
        if (stock == null) {
            return;
        }
        casButton.setSelected(true);
        vcmButton.setSelected(false);
        // CAS/POS always builds a single page, so the dots are hidden.
        indicator.setVisibility(View.GONE);
        items.clear();
        String marketStatus = stock.getStringExtra("market_status");
        if (marketStatus != null) {
            // Statuses outside these five leave the previous title in place.
            switch (marketStatus) {
                case "CAS":
                case "CT":
                case "DC":
                    titleView.setText(R.string.teletext_bubble_popup_cas_title);
                    break;
                case "POS":
                case "NO":
                    titleView.setText(R.string.teletext_bubble_popup_pos_title);
                    break;
            }
        }
        Context context = viewPager.getContext();
        Map<String, String> row = newRow();
        // Eligibility is "Y" in any case; a missing extra compares false.
        boolean posEligible = "Y".equalsIgnoreCase(stock.getStringExtra("is_pos_eligible"));
        boolean casEligible = "Y".equalsIgnoreCase(stock.getStringExtra("is_cas_eligible"));
        // With neither flag set the page holds one "no suitable" row. With a null status or one
        // not listed below, the row stays empty and an empty page is still added.
        if (posEligible || casEligible) {
            if (marketStatus != null) {
                switch (marketStatus) {
                    case "CT":
                        // CT and NO show a single label row with an empty value: the start-time
                        // text if eligible, else "no suitable".
                        row.put(casEligible ? context.getString(R.string.teletext_bubble_popup_start_time_text) : context.getString(R.string.teletext_bubble_popup_no_suitable_text), "");
                        break;
                    case "CAS":
                    case "DC":
                        if (casEligible) {
                            // Joins IEP and IEV with "/"; missing floats default to 0.0, and "" +
                            // 10.5f gives "10.5" before formatting.
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_iep_iev), Util.formatPriceIfNonZero(Util.formatPriceIfNonZero("" + stock.getFloatExtra("iep", 0.0f))) + "/" + Util.formatIfNonZero("" + stock.getFloatExtra("iev", 0.0f), context));
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_ref_price), Util.formatPriceIfNonZero(stock.getStringExtra("cas_reference_price")));
                            // formatRange joins the bounds with a dash, e.g. "9.50" and "11.60"
                            // give "9.50-11.60".
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_price_limit), formatRange(Util.formatPriceIfNonZero(stock.getStringExtra("cas_lower_price")), Util.formatPriceIfNonZero(stock.getStringExtra("cas_upper_price"))));
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_imbalance), Util.formatLargeNumber(stock.getStringExtra("cas_order_imbalance_quantity"), context));
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_imbalance_side), imbalanceSideText(context, stock.getStringExtra("cas_order_imbalance_direction")));
                        } else {
                            row.put(context.getString(R.string.teletext_bubble_popup_no_suitable_text), "");
                        }
                        break;
                    case "NO":
                        row.put(posEligible ? context.getString(R.string.teletext_bubble_popup_pos_start_time_text) : context.getString(R.string.teletext_bubble_popup_no_suitable_text), "");
                        break;
                    case "POS":
                        if (posEligible) {
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_iep_iev), Util.formatPriceIfNonZero(Util.formatPriceIfNonZero("" + stock.getFloatExtra("iep", 0.0f))) + "/" + Util.formatIfNonZero("" + stock.getFloatExtra("iev", 0.0f), context));
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_ref_price), Util.formatPriceIfNonZero(stock.getStringExtra("pos_reference_price")));
                            row.put(context.getString(R.string.teletext_bubble_popup_pos_buy_price_limit), formatRange(Util.formatPriceIfNonZero(stock.getStringExtra("pos_buy_lower_price")), Util.formatPriceIfNonZero(stock.getStringExtra("pos_buy_upper_price"))));
                            row.put(context.getString(R.string.teletext_bubble_popup_pos_sell_price_limit), formatRange(Util.formatPriceIfNonZero(stock.getStringExtra("pos_sell_lower_price")), Util.formatPriceIfNonZero(stock.getStringExtra("pos_sell_upper_price"))));

                            // A missing POS imbalance quantity is replaced by "" before
                            // formatting.
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_imbalance), Util.formatLargeNumber(stock.getStringExtra("pos_order_imbalance_quantity") != null ? stock.getStringExtra("pos_order_imbalance_quantity") : "", context));
                            row.put(context.getString(R.string.teletext_bubble_popup_cas_imbalance_side), imbalanceSideText(context, stock.getStringExtra("pos_order_imbalance_direction")));
                        } else {
                            row.put(context.getString(R.string.teletext_bubble_popup_no_suitable_text), "");
                        }
                }
            }
        } else {
            row.put(context.getString(R.string.teletext_bubble_popup_no_suitable_text), "");
        }
        // Exactly one page is added on every path that reaches here.
        items.add(row);
        // Refreshes the pager and, through the registered observer, the indicator.
        adapter.notifyDataSetChanged();
    }

    private static Map<String, String> newRow() {
        // LinkedHashMap keeps rows in put order; putting the same label twice would overwrite the
        // earlier value.
        return new LinkedHashMap<>();
    }

    private static String formatRange(String lower, String upper) {
        return String.format(Locale.US, "%s-%s", lower, upper);
    }

    /**
     * Maps n, b and s in any case to their texts; null or any other code gives "".
     */
    private static String imbalanceSideText(Context context, String imbalanceSide) {
        if (imbalanceSide == null) {
            return "";
        }
        if ("n".equalsIgnoreCase(imbalanceSide)) {
            return context.getString(R.string.teletext_bubble_popup_cas_imbalance_side_n);
        } else if ("b".equalsIgnoreCase(imbalanceSide)) {
            return context.getString(R.string.teletext_bubble_popup_cas_imbalance_side_b);
        } else if ("s".equalsIgnoreCase(imbalanceSide)) {
            return context.getString(R.string.teletext_bubble_popup_cas_imbalance_side_s);
        } else {
            return "";
        }
    }

    /**
     * Builds one page per VCM trigger, with dots when there is more than one page.
     */
    public void showVcm() {
        currentTab = 1;
        if (stock == null) {
            return;
        }
        titleView.setText(R.string.teletext_bubble_popup_vcm_title);
        casButton.setSelected(false);
        vcmButton.setSelected(true);
        indicator.setVisibility(View.GONE);
        items.clear();
        Context context = viewPager.getContext();
        if ("Y".equalsIgnoreCase(stock.getStringExtra("is_vcm_eligible"))) {
            // A total of 0 (also the default) gives a single "no trigger" page; a negative total
            // adds no page at all.
            int vcmTotal = stock.getIntExtra("vcm_total", 0);
            if (vcmTotal == 0) {
                Map<String, String> row = newRow();
                row.put(context.getString(R.string.teletext_bubble_popup_no_trigger_text), "");
                items.add(row);
            } else if (vcmTotal > 0) {
                if (vcmTotal > 1) {
                    indicator.setVisibility(View.VISIBLE);
                }
                // Each array must hold at least vcmTotal entries, since index i runs from 0 to
                // vcmTotal - 1.
                String[] reference = stock.getStringArrayExtra("vcmReferencePrice");
                String[] upper = stock.getStringArrayExtra("vcmUpperPrice");
                String[] lower = stock.getStringArrayExtra("vcmLowerPrice");
                String[] start = stock.getStringArrayExtra("vcmCoolingOffStartTime");
                String[] end = stock.getStringArrayExtra("vcmCoolingOffEndTime");
                for (int i = 0; i < vcmTotal; i++) {
                    Map<String, String> row = newRow();
                    row.put(context.getString(R.string.teletext_bubble_popup_cas_ref_price), Util.formatPriceIfNonZero(reference[i]));
                    row.put(context.getString(R.string.teletext_bubble_popup_cas_price_limit), formatRange(Util.formatPriceIfNonZero(lower[i]), Util.formatPriceIfNonZero(upper[i])));
                    // The cooling period shows the second space-separated token of each time, e.g.
                    // "day 10:15:00" becomes "10:15:00".
                    row.put(context.getString(R.string.teletext_bubble_popup_vcm_cooling_period), formatRange(getSecondWord(start[i]), getSecondWord(end[i])));
                    items.add(row);

                }
            }
        } else {
            Map<String, String> row = newRow();
            row.put(context.getString(R.string.teletext_bubble_popup_no_suitable_text), "");
            items.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the token after the first space; with no space the index error is caught and the
     * text comes back whole, and null text comes back as null.
     */
    private static String getSecondWord(String text) {
        try {
            return text.split(" ")[1];
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Stores the snapshot and opens or closes the panel for POS, VCM and CAS in that order;
     * returns true when this call opened or closed it.
     */
    public boolean updateStock(MarketStatusIntent intent) {
        Util.logInfo(TAG, "[updateStock]");
        boolean updated = false;
        // A refresh means the new snapshot has the same "code" as the stored one; a different code
        // first resets all flags.
        boolean isRefresh = stock != null && stock.getIntExtra("code", 0) == intent.getIntExtra("code", 0);
        if (!isRefresh) {
            resetFlags();
        }
        stock = intent;
        Util.logInfo(TAG, "[updateStock] isRefresh=" + isRefresh);
        Util.logInfo(TAG, "[updateStock] isVisible=" + isVisible());
        Util.logInfo(TAG, "[updateStock] currentTab[-1: NA, 0: POSCAS, 1: VCM] =" + currentTab);
        Util.logInfo(TAG, "[updateStock] isPOSAutoPrompted=" + posPrompted);
        Util.logInfo(TAG, "[updateStock] isVCMAutoPrompted=" + vcmPrompted);
        Util.logInfo(TAG, "[updateStock] vcmAutoPromptedSize=" + vcmCount);
        Util.logInfo(TAG, "[updateStock] isCASAutoPrompted=" + casPrompted);
        String status = intent.getStringExtra("market_status");
        // The first button reads POS for NO and POS and CAS for any other status; a null status
        // keeps the current label.
        if (status != null) {
            if (status.equals("NO") || status.equals("POS")) {
                casButton.setText(R.string.teletext_bubble_popup_pos_button_text);
            } else {
                casButton.setText(R.string.teletext_bubble_popup_cas_button_text);
            }
        }

        if (intent.isPosEligible()) {
            Util.logTrace(TAG, "[updateStock] inPOS");
            double pos_reference_price = Util.parseDoubleZero(intent.getStringExtra("pos_reference_price"));
            // A positive POS reference price opens the panel once per stock; zero or below closes
            // it and clears the flag, whether or not it was opened automatically.
            if (pos_reference_price > 0) {

                if (!posPrompted) {
                    posPrompted = true;
                    toggleView.setSelected(true);
                    setVisibility(View.VISIBLE);
                    updated = true;
                    Util.logTrace(TAG, "[updateStock] POS Auto Prompted");
                }
                // Content is refreshed unless the VCM tab is selected; after an automatic open the
                // tab is -1, so CAS/POS is shown and the tab becomes 0.
                if (isVisible() && currentTab != 1) {
                    Util.logTrace(TAG, "[updateStock] POS Auto update data");
                    showCasPos();
                }
            } else {
                Util.logTrace(TAG, "[updateStock] POS end, Auto dismiss");
                updated = true;
                posPrompted = false;
                toggleView.setSelected(false);
                setVisibility(View.GONE);
            }
        } else if (isRefresh) {
            if (posPrompted) {
                if (isVisible() && currentTab == 0) {
                    Util.logTrace(TAG, "[updateStock] POS Auto dismiss");
                    posPrompted = false;
                    toggleView.setSelected(false);
                    setVisibility(View.GONE);
                    updated = true;
                }
            }
        }

        if (intent.isVcmEligible()) {
            Util.logTrace(TAG, "[updateStock] hasVCM");
            int vcm_total = intent.getIntExtra("vcm_total", 0);
            // Example: prompted at total 1, a snapshot with total 2 clears vcmPrompted, so a
            // second trigger in cooling-off reopens the panel.
            if (vcm_total != vcmCount) {
                vcmPrompted = false;
            }
            if (intent.isInVcmCoolingOff(Util.currentTimeWithOffset())) {
                if (!vcmPrompted) {
                    vcmPrompted = true;
                    vcmCount = intent.getIntExtra("vcm_total", 0);
                    toggleView.setSelected(true);
                    setVisibility(View.VISIBLE);
                    updated = true;
                    Util.logTrace(TAG, "[updateStock] VCM Auto Prompted");
                }
                // Because the POS block runs first, a POS open sets the tab to 0 and this check
                // then keeps the CAS/POS content instead of switching to VCM.
                if (isVisible() && currentTab != 0) {
                    Util.logTrace(TAG, "[updateStock] VCM Auto update data");
                    showVcm();
                }
            } else {
                // Outside cooling-off, the panel closes only on a refresh where VCM opened it and
                // the VCM tab is still showing.
                if (isRefresh) {
                    if (vcmPrompted) {
                        if (isVisible() && currentTab == 1) {
                            Util.logTrace(TAG, "[updateStock] VCM Auto dismiss");
                            vcmPrompted = false;
                            toggleView.setSelected(false);
                            setVisibility(View.GONE);
                            updated = true;
                        }
                    }
                }
            }
        }

        // CAS only opens the panel on a positive reference price, but refreshes content whenever
        // the panel is visible off the VCM tab; there is no automatic close here.
        if (intent.isCasEligible()) {
            Util.logTrace(TAG, "[updateStock] inCAS");
            double cas_reference_price = Util.parseDoubleZero(intent.getStringExtra("cas_reference_price"));
            if (cas_reference_price > 0) {
                if (!casPrompted) {
                    casPrompted = true;
                    toggleView.setSelected(true);
                    setVisibility(View.VISIBLE);
                    updated = true;
                    Util.logTrace(TAG, "[updateStock] POS Auto Prompted");
                }
            }
            if (isVisible() && currentTab != 1) {
                Util.logTrace(TAG, "[updateStock] POS Auto update data");
                showCasPos();
            }
        }
        Util.logInfo(TAG, "[updateStock] changed=" + updated);
        return updated;
    }

    private static class BubbleViewHolder extends RecyclerView.ViewHolder {
        public BubbleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reads the same list instance as the popup, so a rebuilt list shows after
     * notifyDataSetChanged; compact switches every row to the large text size.
     */
    private static class BubbleAdapter extends RecyclerView.Adapter<BubbleViewHolder> {
        List<Map<String, String>> items;
        boolean compact;

        BubbleAdapter(List<Map<String, String>> items, boolean compact) {
            this.items = items;
            this.compact = compact;
        }

        @Override
        public BubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bubble_popup_content_pos_vcm_cas, parent, false);
            return new BubbleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BubbleViewHolder holder, int position) {
            Map<String, String> row = items.get(position);
            View layout = holder.itemView;
            // A root that is not a LinearLayout is left unbound.
            if (layout instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) layout;
                // Holders are recycled, so rows from the previous binding are removed first or
                // they would pile up.
                linearLayout.removeAllViews();
                for (String key : row.keySet()) {
                    // Inflated without attaching so the parent supplies layout params, then added
                    // explicitly below.
                    View view = LayoutInflater.from(linearLayout.getContext()).inflate(R.layout.bubble_popup_content_pos_vcm_cas_row, linearLayout, false);
                    TextView textViewLeft = view.findViewById(R.ViewIds.text_view_left);
                    TextView textViewRight = view.findViewById(R.ViewIds.text_view_right);
                    if (compact) {
                        float textSize = textViewLeft.getResources().getDimension(R.dimen.bubble_popup_normal_text_size_large);
                        // getDimension returns pixels, so the unit must be PX to avoid scaling the
                        // size a second time.
                        textViewLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        textViewRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    textViewLeft.setText(key);
                    textViewRight.setText(row.get(key));
                    linearLayout.addView(view);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
