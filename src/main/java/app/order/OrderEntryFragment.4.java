package app.order;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.valletro.cms.R;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;
import app.model.AccountInfo;
import app.model.MarketStatusIntent;
import java.math.BigDecimal;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order entry screen. The total shown under the price reflects fees taken from the cms_brokerage
 * table, and sums stay in BigDecimal until the final two-place rounding.
 */
public class OrderEntryFragment extends BaseTradingFragment implements
        View.OnClickListener, StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener,
        NumberInputDialog.NumberInputListener, app.streaming.StreamListener {

    private AccountInfo currencyInfo;
    private MarketStatusIntent currentQuote;
    private AutoResizeTextView priceInput;
    private AutoResizeTextView quantityInput;
    /**
     * Selects the fee table in calculateTotal2: 0, 1 to 3, 4 and 5 each read a different
     * exch_code, and any other value adds no fee.
     */
    private int marketIndex;
    private int orderSideIndex;
    private TextView limitLabel;
    private TextView accountText;
    private TextView askText2;
    private TextView bidText2;
    private String marketCode;
    private String[] marketCodes;
    private RelativeLayout buyButton2;
    private RelativeLayout sellButton2;
    private boolean isBuy = true;                   //default to BUY
    /**
     * Read as a six-digit, zero-padded code. A leading 5 or 1 selects the ETF fee table for
     * marketIndex 1 and 3.
     */
    private int tradingTypeIndex = 0;
    private int fallbackCode = 0;
    private String currentSymbol = "";
    private int retryCount = 0;
    private double holdingQuantity = -1.0;
    /**
     * Stands in for an empty price field only when marketCode is "O". While it is empty too, no
     * total is shown.
     */
    private String fallbackPrice = "";

    // Shows the order total with the fees from the CMS brokerage table added (buy) or deducted (sell)
    private void calculateTotal2() {
        // BigDecimal(String) rejects grouping commas, so they are stripped from the displayed text
        // before every parse below.
        String price = priceInput.getText().toString().replace(",", "");
        String quantity = quantityInput.getText().toString().replace(",", "");
        Arrays.asList(marketCodes).indexOf(marketCode);

        // For marketCode "O", an empty field does not clear the total. An empty price is replaced
        // by fallbackPrice. If the price is still empty, or the quantity is empty, the next check
        // returns and the label keeps its previous text. For every other market code, either field
        // being empty clears the label.
        if ((price.equals("") || quantity.equals("")) && !marketCode.equalsIgnoreCase("O")) {
            limitLabel.setText("");
        } else {
            if (price.equals("")) price = fallbackPrice;
            if (price.equals("") || quantity.equals("")) return;

            /** fee */
            BigDecimal fee = BigDecimal.ZERO;
            // marketIndex picks the fee table: 0 reads "H", 1 and 3 read "MAMK" or "ETF_MAMK", 2
            // reads "SHAN", 4 reads "SHEN" and 5 reads "USA". Any other index adds no fee, so the
            // total is just price times quantity.
            switch (marketIndex) {
                case 2: {
                    try {
                        // The table is parsed again from the cms_brokerage extra on every call, so
                        // a change to configData shows on the next recalculation.
                        JSONObject cmsData = new JSONObject(configData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        // Every entry whose exch_code matches is used, so if a code is listed
                        // twice, the items of both entries are added to fee.
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            // getString throws when exch_code is missing. One such entry ends the
                            // scan of the whole table through the catch below, even if it comes
                            // before the matching entry.
                            if (jo.getString("exch_code").equalsIgnoreCase("SHAN")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    // Items of type "s" count only on sells, and items of type "b"
                                    // only on buys. Any other type value counts on both sides.
                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    // "round" passes through Util.mapSortOrder and becomes the
                                    // rounding mode for setScale, and "dp" is the number of
                                    // decimal places. Both are set per item, so each item is
                                    // rounded on its own before it joins the sum. A missing
                                    // "round", "dp", "type" or "id" key throws and ends the scan.
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    // Ids are matched case-insensitively. An item whose id is not
                                    // listed in this switch adds nothing.
                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            // Brokerage has a floor. When price times quantity
                                            // times ratio is not above the item's "min", the min
                                            // is charged instead. The comparison is made in
                                            // double, while the amounts themselves stay
                                            // BigDecimal. For example, ratio 0.0025, price 10 and
                                            // quantity 1000 give 25. With min 100 the charge is
                                            // 100; with min 20 it is 25, rounded to dp.
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            // Stamp duty has no floor: it is price times quantity
                                            // times ratio, rounded to dp. For example, ratio
                                            // 0.0013, price 10 and quantity 1000 give 13, shown as
                                            // 13.00 at dp 2.
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "transaction_levy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransaction_levy : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "clearing_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nclearing_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }
                    break;
                }
                case 5: {
                    try {
                        JSONObject cmsData = new JSONObject(configData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            // The USA table only counts brokerage and sec_fee, and both have a
                            // minimum charge.
                            if (jo.getString("exch_code").equalsIgnoreCase("USA")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "sec_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsec_fee : " + feeRatio);
                                            // sec_fee follows the same floor rule as brokerage.
                                            // For example, ratio 0.0000278, price 10 and quantity
                                            // 1000 give 0.278. With a min of 0.01 the computed
                                            // amount is charged, rounded to dp.
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }

                    break;
                }
                case 4: {

                    try {
                        JSONObject cmsData = new JSONObject(configData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            // The SHEN table uses the same four item ids as SHAN. Ids that appear
                            // only in other tables are ignored here.
                            if (jo.getString("exch_code").equalsIgnoreCase("SHEN")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {

                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {

                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }

                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "transaction_levy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransaction_levy : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "clearing_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nclearing_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }

                    break;
                }
                case 3:
                case 1: {
                    // trading types starting with 5 or 1 use the ETF fee table
                    boolean isEtf = String.format("%06d", tradingTypeIndex).startsWith("5") || String.format("%06d", tradingTypeIndex).startsWith("1");
                    boolean isBuySideChecked = isBuy;

                    try {
                        JSONObject cmsData = new JSONObject(configData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            // Only one of MAMK and ETF_MAMK is ever read in a call, chosen by
                            // isEtf. The two tables use different transfer ids, so an item only
                            // counts if its id is listed in the branch for its own table.
                            if (!isEtf && jo.getString("exch_code").equalsIgnoreCase("MAMK")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuySideChecked)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuySideChecked))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }

                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        // transfer_fee is read only from MAMK. The ETF table uses
                                        // the chinaclear and hkcss ids further below instead.
                                        case "transfer_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransfer_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }

                                        case "securities_management_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsecurities_management_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "handling_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nhandling_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            } else if (isEtf && jo.getString("exch_code").equalsIgnoreCase("ETF_MAMK")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuySideChecked)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuySideChecked))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }

                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        // In the ETF table both transfer items are charged in full
                                        // when present. Each is rounded to its own dp.
                                        case "transfer_fee_chinaclear": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransfer_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "transfer_fee_hkcss": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransfer_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }

                                        case "securities_management_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsecurities_management_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                        case "handling_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nhandling_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }
                    break;
                }
                case 0: {
                    try {
                        JSONObject cmsData = new JSONObject(configData.getStringExtra("cms_brokerage"));
                        JSONArray feeArray = cmsData.optJSONArray("fee");
                        for (int i = 0; i < feeArray.length(); i++) {
                            JSONObject jo = feeArray.optJSONObject(i);

                            // The "H" table is the only one with trading_fee, settlement_fee and
                            // frclevy. Of these, only settlement_fee is bounded.
                            if (jo.getString("exch_code").equalsIgnoreCase("H")) {
                                JSONArray feeItemArray = jo.optJSONArray("item");
                                for (int j = 0; j < feeItemArray.length(); j++) {
                                    JSONObject feeItemJo = feeItemArray.optJSONObject(j);

                                    if ((feeItemJo.getString("type").equalsIgnoreCase("s") && isBuy)
                                            || ((feeItemJo.getString("type").equalsIgnoreCase("b") && !isBuy))) continue;

                                    BigDecimal feeRatio;
                                    int finalRoundingMode = Util.mapSortOrder(feeItemJo.getInt("round"));
                                    int precision = feeItemJo.getInt("dp");

                                    switch (feeItemJo.getString("id").toLowerCase()) {
                                        case "brokerage": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nbrokerage : " + feeRatio);
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min"))).setScale(precision, finalRoundingMode);
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "stamp_duty": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nstamp_duty : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "transaction_levy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntransaction_levy : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "trading_fee": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntrading_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "settlement_fee": {
                                            // bounded by the item's max and min
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\nsettlement_fee : " + feeRatio);
                                            // The max is tested before the min, so if the data
                                            // sets a min above the max, an amount over the max is
                                            // still charged the max. Either bound is added exactly
                                            // as written in the table, without the item's dp or
                                            // rounding; only an amount between the bounds is
                                            // rounded. For example, ratio 0.00002 on price 10 and
                                            // quantity 1000 gives 0.2, which is below a min of 2,
                                            // so 2 is charged.
                                            if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() > feeItemJo.getDouble("max")) {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("max")));
                                                Util.logMessage(TAG, "\nmax : " + new BigDecimal(feeItemJo.getString("max")).toString());
                                            } else if (feeRatio.multiply(new BigDecimal(price)).multiply(new BigDecimal(quantity)).doubleValue() < feeItemJo.getDouble("min")) {
                                                fee = fee.add(new BigDecimal(feeItemJo.getString("min")));
                                                Util.logMessage(TAG, "\nmin : " + new BigDecimal(feeItemJo.getString("min")).toString());
                                            } else {
                                                fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                                Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            }
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                        case "frclevy": {
                                            feeRatio = new BigDecimal(feeItemJo.getString("ratio"));
                                            Util.logMessage(TAG, "\ntrading_fee : " + feeRatio);
                                            fee = fee.add(new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode));
                                            Util.logMessage(TAG, "\nP*Q*R : " + new BigDecimal(price).multiply(new BigDecimal(quantity)).multiply(feeRatio).setScale(precision, finalRoundingMode).toString());
                                            Util.logMessage(TAG, "\nfee : " + fee.toString());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // malformed fee data: keep the fees summed so far
                    }
                    break;
                }
            }

            // Outside a market order, the total and the account text are made visible and askText2
            // is hidden. In a market order their visibility is left as it was.
            if (!isMarketOrder()) {
                limitLabel.setVisibility(View.VISIBLE);
                accountText.setVisibility(View.VISIBLE);
                askText2.setVisibility(View.GONE);
            }

            // getIntExtra defaults to 0 here, so a quote without market_id never switches the
            // account text to the USD code. In every other case the account text is left
            // unchanged.
            if(currentQuote != null && isUsMarket() && currentQuote.getIntExtra("market_id", 0) == -1)
            {
                String usdCode = getString(R.string.cms_currency_usd);
                accountText.setText(usdCode);
            }

            // The fee items were picked by isBuy, but the sign of the total follows whether
            // buyButton2 is selected, so the two must agree. Otherwise buy-side fees get
            // subtracted, or sell-side fees added. For example, with price 10, quantity 1000 and
            // fee 37.5, a buy shows 10037.50 and a sell shows 9962.50. The result is rounded
            // half-up to two places, whatever dp the fee items used.
            if (buyButton2.isSelected()) {
                limitLabel.setText(new BigDecimal(price).multiply(new BigDecimal(quantity)).add(fee).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            } else {
                limitLabel.setText(new BigDecimal(price).multiply(new BigDecimal(quantity)).subtract(fee).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
    }
}
