package app.fragment;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapter.SelectionAdapter;
import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import app.data.BubblePopup;
import app.dialog2.LotPriceCalculatorDialog;
import app.model.MarketStatusIntent;

public class QuoteDetailFragment extends BaseFragment implements View.OnClickListener, SelectionAdapter.SelectionListener,
        View.OnTouchListener, AdapterView.OnItemClickListener {

    private int currentCode;
    private boolean hkMarket = true;

    private RelativeLayout bottomLayout;

    private Button addPanelButton, addButton;

    private LotPriceCalculatorDialog calculatorFragment;

    private float chartScale;
    private GestureDetector gestureDetector2;

    private TextView[] valueLabelViews;

    private TextView[] bidAskLabelViews, bidPriceViews, askPriceViews, bidPriceViews2, askPriceViews2;

    private ImageView anchorImage, keypadShortcutImage, downArrow;
    private TextView highText, auctionText, priceLabel;

    private BubblePopup anchorPositioner;
    private boolean hasPendingRefresh = false, hkAnimationPending;
    private boolean hasLoaded = false;

    private void setFieldNames(int type) {
        String[] fieldNames;
        Resources resources;
        if (hkMarket) {
            // Types 0, 4, 23 and 24 have their own label sets. Any other type uses the stock
            // labels, and tablets use the _hd arrays.
            switch (type) {
                case 0:
                    // stock
                    resources = getResources();
                    boolean tablet = Util.isTabletDevice(getActivity());
                    int rsID = tablet ? R.array.detailed_quote_field_name_stock_hd
                            : R.array.detailed_quote_field_name_stock;
                    fieldNames = resources.getStringArray(rsID);
                    break;
                case 4:
                    // etf
                    resources = getResources();
                    boolean t1 = Util.isTabletDevice(getActivity());
                    int rsID1 = t1 ? R.array.detailed_quote_field_name_etf_hd : R.array.detailed_quote_field_name_etf;
                    fieldNames = resources.getStringArray(rsID1);
                    break;
                case 23:
                    // warrants
                    resources = getResources();
                    boolean t2 = Util.isTabletDevice(getActivity());
                    int rsID2 = t2 ? R.array.detailed_quote_field_name_warrants_hd
                            : R.array.detailed_quote_field_name_warrants;
                    fieldNames = resources.getStringArray(rsID2);
                    break;
                case 24:
                    // cbbc
                    resources = getResources();
                    boolean t3 = Util.isTabletDevice(getActivity());
                    int rsID3 = t3 ? R.array.detailed_quote_field_name_cbbc_hd
                            : R.array.detailed_quote_field_name_stock;
                    fieldNames = resources.getStringArray(rsID3);
                    break;
                default:
                    resources = getResources();
                    boolean tablet4 = Util.isTabletDevice(getActivity());
                    int rsID4 = tablet4 ? R.array.detailed_quote_field_name_stock_hd
                            : R.array.detailed_quote_field_name_stock;
                    fieldNames = resources.getStringArray(rsID4);
                    break;
            }
            // Each label takes the entry at the same position in the resource array, so the array
            // must have at least labelIndexes.length entries. Views that are null are skipped.
            for (int i = 0; i < labelIndexes.length; i++) {
                if (valueLabelViews[i] != null) {
                    valueLabelViews[i].setText(fieldNames[i]);
                }
            }
        } else {
            // Non-HK quotes use the A-share labels for both the value fields and the bid/ask
            // headers.
            Resources resources1 = getResources();
            int rsID5 = Util.isTabletDevice(getActivity()) ? R.array.detailed_quote_field_name_a_share_hd
                    : R.array.detailed_quote_field_name_a_share;
            fieldNames = resources1.getStringArray(rsID5);
            for (int i = 0; i < labelIndexes.length; i++) {
                if (valueLabelViews[i] != null) {
                    valueLabelViews[i].setText(fieldNames[i]);
                }
            }
            // set bid ask field name
            Resources resources2 = getResources();
            int rsID6 = Util.isTabletDevice(getActivity()) ? R.array.detailed_bid_ask_field_name_a_share_hd
                    : R.array.detailed_bid_ask_field_name_a_share;
            String[] fieldNames2 = resources2.getStringArray(rsID6);
            for (int i = 0; i < bidAskFieldIndexes.length; i++) {
                if (bidAskLabelViews[i] != null) {
                    bidAskLabelViews[i].setText(fieldNames2[i]);
                }
            }
        }
    }

    private void updateQuote(MarketStatusIntent next) {
        int code = next.getIntExtra("code",
                0);
        // A missing "code" extra reads as 0, and an invalid code leaves every view as it was.
        if (!Util.isInvalidIndex(code)) {
            // The anchor is hidden only when both the CAS and VCM flags are "X". Any other value,
            // including a missing one, shows it.
            if ("X".equals(next.getStringExtra("is_cas_eligible")) && "X".equals(next.getStringExtra("is_vcm_eligible"))) {
                anchorImage.setVisibility(View.GONE);
            } else {
                anchorImage.setVisibility(View.VISIBLE);
            }
            // A nominal type of "C" labels the price as a closing price and hides the auction
            // text, whatever the auction eligibility says.
            if ("C".equals(next.getStringExtra("nominal_type"))) {
                highText.setText(getContext().getString(R.string.closing_price));
                auctionText.setVisibility(View.INVISIBLE);
            } else if (next.isCasEligible() && Util.parseDoubleOr(next.getStringExtra("cas_reference_price"), 0.0) > 0 || next.isPosEligible() && Util.parseDoubleOr(next.getStringExtra("pos_reference_price"), 0.0) > 0) {
                highText.setText(getContext().getString(R.string.quote_last));
                auctionText.setVisibility(View.VISIBLE);
            } else {
                highText.setText(getContext().getString(R.string.quote_last));
                auctionText.setVisibility(View.INVISIBLE);
            }
            // This is requested before the positioner sees the new stock.
            scheduleRefresh(true);
            // The shortcut and arrow are only re-evaluated when updateStock reports a change.
            // While the anchor is selected both stay hidden.
            if (anchorPositioner.updateStock(next)) {
                keypadShortcutImage.setVisibility(anchorImage.isSelected() ? View.GONE : View.VISIBLE);
                downArrow.setVisibility(anchorImage.isSelected() ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void resetView() {
        if(Util.isInvalidIndex(currentCode)) {
            anchorImage.setVisibility(View.GONE);
        }
        // Hidden auction text stays hidden here. A visible one is only downgraded to INVISIBLE,
        // never GONE, when the current code is invalid.
        if (auctionText.getVisibility() == View.VISIBLE) {
            auctionText.setVisibility(Util.isInvalidIndex(currentCode)
                    ? View.INVISIBLE : View.VISIBLE);
        }
        if (anchorImage != null) {
            anchorImage.setSelected(false);
        }
        // The positioner is hidden and its flags cleared on every reset, so the next updateStock
        // starts from a clean state.
        anchorPositioner.setVisibility(View.GONE);
        anchorPositioner.resetFlags();
    }

    private void setupQuoteSection() {
        // The add button is GONE in both modes. Only the panel button depends on HK mode.
        if (isHkMode()) {
            addPanelButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            addPanelButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
    }

    private void updateOrderBook(MarketStatusIntent next) {
        // the order book is cleared for SZ exchange quotes
        if (next.getStringExtra("exchange") != null && next.getStringExtra("exchange").contains("SZ")) {
            // The loop bound comes from bidPriceViews2, so the other three arrays must be at least
            // that long.
            for (int i = 0; i < bidPriceViews2.length; i++) {
                bidPriceViews2[i].setText("");
                bidPriceViews[i].setText("");
                askPriceViews2[i].setText("");
                askPriceViews[i].setText("");
            }
        } else {
            long lotSize = next.getLongExtra("lot_size",
                    0);
            // A lot size of 0 skips the whole book, so the previous prices and lots stay on screen
            // and the divisions below never divide by zero.
            if (lotSize != 0) {
                String lotString = getString(R.string.quote_lot);
                // Volume is converted to whole lots by integer division, so partial lots are
                // dropped. For example, 2500 shares with a lot size of 1000 shows as 2 lots.
                long lot = next.getLongExtra("bid_vol_best",
                        0) / lotSize;
                // Prices are always shown with two decimals. Each bid and ask array needs at least
                // five views, one per depth level.
                bidPriceViews[0].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_best",
                        0), 2));
                bidPriceViews2[0].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_2nd",
                        0) / lotSize;
                bidPriceViews[1].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_2nd",
                        0), 2));
                bidPriceViews2[1].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_3rd",
                        0) / lotSize;
                bidPriceViews[2].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_3rd",
                        0), 2));
                bidPriceViews2[2].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_4th",
                        0) / lotSize;
                bidPriceViews[3].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_4th",
                        0), 2));
                bidPriceViews2[3].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("bid_vol_5th",
                        0) / lotSize;
                bidPriceViews[4].setText(Util.formatNumberFixed(next.getFloatExtra("bid_price_5th",
                        0), 2));
                bidPriceViews2[4].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_best",
                        0) / lotSize;
                askPriceViews[0].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_best",
                        0), 2));
                askPriceViews2[0].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_2nd",
                        0) / lotSize;
                askPriceViews[1].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_2nd",
                        0), 2));
                askPriceViews2[1].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_3rd",
                        0) / lotSize;
                askPriceViews[2].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_3rd",
                        0), 2));
                askPriceViews2[2].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_4th",
                        0) / lotSize;
                askPriceViews[3].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_4th",
                        0), 2));
                askPriceViews2[3].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
                lot = next.getLongExtra("ask_vol_5th",
                        0) / lotSize;
                askPriceViews[4].setText(Util.formatNumberFixed(next.getFloatExtra("ask_price_5th",
                        0), 2));
                askPriceViews2[4].setText(Util.formatNumberSigned(lot, 0, true, 0) + lotString);
            }
        }
    }


}
