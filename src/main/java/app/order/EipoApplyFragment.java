/*
 * Drives a screen for subscribing to an IPO. It reads the offer's name, dates, loan rate and two
 * prices from the fragment arguments, then loads lot options, a margin ratio and HKD balances
 * through three requests chained one after another. bindListeners starts the chain with
 * requestPriceRange; the price reply fills the parallel shareOptions and priceOptions lists and
 * calls requestMarginRate, whose reply calls requestExchangeRate, and that last reply hides the
 * loading dialog. Stepping through lots, toggling margin or resetting reruns updateDisplay to
 * recompute fees, interest and totals, and event 507 sends the application. Network callbacks post
 * view changes to the UI thread with runOnUiThread.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;
import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.dialog.AvailableBalanceDialog;
import app.dialog.EipoAddConfirmationDialog;
import app.dialog.SubmissionStatusDialog;
import app.api.BalanceResponse2;
import app.api.ExchangeRateResponse;
import app.net.HeaderListAdapter;
import q2.Request;
import app.api.WithdrawalResultResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment for applying for an IPO subscription.
 */
public class EipoApplyFragment extends BaseTradingFragment implements View.OnClickListener {

    /**
     * The Constant DATE_FORMAT.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * The Constant DATE_TIME_FORMAT.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * These view references are filled by createView; bindListeners, onClick and updateDisplay all
     * assume they are set.
     */
    private TextView titleText;
    private TextView periodText;
    private TextView shareRangeText;
    private TextView shareAppliedText;
    private TextView totalShareCostText;
    private TextView applicationFeeText;
    private TextView totalAmountText;
    private TextView loanRateText;
    private TextView loanCutoffTimeText;
    private TextView marginRatioText;
    private TextView amountText;
    private TextView interestRateText;
    private TextView interestText;
    private ImageView shareSubImage;
    private ImageView shareAddImage;
    private View applyMarginView;
    private View disableMarginView;
    private Button resetButton;
    private Button confirmButton;

    /**
     * Offer data is copied from the fragment arguments in initViews; startDate and allotmentDate
     * are parsed with DATE_FORMAT, periodEnd and cutoffDateTime with DATE_TIME_FORMAT.
     */
    private String ipoName = "";
    private String ipoCode = "";
    private String startDate = "";
    private String periodEnd = "";
    private String cutoffDateTime = "";
    /**
     * Annual loan rate in percent; updateDisplay turns it into a daily fraction by dividing by 100
     * and then by 365.
     */
    private double loanRate;
    /**
     * Margin ratio in percent from the margin-rate reply; zero, which is also what an error reply
     * sets, keeps the margin toggle in onClick from switching on.
     */
    private double marginRate;
    /**
     * Either maxPrice when margin is selected or minPrice otherwise, chosen in updateDisplay; it
     * is shown as the application fee and added to the total.
     */
    private double selectedPrice;
    private double maxPrice;
    private double minPrice;
    private double offerPrice;
    /**
     * Financed amount and interest derived by updateDisplay; submitApplication sends marginAmount
     * when margin is selected.
     */
    private double marginAmount;
    private double loanInterest;
    private String allotmentDate;
    /**
     * Parallel lists from the price reply: entry i of shareOptions is a lot size and entry i of
     * priceOptions its cost, both addressed by selectedIndex.
     */
    private ArrayList<Double> shareOptions;
    private ArrayList<Double> priceOptions;

    /**
     * HKD balance and credit from the balance reply; the balance dialog shows their difference.
     */
    private double availableBalance;
    private double availableCredit;

    /**
     * Index into both option lists; reset sets it to 0 and the add and sub buttons keep it between
     * 0 and size - 1.
     */
    private int selectedIndex;

    /**
     * Dialogs are created on first use and reused afterwards; onPause dismisses the confirmation
     * and status dialogs.
     */
    private EipoAddConfirmationDialog confirmDialog;
    private SubmissionStatusDialog statusDialog;
    private AvailableBalanceDialog balanceDialog;

    RelativeLayout showBalanceLayout;

    private AbstractRequestCallback priceListener = new AbstractRequestCallback() {

        @Override
        public void handleError(Request request, final Exception exception) {
            // On a transport failure only the loading dialog is hidden; the margin and balance
            // requests are not sent.
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideLoadingDialog());
        }

