package app.order;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.core2.AppConfig;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.streaming.StreamListener;
import com.valletro.cms.R;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener, StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener, NumberInputDialog.NumberInputListener, StreamListener {

    private boolean isBuy = true;
    private int tradingTypeIndex = 0;
    private int fallbackCode = 0;
    private int retryCount = 0;
    /**
     * Starts at 1 so that lot rounding in calculateTotal changes nothing until another lot size is
     * set.
     */
    private long lotSize = 1L;
    private int accessLevel = 0;

    private int marketIndex;

    private TextView quoteSourceText;

    private TextView balanceText;

    private AutoResizeTextView priceInput;

    private AutoResizeTextView amountField;

    private TextView avgPriceText;
    private TextView advancedText;

    private LinearLayout buttonRowLayout;

    private TextView bidDelayText;
    private TextView askDelayText;

    /**
     * Works out how many units the amount field can buy at the entered price once the configured
     * fee ratios are added, rounded down to a whole lot. The result is shown in avgPriceText.
     * Thousands separators in both inputs are stripped before parsing.
     */
    private void calculateTotal() {
        String price = priceInput.getText().toString().replace(",", "");
        String qty = amountField.getText().toString().replace(",", "");
        // If either field is empty, the shown count is left as it was rather than cleared.
        if (qty.isEmpty() || price.isEmpty()) {
            return;
        }
        BigDecimal brokerage = BigDecimal.ZERO;
        BigDecimal stampDuty = BigDecimal.ZERO;
        BigDecimal clearingFee = BigDecimal.ZERO;
        BigDecimal transactionLevy = BigDecimal.ZERO;
        BigDecimal securitiesManagementFee = BigDecimal.ZERO;
        BigDecimal transferFee = BigDecimal.ZERO;
        BigDecimal handlingFee = BigDecimal.ZERO;
        BigDecimal frcLevy = BigDecimal.ZERO;
        BigDecimal settlementFee = BigDecimal.ZERO;
        // Fee ratios read before a JSON error are kept; every matching exchange entry is applied in turn.
        switch (marketIndex) {
            // Markets 1 and 3 share this branch. The trading type's first digit chooses between
            // the ETF_MAMK and MAMK fee entries.
            case 1:
            case 3:
                // The trading type is zero-padded to six digits before its first digit is tested.
                // So 510300 uses the ETF_MAMK entry, while 5 (padded to "000005") and 600000 use
                // the MAMK entry.
                if (String.format("%06d", tradingTypeIndex).startsWith("5") || String.format("%06d", tradingTypeIndex).startsWith("1")) {
                    try {
                        JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                        for (int i = 0; i < tradingFeeArray.length(); i++) {
                            JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                            if (tradingFee.getString("exch_code").equalsIgnoreCase("ETF_MAMK")) {
                                JSONArray array = tradingFee.optJSONArray("item");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject item = array.optJSONObject(j);
                                    // Ids are matched case-insensitively and unknown ids are
                                    // skipped. Each match replaces the ratio rather than adding to
                                    // it, so a repeated id keeps its last value.
                                    switch (item.getString("id").toLowerCase()) {
                                        case "brokerage":
                                            brokerage = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "stamp_duty":
                                            if (!isBuy)
                                                stampDuty = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "handling_fee":
                                            handlingFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "securities_management_fee":
                                            securitiesManagementFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "transfer_fee_chinaclear":
                                            transferFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        // The HKCSS transfer fee is held in transactionLevy, which
                                        // nothing else sets on this path. Both transfer fees
                                        // therefore end up in the sum.
                                        case "transfer_fee_hkcss":
                                            transactionLevy = new BigDecimal(item.getString("ratio"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nhandling_fee : " + handlingFee + "\nsecurities_management_fee : " + securitiesManagementFee + "\ntransfer_fee : " + transferFee + ", " + transactionLevy);
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    try {
                        JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                        for (int i = 0; i < tradingFeeArray.length(); i++) {
                            JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                            if (tradingFee.getString("exch_code").equalsIgnoreCase("MAMK")) {
                                JSONArray array = tradingFee.optJSONArray("item");
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject item = array.optJSONObject(j);
                                    switch (item.getString("id").toLowerCase()) {
                                        case "brokerage":
                                            brokerage = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "stamp_duty":
                                            if (!isBuy)
                                                stampDuty = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "handling_fee":
                                            handlingFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "securities_management_fee":
                                            securitiesManagementFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        case "transfer_fee":
                                            transferFee = new BigDecimal(item.getString("ratio"));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nhandling_fee : " + handlingFee + "\nsecurities_management_fee : " + securitiesManagementFee + "\ntransfer_fee : " + transferFee);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                break;
            case 2:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("SHAN")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "stamp_duty":
                                        if (!isBuy)
                                            stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "clearing_fee":
                                        clearingFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "transaction_levy":
                                        transactionLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nclearing_fee : " + clearingFee + "\ntransaction_levy : " + transactionLevy);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            case 4:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("SHEN")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "stamp_duty":
                                        if (!isBuy)
                                            stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "clearing_fee":
                                        clearingFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "transaction_levy":
                                        transactionLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\nclearing_fee : " + clearingFee + "\ntransaction_levy : " + transactionLevy);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            case 5:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("USA")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    // The SEC fee is held in stampDuty. Like stamp duty elsewhere,
                                    // it is counted only on sells.
                                    case "sec_fee":
                                        if (!isBuy)
                                            stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nsec_fee : " + stampDuty);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
            case 0:
                try {
                    JSONArray tradingFeeArray = new JSONObject(intentData.getStringExtra("cms_brokerage")).optJSONArray("fee");
                    for (int i = 0; i < tradingFeeArray.length(); i++) {
                        JSONObject tradingFee = tradingFeeArray.optJSONObject(i);
                        if (tradingFee.getString("exch_code").equalsIgnoreCase("H")) {
                            JSONArray array = tradingFee.optJSONArray("item");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                switch (item.getString("id").toLowerCase()) {
                                    case "brokerage":
                                        brokerage = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "stamp_duty":
                                        // Unlike the other markets, stamp duty here is counted on
                                        // buys as well as sells.
                                        stampDuty = new BigDecimal(item.getString("ratio"));
                                        break;
                                    // The trading fee reuses securitiesManagementFee so that it
                                    // enters the same sum.
                                    case "trading_fee":
                                        securitiesManagementFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "settlement_fee":
                                        settlementFee = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "frclevy":
                                        frcLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    case "transaction_levy":
                                        transactionLevy = new BigDecimal(item.getString("ratio"));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            Util.logMessage(TAG, "\nbrokerage : " + brokerage + "\nstamp_duty : " + stampDuty + "\ntransaction_levy : " + transactionLevy + "\ntrading_fee : " + securitiesManagementFee + "\nsettlement_fee : " + settlementFee + "\nFRClevy : " + frcLevy);
                        }
                    }
                } catch (JSONException e) {
                }
                break;
        }
        // All nine ratios are summed; any not set by the selected market stay zero. A marketIndex
        // outside 0 to 5 leaves the fee at zero, so the count is simply amount / price.
        BigDecimal fee = brokerage.add(stampDuty).add(handlingFee).add(securitiesManagementFee).add(transferFee).add(transactionLevy).add(clearingFee).add(settlementFee).add(frcLevy);
        try {
            // Fee ratios are fractions of the price, so each unit costs price × (1 + sum of
            // ratios).
            BigDecimal total = new BigDecimal(price).multiply(new BigDecimal("1").add(fee));
            // Rounds down to whole units. With a price of 10, summed fee ratios of 0.001 and 10000
            // in the amount field, total is 10.01 and this gives 999.
            BigDecimal avgQty = new BigDecimal(qty).divide(total, 0, BigDecimal.ROUND_DOWN);
            BigDecimal reminder = new BigDecimal(avgQty.toString()).remainder(new BigDecimal(lotSize));
            // Trims the count to a whole multiple of lotSize, so 999 with a lot size of 100
            // becomes 900.
            BigDecimal trdQty = new BigDecimal(avgQty.toString()).subtract(new BigDecimal(reminder.toString()));
            // A negative amount or price gives a negative count, which is shown as 0.
            avgPriceText.setText(trdQty.doubleValue() < 0 ? "0" : AppConfig.integerFormat.format(trdQty.doubleValue()));
        } catch (Exception e) {
            // This catch handles three cases, each of which blanks the field: a zero price
            // (division by zero), a zero lot size (remainder by zero), and text that is not a
            // number.
            avgPriceText.setText("");
        }
    }

    /**
     * Shows the quote button row and sets both source labels to the same text, chosen from isDelay
     * and accessLevel.
     */
    private void updateQuoteView(boolean isDelay) {
        buttonRowLayout.setVisibility(View.VISIBLE);
        bidDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
        askDelayText.setVisibility(isDelay ? View.VISIBLE : View.GONE);
        // Access level 0 always shows the real-time request text, even for a delayed quote. The
        // delay markers above still follow isDelay.
        if (accessLevel == 0) {
            quoteSourceText.setText(getString(R.string.real_time_request));
            advancedText.setText(getString(R.string.real_time_request));
        } else {
            quoteSourceText.setText(isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request));
            advancedText.setText(isDelay ? getString(R.string.delay_quote) : getString(R.string.real_time_request));
        }
    }

}
