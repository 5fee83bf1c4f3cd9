/*
 * Shows an existing order in a dialog and lets the user amend its price and quantity. setOrder
 * stores the order and fills the views from its extras, but only once the fragment is added;
 * otherwise bindListeners does the filling after it loads the trading-type arrays. Each bind also
 * sends a lot-size request. The response sets lotSize, which the quantity steppers use. Each bind
 * also makes sure the spread table is loading, which the price steppers and the price-limit check
 * need. Confirm writes the new values into the order as "aa12" and "aa13" and sends the order to
 * the fragments with event 505, or sends 519 or 520 when the amend is refused.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls.MarketCode;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import app.config.TaskCallback;
import app.core2.AppConfig;
import app.fragment.BaseDialogFragment;
import app.dialog.NumberInputDialog.NumberInputListener;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.SpreadInfo;
import app.model4.PlainIntentJ;
import app.spread.SpreadManager;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AmendOrderDialog2 extends BaseDialogFragment implements View.OnClickListener, TaskCallback, NumberInputListener {

    /**
     * Order being amended. It is read for display and changed in place on confirm. Every click
     * branch except cancel and the quantity steppers reads it, so it must be set before the dialog
     * is shown and used.
     */
    private PlainIntentJ order;

    private SpreadInfo orderDetail;

    /**
     * Parallel arrays loaded from resources in bindListeners: the name at index i belongs to the
     * symbol at index i.
     */
    private String[] tradingTypeNames;
    private String[] tradingTypeSymbols;

    /**
     * Linear search through the symbols. An unknown symbol falls back to index 0, so the first
     * trading-type name is shown instead of an error. symbol must not be null, because equals is
     * called on it.
     */
    private int indexOfSymbol(String symbol) {
        int i = 0;
        for (; i < tradingTypeSymbols.length; i++) {
            if (symbol.equals(tradingTypeSymbols[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Needs tradingTypeNames and tradingTypeSymbols to be loaded first, which bindListeners does.
     */
    private String getTypeName(String typeSymbol) {
        return tradingTypeNames[indexOfSymbol(typeSymbol)];
    }

    /**
     * The check passes when the spread table is not loaded yet or the price text is empty. That
     * covers type "O" orders, whose price text bindOrder clears. So only a non-empty price can be
     * rejected, and only once spread data is present.
     */
    private boolean checkPriceLimit(boolean isBuy, String priceStr, String symbol) { // Check price for amend
        if (SpreadManager.getInstance().isLoaded() && !priceStr.isEmpty()) {
            double price = Double.parseDouble(priceStr);
            return SpreadManager.getInstance().isPriceValid(isBuy, symbol, price);
        }
        return true;
    }

    /**
     * A null market gets the HK label. For "mamk", the code's absolute value is padded to six
     * digits, for example "-2" becomes "000002", and Util.getMarketType picks between the SZ
     * heading and the mamk heading. A market that matches none of the five names leaves the label
     * as it was.
     */
    private void setMarketLabel(String market) {
        if (market == null) {
            marketView.setText(R.string.order_status_heading_hk);
            marketView.setBackgroundResource(R.drawable.cms_order_status_label_hk);
            return;
        }
        if (market.equalsIgnoreCase("hkex")) {
            marketView.setText(R.string.order_status_heading_hk);
            marketView.setBackgroundResource(R.drawable.cms_order_status_label_hk);
        } else if (market.equalsIgnoreCase("mamk")) {
            String code = String.format("%06d", Math.abs(Util.parseIntSafe(order.getStringExtra("aa0"))));

            if (Util.getMarketType(code) == MarketCode.SZA) {
                marketView.setText(R.string.order_status_heading_sz);
            } else {
                marketView.setText(R.string.order_status_heading_mamk);
            }
            marketView.setBackgroundResource(R.drawable.cms_order_status_label_cn);
        } else if (market.equalsIgnoreCase("shan")) {
            marketView.setText(R.string.order_status_heading_shan);
            marketView.setBackgroundResource(R.drawable.cms_order_status_label_cn);
        } else if (market.equalsIgnoreCase("shen")) {
            marketView.setText(R.string.order_status_heading_sz);
            marketView.setBackgroundResource(R.drawable.cms_order_status_label_cn);
        } else if (market.equalsIgnoreCase("usa")) {
            marketView.setText(R.string.order_status_heading_us);
            marketView.setBackgroundResource(R.drawable.cms_order_status_label_us);
        }
    }

    /**
     * Copied from "aa9" during bindOrder. Confirm reads it to decide whether to send price "0". It
     * stays empty until an order is bound.
     */
    private String orderType = "";

    private View priceAddView;
    private View priceMinusView;
    private View qtyAddView;
    private View qtyMinusView;

    /**
     * When a 232 response arrives, this view, if set, gets one synthetic click and is then
     * cleared, so the click runs only once.
     */
    private View pendingClickView = null;

    /**
     * Only status 0 is acted on. A missing status defaults to 5 and is ignored. 232 stores the
     * body as orderDetail and replays any pending click. 328 and 332 both carry a list whose first
     * entry supplies "lot_size", with 1 if absent, so the quantity steppers move by the latest lot
     * size.
     */
    @Override
    public void onResponse(Response response) {
        PairedFlagIntent request = response.getParcelableExtra("request");
        switch (response.getIntExtra("status", 5)) {
            case 0:
                switch (request.getHighPart()) {
                    case 232:
                        orderDetail = response.getParcelableExtra("body");
                        if (pendingClickView != null) {
                            pendingClickView.performClick();
                            pendingClickView = null;
                        }
                        break;
                    case 328:
                    case 332:
                        ArrayList<MarketStatusIntent> quotes = response.getParcelableArrayListExtra("body");
                        MarketStatusIntent info = quotes.get(0);
                        lotSize = info.getLongExtra("lot_size", 1L);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Event 0 builds a 332 request with language 0. requestLotSize fetches it through
     * getRequest(0) and may switch the high part to 328. Any other event id returns a request with
     * nothing set.
     */
    @Override
    protected PairedFlagIntent createRequest(int eventId) {
        PairedFlagIntent request = new PairedFlagIntent();
        switch (eventId) {
            case 0:
                request.setHighPart(332);
                request.putExtra("language", 0);
                break;
        }
        return request;
    }

    /**
     * Snapshots taken in bindOrder with the same formatting used for the views, so a plain string
     * comparison can tell whether the user edited a value.
     */
    private String originalPriceText = "";
    private String originalQtyText = "";

    /**
     * An empty price counts as unchanged. For type "O" orders bindOrder blanks the price, so
     * without this step such an order would always look edited. Example: original "12.5" and
     * "1,000"; the user leaves the price and sets the quantity to "2,000", so the method returns
     * true.
     */
    private boolean hasAmendChanged() {
        String currentPriceText = priceView.getText().toString();

        String currentQtyText = qtyView.getText().toString();

        if (currentPriceText.isEmpty()) {
            currentPriceText = originalPriceText;
        }

        return !currentPriceText.equals(originalPriceText) || !currentQtyText.equals(originalQtyText);
    }

    /**
     * Step for the quantity buttons and the floor for the minus button. It stays 1 until a 328 or
     * 332 response overrides it.
     */
    private long lotSize = 1;

    /**
     * Returns early with no order. The code's absolute value is negated for Shenzhen A: a "mamk"
     * code whose six-digit form maps to SZA, or any code with market "shen". For example, "000002"
     * becomes 2 and then -2. Util.isInvalidIndex on the final code picks high part 328 or 332. The
     * answer comes back through onResponse. The host activity must be MainActivity for the cast.
     */
    private void requestLotSize() {
        if (order == null) {
            return;
        }
        PairedFlagIntent request = getRequest(0);
        String market = order.getStringExtra("aa2");
        int code = Math.abs(Util.parseIntSafe(order.getStringExtra("aa0")));

        boolean isSzA = false;
        if ("mamk".equalsIgnoreCase(market)) {
            String codeStr = String.format("%06d", code);
            isSzA = (Util.getMarketType(codeStr) == MarketCode.SZA);
        } else if ("shen".equalsIgnoreCase(market)) {
            isSzA = true;
        }
        // Shenzhen codes are sent as negative numbers
        if (isSzA) {
            code *= -1;
        }
        if (Util.isInvalidIndex(code)) {
            request.setHighPart(328);
        } else {
            request.setHighPart(332);
        }
        request.putExtra("code", code);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * True only while the fragment is added and not being removed.
     */
    @Override
    public boolean canRequest(PairedFlagIntent request) {
        return isAdded() && !isRemoving();
    }

    /**
     * Does nothing when the fragment is not added; bindListeners calls it again later. An
     * unrecognised "aa10" currency leaves the text empty, so the label ends in "()". Price and
     * quantity are formatted exactly as in the original snapshots, which hasAmendChanged relies
     * on.
     */
    private void bindOrder() {
        if (isAdded()) {
            setMarketLabel(order.getStringExtra("aa2"));

            String currency = "";
            if ("HKD".equals(order.getStringExtra("aa10"))) {
                currency = getString(R.string.cms_currency_hkd);
            } else if ("CNY".equals(order.getStringExtra("aa10"))) {
                currency = getString(R.string.cms_currency_rmb);
            } else if ("USD".equals(order.getStringExtra("aa10"))) {
                currency = getString(R.string.cms_currency_usd);
            }

            symbolNameView.setText(order.getStringExtra("aa0") + " " + (order.getStringExtra("aa1") == null ? "" : order.getStringExtra("aa1")));

            buySellView.setText(order.getBooleanExtra("aa14", false) ? R.string.order_status_buy : R.string.order_status_sell);
            buySellView.setBackgroundResource(order.getBooleanExtra("aa14", false) ? R.drawable.cms_general_label_buy : R.drawable.cms_general_label_sell);

            priceLabelView.setText(getString(R.string.cms_price) + "(" + currency + ")");
            priceView.setText(Util.formatNumberSigned(order.getFloatExtra("aa4", 0.0f), 1, false, -1));
            qtyView.setText(AppConfig.decimalFormat.format(order.getIntExtra("aa5", 0)));
            osQtyView.setText(AppConfig.decimalFormat.format(order.getIntExtra("aa7", 0)));

            // Executed quantity is "aa5" minus "aa7", for example 1000 total with 400 outstanding
            // shows 600.
            int executedQty = order.getIntExtra("aa5", 0) - order.getIntExtra("aa7", 0);
            exeQtyView.setText(AppConfig.decimalFormat.format(executedQty));

            originalPriceText = Util.formatNumberSigned(order.getFloatExtra("aa4", 0.0f), 1, false, -1);

            originalQtyText = AppConfig.decimalFormat.format(order.getIntExtra("aa5", 0));

            // The status text must be non-null, because a switch on a null String throws. Several
            // statuses share a label: "Override Fail", "Reject New" and "Approval Rejected" all
            // show rejected, and "In Market" and "Override Success" both show queuing. Any other
            // status blanks the view.
            String orderStatus = order.getStringExtra("aa3");
            switch (orderStatus) {
                case "Partially Filled":
                    statusView.setText(getString(R.string.order_status_status_partially_matched));
                    break;
                case "Approving":
                    statusView.setText(getString(R.string.order_status_status_approving));
                    break;
                case "Overriding":
                    statusView.setText(getString(R.string.order_status_status_overriding));
                    break;
                case "Waiting":
                    statusView.setText(getString(R.string.order_status_status_waiting));
                    break;
                case "Approval Required":
                    statusView.setText(getString(R.string.order_status_status_approval_req));
                    break;
                case "Filled":
                    statusView.setText(getString(R.string.order_status_status_matched));
                    break;
                case "In Market":
                    statusView.setText(getString(R.string.order_status_status_queuing));
                    break;
                case "Override Fail":
                    statusView.setText(getString(R.string.order_status_status_rejected));
                    break;
                case "Override Success":
                    statusView.setText(getString(R.string.order_status_status_queuing));
                    break;
                case "Reject New":
                    statusView.setText(getString(R.string.order_status_status_rejected));
                    break;
                case "Cancel":
                    statusView.setText(getString(R.string.order_status_status_cancelled));
                    break;
                case "Approval Rejected":
                    statusView.setText(getString(R.string.order_status_status_rejected));
                    break;
                case "Market Close Cancel":
                    statusView.setText(getString(R.string.order_status_status_cancelled));
                    break;
                default:
                    statusView.setText("");
                    break;
            }

            orderTypeView.setText(getTypeName(order.getStringExtra("aa9")));
            orderNoView.setText(order.getStringExtra("aa8"));

            // orderType must be non-null here, because equalsIgnoreCase is called on it.
            orderType = order.getStringExtra("aa9");
            if (orderType.equalsIgnoreCase("O")) { // Order type "O" has no price input
                priceAddView.setEnabled(false);
                priceMinusView.setEnabled(false);
                priceView.setEnabled(false);
                priceView.setText("");
            }

            // Lot size is requested again on every bind. The spread table is asked to load only
            // when it is not loaded yet, so the price steppers and checkPriceLimit can work once
            // it arrives.
            requestLotSize();

            if (!SpreadManager.getInstance().isLoaded()) {
                SpreadManager.getInstance().ensureLoaded();
            }
        }
    }

    private TextView marketView;
    private TextView buySellView;
    private AutoResizeTextView symbolNameView;
    private TextView priceLabelView;
    private TextView priceView;
    private TextView qtyView;
    private TextView osQtyView;
    private TextView exeQtyView;
    private TextView statusView;
    private TextView orderNoView;
    private TextView orderTypeView;

    private Button cancelButton;
    private Button confirmButton;

    /**
     * Records the field the number-input dialog is editing. Tapping the price of a type "O" order
     * leaves the earlier value in place.
     */
    private int selectedFieldId;

    /**
     * Inflates the layout and caches every view. The later hooks and bindOrder dereference these
     * fields, so this must run first.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cms_dialog_amend_order, container, false);

        marketView = (TextView) v.findViewById(R.id.text_view_market);
        buySellView = (TextView) v.findViewById(R.id.text_view_buy_sell_indicator);
        symbolNameView = (AutoResizeTextView) v.findViewById(R.id.text_view_symbol_and_name);
        priceLabelView = (TextView) v.findViewById(R.id.text_view_price_label);
        priceView = (TextView) v.findViewById(R.id.text_view_price);
        qtyView = (TextView) v.findViewById(R.id.text_view_qty);
        osQtyView = (TextView) v.findViewById(R.id.text_view_os_qty);
        exeQtyView = (TextView) v.findViewById(R.id.text_view_exe_qty);
        statusView = (TextView) v.findViewById(R.id.text_view_status);
        orderNoView = (TextView) v.findViewById(R.id.text_view_order_no);
        orderTypeView = (TextView) v.findViewById(R.id.text_view_order_type);

        priceAddView = v.findViewById(R.id.text_view_price_add);
        priceMinusView = v.findViewById(R.id.text_view_price_minus);
        qtyAddView = v.findViewById(R.id.text_view_qty_add);
        qtyMinusView = v.findViewById(R.id.text_view_qty_minus);

        cancelButton = (Button) v.findViewById(R.id.button_cancel);
        confirmButton = (Button) v.findViewById(R.id.button_confirm);

        return v;
    }

    /**
     * Loads the trading-type arrays before bindOrder, because getTypeName indexes into them. An
     * order set before the fragment was added is bound here.
     */
    @Override
    protected void bindListeners(View rootView) {
        tradingTypeNames = getResources().getStringArray(R.array.enterprise_iasia_trading_type);
        tradingTypeSymbols = getResources().getStringArray(R.array.enterprise_iasia_trading_type_symbol);
        if (order != null) {
            bindOrder();
        }
    }

    /**
     * Registers this dialog as the click handler for the four steppers, the price and quantity
     * fields, and both buttons. All of them are handled in onClick.
     */
    @Override
    protected void bindData(View root) {
        priceAddView.setOnClickListener(this);
        priceMinusView.setOnClickListener(this);
        qtyAddView.setOnClickListener(this);
        qtyMinusView.setOnClickListener(this);
        priceView.setOnClickListener(this);
        qtyView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Keeps at most three decimals, rounding half up. For example, "1.23456" has scale 5 after
     * stripping zeros, so it becomes "1.235". "2.50" strips to scale 1 and is returned as "2.50".
     * "100" strips to a negative scale, clamped to 0, and stays "100". Empty input is returned as
     * is. Unparseable input is logged and returned unchanged.
     */
    @Override
    public String formatValue(String value) {
        String result = value;
        if (!value.equals("")) {
            try {
                BigDecimal bd = new BigDecimal(value);
                int decimalPlace = Math.max(0, bd.stripTrailingZeros().scale());
                if (decimalPlace > 3) {
                    result = bd.setScale(3, BigDecimal.ROUND_HALF_UP).toString();
                } else {
                    result = bd.toString();
                }
            } catch (Exception e) {
                Util.logException(e);
            }
        }
        return result;
    }

    /**
     * Binds at once when the fragment is added. Otherwise bindOrder does nothing here and
     * bindListeners binds the order later.
     */
    public void setOrder(PlainIntentJ order) {
        this.order = order;
        bindOrder();
    }

    @Override
    public boolean onSearch(String symbol) {
        return false;
    }

    /**
     * All branches except cancel and the quantity steppers read the order, and the branches that
     * reach the host activity cast it to MainActivity. Price and quantity taps open the
     * number-input dialog with this dialog as its listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                ((MainActivity) getActivity()).dispatchEvent(501);
                dismiss();
                break;
            case R.id.button_confirm:
                // Both conditions must hold. Commas are stripped before storing, for example
                // "1,234.5" is stored as "1234.5". The order is attached as the view's tag so
                // receivers of event 505 can read it from the view.
                if (hasAmendChanged() && checkPriceLimit(order.getBooleanExtra("aa14", false), priceView.getText().toString(), order.getStringExtra("aa0"))) {
                    try {
                        if (orderType.equalsIgnoreCase("O")) { // Order type "O" is sent without a price
                            order.putExtra("aa12", "0");
                        } else {
                            order.putExtra("aa12", priceView.getText().toString().replaceAll(",", ""));
                        }
                        order.putExtra("aa13", qtyView.getText().toString().replaceAll(",", ""));
                    } catch (Exception e) {
                    }
                    v.setTag(order);
                    ((MainActivity) getActivity()).dispatchToFragments(505, v);
                    dismiss();
                } else {
                    // Each failure is checked on its own, so an unchanged amend with an invalid
                    // price dispatches both 519 and 520.
                    if (!hasAmendChanged())
                        ((MainActivity) getActivity()).dispatchToFragments(519, v);
                    if (!checkPriceLimit(order.getBooleanExtra("aa14", false), priceView.getText().toString(), order.getStringExtra("aa0")))
                        ((MainActivity) getActivity()).dispatchToFragments(520, v);
                }
                break;
            case R.id.text_view_price:
                if (!order.getStringExtra("aa9").equalsIgnoreCase("O")) { // Order type "O" has no price input
                    selectedFieldId = R.id.text_view_price;
                }
                ((MainActivity) getActivity()).showTipDialog(priceView, this, true, true, "", false);
                break;
            case R.id.text_view_qty:
                selectedFieldId = R.id.text_view_qty;
                ((MainActivity) getActivity()).showTipDialog(qtyView, this, false, true, "", false);
                break;
            // Steps only once the spread table is loaded, for non-"O" orders with a positive
            // price. US orders look up the step by symbol string; other markets parse "aa0" as an
            // int and use getSpreadByTick. A zero step leaves the price unchanged. The add branch
            // passes false to the lookup and true to roundToTickSizeText; the minus branch swaps
            // both flags.
            case R.id.text_view_price_add:
                if (!SpreadManager.getInstance().isLoaded()) { // Spread table not loaded yet
                    break;
                }
                if (!order.getStringExtra("aa9").equalsIgnoreCase("O")) { // Order type "O" has no price input
                    String priceStr = priceView.getText().toString();
                    if (!priceStr.equals("") && Util.parseDoubleSafe(priceStr) > 0.0) {
                        if ("usa".equalsIgnoreCase(order.getStringExtra("aa2"))) {
                            double diff = SpreadManager.getInstance().getSpread(false, order.getStringExtra("aa0"), Util.parseDoubleSafe(priceStr));
                            if (Double.compare(0.0, diff) == 0) {
                                break;
                            }
                            priceView.setText(Util.formatNumberSigned(Util.roundToTickSizeText(priceStr, diff + "", true), 1, false, -1));
                        } else {
                            int code = Integer.parseInt(order.getStringExtra("aa0"));
                            double diff = SpreadManager.getInstance().getSpreadByTick(false, code, Util.parseDoubleSafe(priceStr));
                            if (Double.compare(0.0, diff) == 0) {
                                break;
                            }
                            priceView.setText(Util.formatNumberSigned(Util.roundToTickSizeText(priceStr, diff + "", true), 1, false, -1));
                        }
                    }
                }
                break;
            case R.id.text_view_price_minus:
                if (!SpreadManager.getInstance().isLoaded()) { // Spread table not loaded yet
                    break;
                }
                if (!order.getStringExtra("aa9").equalsIgnoreCase("O")) { // Order type "O" has no price input
                    String priceStr = priceView.getText().toString();
                    if (!priceStr.equals("") && Util.parseDoubleSafe(priceStr) > 0.0) {
                        if ("usa".equalsIgnoreCase(order.getStringExtra("aa2"))) {
                            double diff = SpreadManager.getInstance().getSpread(true, order.getStringExtra("aa0"), Util.parseDoubleSafe(priceStr));
                            if (Double.compare(0.0, diff) == 0) {
                                break;
                            }
                            priceView.setText(Util.formatNumberSigned(Util.roundToTickSizeText(priceStr, diff + "", false), 1, false, -1));
                        } else {
                            int code = Integer.parseInt(order.getStringExtra("aa0"));
                            double diff = SpreadManager.getInstance().getSpreadByTick(true, code, Util.parseDoubleSafe(priceStr));
                            if (Double.compare(0.0, diff) == 0) {
                                break;
                            }
                            priceView.setText(Util.formatNumberSigned(Util.roundToTickSizeText(priceStr, diff + "", false), 1, false, -1));
                        }
                    }
                }
                break;
            // Moves the quantity by lotSize through Util.roundToTickSizeText. An empty field is
            // left untouched.
            case R.id.text_view_qty_add:
                String qtyStr = qtyView.getText().toString();
                if (!qtyStr.equals("")) {
                    qtyView.setText(AppConfig.integerFormat.format(Util.roundToTickSizeText(qtyStr, lotSize + "", true)));
                }
                break;
            case R.id.text_view_qty_minus:
                qtyStr = qtyView.getText().toString();
                if (!qtyStr.equals("")) {
                    // Math.max keeps at least one lot. For example, with lotSize 100 a result of 0
                    // is shown as 100.
                    qtyView.setText(AppConfig.integerFormat.format(Math.max(lotSize, Util.roundToTickSizeText(qtyStr, lotSize + "", false))));
                }
                break;
        }
    }

    /**
     * Sets a frameless style with DialogTheme in onCreate, which runs before the dialog is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