        @Override
        public void onSuccess(Request request, final Object response) {
            if (response instanceof HeaderListAdapter) {
                HeaderListAdapter r = (HeaderListAdapter) response;

                // A server-side error hides the spinner, shows its message and ends the chain
                // here.
                if (r.hasError()) {
                    getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideLoadingDialog());
                    ((MainActivity) getActivity()).showMessage(r.getErrorMessage(), r.getErrorCode());
                } else {
                    // The lists are emptied before refilling so a repeated reply does not append
                    // duplicates.
                    shareOptions.clear();
                    priceOptions.clear();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The reply data is split on '|': the first token is skipped, the
                            // second is read as the offer price and the third holds ';'-separated
                            // 'size~price' pairs. For example a third token of
                            // 1000~8500;2000~17000 gives shareOptions [1000, 2000] and
                            // priceOptions [8500, 17000].
                            TokenReader tr
                                    = TokenizerFactory.createFor(((HeaderListAdapter) response).getData().toString(), "|");
                            tr.nextToken();
                            offerPrice = tr.nextFloat();
                            String s = tr.nextToken();

                            tr = TokenizerFactory.createFor(s, ";");
                            while (tr.hasMoreTokens()) {
                                String t = tr.nextToken();
                                double size = Double.parseDouble(t.split("~")[0]);
                                double price = Double.parseDouble(t.split("~")[1]);
                                shareOptions.add(size);
                                priceOptions.add(price);
                            }
                            // updateDisplay reads index 0, so it is skipped when the reply held no
                            // pairs; the margin request is sent either way.
                            if (!shareOptions.isEmpty()) {
                                updateDisplay();
                            }
                            requestMarginRate();
                        }
                    });
                }
            }
        }
    };

    /**
     * Second step of the load chain, started from the price reply.
     */
    private AbstractRequestCallback marginRateListener = new AbstractRequestCallback() {

        @Override
        public void handleError(Request request, Exception exception) {

        }

        @Override
        public void onSuccess(Request request, Object response) {
            if (response instanceof ExchangeRateResponse) {
                final ExchangeRateResponse r = (ExchangeRateResponse) response;
                if (r.hasError()) {
                    // An error reply leaves marginRate at zero, which keeps margin disabled in
                    // onClick.
                    marginRate = 0;
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            marginRate = r.getMarginRatio();
                            // Shown as a percentage, e.g. 90.0 becomes 90.0%.
                            marginRatioText.setText(marginRate + "%");
                        }
                    });
                }
                // Sent after any margin reply, error or not, so the balance lookup follows it; a
                // transport failure in handleError ends the chain instead.
                requestExchangeRate();
            }
        }
    };

    /**
     * Final step of the chain: receives per-currency rows of balance and credit.
     */
    private AbstractRequestCallback exchangeRateListener = new AbstractRequestCallback() {

        // Walks every row and keeps only the HKD one, compared case-insensitively; if several rows
        // match, the last wins, and with no match the previous values stay.
        private void readRates(Object response) {
            BalanceResponse2 r = (BalanceResponse2) response;
            int size = r.getSize();
            for (int index = 0; index < size; index++) {
                r.moveToRow(index);
                String key = r.getCurrency();
                switch (key.toUpperCase()) {
                    case "HKD":
                        availableBalance = r.getBalance();
                        availableCredit = r.getCredit();
                        break;
                }
            }
        }

        @Override
        public void handleError(Request request, Exception exception) {

        }

        @Override
        public void onSuccess(Request request, final Object response) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The spinner shown by requestPriceRange and again by requestExchangeRate is
                    // closed here at the end of the chain.
                    if (((MainActivity) getActivity()).isDialogShowing()) {
                        ((MainActivity) getActivity()).hideLoadingDialog();
                    }
                }
            });
            if (response instanceof BalanceResponse2) {

                BalanceResponse2 r = (BalanceResponse2) response;

                if (r.hasError()) {
                    ((MainActivity) getActivity()).showMessage(r.getErrorMessage(), r.getErrorCode());
                } else {
                    // The balance fields are written on the UI thread, the same thread that reads
                    // them in showBalanceDialog.
                    getActivity().runOnUiThread(() -> this.readRates(response));
                }
            }
        }
    };

    /**
     * Reports the outcome of submitApplication through the status dialog.
     */
    private AbstractRequestCallback submitListener = new AbstractRequestCallback() {

        @Override
        public void handleError(Request request, Exception exception) {
            getActivity().runOnUiThread(() -> {
                ((MainActivity) getActivity()).hideLoadingDialog();
                // A transport failure is shown as an unsuccessful submission.
                showSubmissionStatusDialog(false);
            });
        }

        @Override
        public void onSuccess(Request request, Object response) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (((MainActivity) getActivity()).isDialogShowing()) {
                        ((MainActivity) getActivity()).hideLoadingDialog();
                    }
                }
            });
            if (response instanceof WithdrawalResultResponse) {
                WithdrawalResultResponse r = (WithdrawalResultResponse) response;

                if (r.hasError()) {
                    // An error flag in the reply also shows the failure state.
                    showSubmissionStatusDialog(false);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            showSubmissionStatusDialog(true);
                        }
                    });
                }
            }
        }
    };

    /**
     * Starts the load chain; when the 'aa01' extra is missing nothing is sent and no spinner is
     * shown.
     */
    private void requestPriceRange() {
        PlainIntentE intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (intent == null) {
            return;
        }
        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = super.getApiClient().createRequest(priceListener);
        // Request fields are keyed by number: 151 carries the IPO name, 2 the language code chosen
        // by the 'language' extra (index 0 by default), 54 the intent's 'aa6' value.
        request.put(151, ipoName);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(54, intent.getStringExtra("aa6"));
        super.sendRequestWithCheck((short) 528, request, false);
    }

    private void showBalanceDialog() {
        if (balanceDialog == null) {
            balanceDialog = new AvailableBalanceDialog();
        }
        // Shows balance minus credit to two decimals; e.g. a balance of 50000 and credit of 20000
        // give 30000. Before the balance reply both are 0.
        balanceDialog.setBalance(Util.formatNumberSigned(availableBalance - availableCredit, 1, true, 2));
        balanceDialog.show(getChildFragmentManager(), "EIPOAvailableBalanceDialog");
    }

    private void showAddConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new EipoAddConfirmationDialog();
        }
        // The dialog receives the texts already on screen, so it mirrors whatever updateDisplay
        // last wrote.
        confirmDialog.setData(
                ipoName,
                ipoCode,
                shareRangeText.getText().toString(),
                shareAppliedText.getText().toString(),
                totalShareCostText.getText().toString());
        confirmDialog.show(getChildFragmentManager(), "EIPOAddConfirmDialog");
    }

    private void showSubmissionStatusDialog(boolean success) {
        if (statusDialog == null) {
            statusDialog = new SubmissionStatusDialog();
        }
        // The same instance is reused, so its status is set again before every show.
        statusDialog.setStatus(ipoCode, success);
        statusDialog.show(getChildFragmentManager(), "EIPOSubmissionStatusDialog");
    }

    /**
     * Runs for event 507; without the 'aa01' extra or any lot options it sends nothing.
     */
    private void submitApplication() {
        PlainIntentE intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (intent == null || shareOptions.isEmpty()) {
            return;
        }
        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = super.getApiClient().createRequest(submitListener);
        request.put(0, intent.getStringExtra("aa0"));
        request.put(151, ipoName);
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        // The margin toggle picks each value: 602 is '1' with margin and '2' without, 603 and 604
        // carry marginAmount and marginRate or '0', and 605 carries maxPrice or minPrice, matching
        // selectedPrice in updateDisplay.
        request.put(602, applyMarginView.isSelected() ?
                "1"
                : "2");
        request.put(603, applyMarginView.isSelected() ?
                marginAmount
                : "0");
        request.put(604, applyMarginView.isSelected() ?
                marginRate
                : "0");
        request.put(605, applyMarginView.isSelected() ?
                maxPrice
                : minPrice);
        // The share count is truncated to an int.
        request.put(606, (int) ((double) shareOptions.get(selectedIndex)));
        request.put(54, intent.getStringExtra("aa6"));
        super.sendRequestWithCheck((short) 531, request, false);
    }

    /**
     * Fetches per-currency balance rows for the last step of the chain, showing the spinner again;
     * field 638 is a fixed value.
     */
    private void requestExchangeRate() {

        PlainIntentE intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (intent == null) {
            return;
        }

        ((MainActivity) getActivity()).showLoadingDialog();
        Request request = super.getApiClient().createRequest(exchangeRateListener);
        request.put(0, intent.getStringExtra("aa0"));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
        request.put(54, intent.getStringExtra("aa6"));
        request.put(638, "NPROnly");
        super.sendRequestWithCheck((short) 507, request, false);
    }

    /**
     * Unlike the other request methods it shows no spinner, because the one from requestPriceRange
     * is still up when the price reply calls this.
     */
    private void requestMarginRate() {
        PlainIntentE intent = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (intent == null) {
            return;
        }
        Request request = super.getApiClient().createRequest(marginRateListener);
        request.put(0, intent.getStringExtra("aa0"));
        request.put(151, ipoName);
        request.put(54, intent.getStringExtra("aa6"));
        request.put(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);

        super.sendRequestWithCheck((short) 529, request, false);
    }

    /**
     * Recomputes every derived figure for the selected lot and margin choice; callers must make
     * sure shareOptions holds at least one entry, as index 0 is read.
     */
    public void updateDisplay() {

        selectedPrice = applyMarginView.isSelected() ?
                maxPrice
                : minPrice;

        // With several lots the range runs from first to last; with one lot it appears on both
        // sides, e.g. a single 1000 lot shows as 1000 - 1000 in integerFormat.
        if (shareOptions.size() > 1) {
            shareRangeText.setText(
                    AppConfig.integerFormat.format(shareOptions.get(0))
                            + " - "
                            + AppConfig.integerFormat.format(shareOptions.get(shareOptions.size() - 1))
            );
            shareAppliedText.setText(AppConfig.integerFormat.format(shareOptions.get(selectedIndex)));
        } else {
            shareRangeText.setText(
                    AppConfig.integerFormat.format(shareOptions.get(0))
                            + " - "
                            + AppConfig.integerFormat.format(shareOptions.get(0))
            );
            shareAppliedText.setText(AppConfig.integerFormat.format(shareOptions.get(selectedIndex)));
        }
        if (priceOptions.size() > 0) {
            totalShareCostText.setText(Util.formatNumberSigned((double) priceOptions.get(selectedIndex),
                    1,
                    true,
                    2));
        }


        applicationFeeText.setText(Util.formatNumberSigned(selectedPrice, 1, true, 2));
        // Interest is recomputed only when both dates parse; otherwise loanInterest keeps its
        // previous value (0 at first) and still feeds the total below.
        try {
            Date allotmentDateObj = DATE_FORMAT.parse(allotmentDate);
            Date cutoffDateTimeObj = DATE_TIME_FORMAT.parse(this.cutoffDateTime);

            Calendar allotmentDate = Calendar.getInstance();
            Calendar cutoffDate = Calendar.getInstance();

            allotmentDate.setTime(allotmentDateObj);
            // diff truncates toward zero, so a cutoff four days and ten hours before the allotment
            // date counts as 4 days.
            cutoffDate.setTime(cutoffDateTimeObj);

            // days between the loan cutoff and the allotment date
            int diff = (int) ((allotmentDate.getTimeInMillis() - cutoffDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
            // Interest is lot cost times margin ratio times daily rate times days, e.g. cost
            // 10000, marginRate 90, loanRate 3.5, diff 5: 10000 × 0.9 × (0.035 / 365) × 5 ≈ 4.32.
            loanInterest = (double) priceOptions.get(selectedIndex) * (marginRate / 100) * (loanRate / 100 / 365) * diff;
            interestText.setText(Util.formatNumberSigned(loanInterest, 1, true, 2));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Financed part of the lot cost; with the numbers above, 10000 × 0.9 = 9000.
        marginAmount = (double) priceOptions.get(selectedIndex) * (marginRate / 100);
        amountText.setText(Util.formatNumberSigned(marginAmount, 1, true, 2));

        // With margin the total is fee plus the unfinanced share plus interest, e.g. maxPrice 100
        // + 10000 × 0.1 + 4.32 = 1104.32; without it, fee plus full cost, e.g. minPrice 50 + 10000
        // = 10050.
        if (applyMarginView.isSelected()) {
            totalAmountText.setText(
                    Util.formatNumberSigned(selectedPrice
                                    + (double) priceOptions.get(selectedIndex) * (1 - marginRate / 100)
                                    + loanInterest,
                            1,
                            true,
                            2));
        } else {
            totalAmountText.setText(Util.formatNumberSigned(selectedPrice
                            + (double) priceOptions.get(selectedIndex),
                    1,
                    true,
                    2));
        }
    }


    /**
     * Returns null; this screen builds its requests directly in the request methods above.
     */
    @Override
    protected PairedFlagIntent createRequest(int requestId) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and looks up views; texts and listeners are applied in
        // bindListeners.
        View baseView = inflater.inflate(R.layout.fragment_e_ipo, container, false);

        titleText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_title);
        periodText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_period_nominee);
        shareRangeText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_share_range);
        shareAppliedText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_share_applied_for);
        totalShareCostText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_total_share_cost);
        applicationFeeText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_application_fee);
        totalAmountText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_total_amount);
        loanRateText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_ipo_loan_rate);
        loanCutoffTimeText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_ipo_loan_cutoff_time);
        marginRatioText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_margin_ratio);
        amountText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_amount);
        interestRateText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_interest_rate);
        interestText = (TextView) baseView.findViewById(ViewIds.text_view_e_ipo_interest);
        shareSubImage = (ImageView) baseView.findViewById(ViewIds.image_view_e_ipo_share_applied_for_sub);
        shareAddImage = (ImageView) baseView.findViewById(ViewIds.image_view_e_ipo_share_applied_for_add);
        applyMarginView = baseView.findViewById(ViewIds.view_e_ipo_apply_margin);
        disableMarginView = baseView.findViewById(ViewIds.view_e_ipo_disable_margin);
        resetButton = (Button) baseView.findViewById(ViewIds.button_e_ipo_reset);
        confirmButton = (Button) baseView.findViewById(ViewIds.button_e_ipo_confirm);
        showBalanceLayout = (RelativeLayout) baseView.findViewById(ViewIds.layout_e_ipo_show_balance);

        return baseView;
    }

    @Override
    protected void initViews(View view) {
        // Starts on the first lot; ipoCode falls back to an empty string when missing, while the
        // other argument strings are taken as given.
        selectedIndex = 0;
        ipoName = this.getArguments().getString("aa1");
        ipoCode = this.getArguments().getString("aa2") == null ? "" : this.getArguments().getString("aa2");
        startDate = this.getArguments().getString("aa0");
        periodEnd = this.getArguments().getString("aa20");
        cutoffDateTime = this.getArguments().getString("aa21");
        loanRate = this.getArguments().getDouble("aa18");
        maxPrice = this.getArguments().getDouble("aa17");
        minPrice = this.getArguments().getDouble("aa19");
        allotmentDate = this.getArguments().getString("aa23");

        // Fresh, empty lists; the click handlers and submitApplication check isEmpty before using
        // them.
        shareOptions = new ArrayList<>();
        priceOptions = new ArrayList<>();
    }

    @Override
    public void onEventClick(final int eventId, final View view) {
        // 507 submits, 508 opens page 22, 501 is consumed without action, and any other id goes to
        // the base class.
        switch (eventId) {
            case 501:
                // nothing to do for this event
                break;
            case 507:
                submitApplication();
                break;
            case 508:
                ((MainActivity) getActivity()).openPage(22);
                break;
            default:
                super.onEventClick(eventId, view);
                break;

        }
    }

    @Override
    protected void bindListeners(View view) {
        // Static texts are filled once from the arguments; the loan rate appears both as loan rate
        // and as interest rate.
        titleText.setText(ipoName + " " + ipoCode);
        loanRateText.setText(Util.formatNumberSigned(loanRate, 1, true, 2) + "%");
        interestRateText.setText(Util.formatNumberSigned(loanRate, 1, true, 2) + "%");
        // Dates arrive as yyyyMMdd or yyyyMMddHHmmss and are shown as yyyy/MM/dd; if any of the
        // three fails to parse, neither the period nor the cutoff text is set.
        try {
            Date startDateObj = DATE_FORMAT.parse(this.startDate);
            Date periodEndObj = DATE_TIME_FORMAT.parse(this.periodEnd);
            Date cutoffDatetimeObj = DATE_TIME_FORMAT.parse(this.cutoffDateTime);

            String startDate = new SimpleDateFormat("yyyy/MM/dd").format(startDateObj);
            String endDate = new SimpleDateFormat("yyyy/MM/dd").format(periodEndObj);
            String cutoffDate = new SimpleDateFormat("yyyy/MM/dd").format(cutoffDatetimeObj);

            periodText.setText(startDate + " " + this.getString(R.string.cms_upcoming_ipo_date_to) + " " + endDate);
            loanCutoffTimeText.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(cutoffDatetimeObj));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        resetButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        shareSubImage.setOnClickListener(this);
        shareAddImage.setOnClickListener(this);
        applyMarginView.setOnClickListener(this);
        showBalanceLayout.setOnClickListener(this);
        // Margin starts off, so the first updateDisplay prices with minPrice.
        applyMarginView.setSelected(false);

        // Sent last so the views and listeners are ready when the reply arrives.
        requestPriceRange();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case ViewIds.button_e_ipo_reset:
                // Reset returns to the first lot with margin off, hides the four margin figures
                // and shows the disable overlay.
                selectedIndex = 0;
                applyMarginView.setSelected(false);
                interestRateText.setVisibility(View.INVISIBLE);
                marginRatioText.setVisibility(View.INVISIBLE);
                interestText.setVisibility(View.INVISIBLE);
                amountText.setVisibility(View.INVISIBLE);
                disableMarginView.setVisibility(!applyMarginView.isSelected() ? View.VISIBLE : View.GONE);
                if (!shareOptions.isEmpty()) {
                    updateDisplay();
                }
                break;
            case ViewIds.button_e_ipo_confirm:
                showAddConfirmDialog();
                break;
            case ViewIds.image_view_e_ipo_share_applied_for_sub:
                // Steps down one lot, but not below index 0.
                if (!(selectedIndex == 0) && !shareOptions.isEmpty()) {
                    selectedIndex--;
                    updateDisplay();
                }
                break;
            case ViewIds.image_view_e_ipo_share_applied_for_add:
                // Steps up one lot, but not past the last entry.
                if (!(selectedIndex == shareOptions.size() - 1) && !shareOptions.isEmpty()) {
                    selectedIndex++;
                    updateDisplay();
                }
                break;
            case ViewIds.view_e_ipo_apply_margin:
                try {
                    // If the cutoff fails to parse, the catch below ignores it and margin stays as
                    // it was.
                    Date cutoffDatetimeObj = DATE_TIME_FORMAT.parse(cutoffDateTime);

                    Calendar now = Calendar.getInstance();
                    Calendar margin = Calendar.getInstance();
                    margin.setTime(cutoffDatetimeObj);

                    // margin can only be toggled before the loan cutoff and when a margin ratio is available
                    if (!(now.getTimeInMillis() > margin.getTimeInMillis()) && marginRate != 0) {
                        // Each toggle flips the selection, shows or hides the four margin figures
                        // together and shows the disable overlay only while margin is off.
                        applyMarginView.setSelected(!applyMarginView.isSelected());

                        interestRateText.setVisibility(applyMarginView.isSelected() ? View.VISIBLE : View.INVISIBLE);
                        marginRatioText.setVisibility(applyMarginView.isSelected() ? View.VISIBLE : View.INVISIBLE);
                        interestText.setVisibility(applyMarginView.isSelected() ? View.VISIBLE : View.INVISIBLE);
                        amountText.setVisibility(applyMarginView.isSelected() ? View.VISIBLE : View.INVISIBLE);

                        disableMarginView.setVisibility(!applyMarginView.isSelected() ? View.VISIBLE : View.GONE);
                        if (!shareOptions.isEmpty()) {
                            updateDisplay();
                        }
                    }

                } catch (ParseException ignored) {

                }
                break;
            case ViewIds.layout_e_ipo_show_balance:
                // Shows the last HKD figures read by the balance reply.
                showBalanceDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Dismissing with state loss allowed keeps the dismissal from throwing after the
        // fragment's state has been saved.
        super.onPause();
        if (confirmDialog != null) {
            confirmDialog.dismissAllowingStateLoss();
        }
        if (statusDialog != null) {
            statusDialog.dismissAllowingStateLoss();
        }
    }
}
