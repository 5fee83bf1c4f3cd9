/*
 * A fee and interest calculator dialog. The price and two percentage rates arrive in the arguments
 * Bundle. The user fills in the quantity and the optional interest inputs through the activity's
 * number input dialog. Calculate then writes the application amount, each fee, the interest and
 * the total into the result views. setArguments must run before bindListeners, which reads the
 * Bundle, and bindData shows the rates and the toggle state. interestEnabled is shared state: it
 * decides which fields accept taps, the toggle label, and whether interest enters the total.
 */
package app.dialog2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

public class CalculatorDialog extends BaseDialogFragment implements NumberInputDialog.NumberInputListener, View.OnClickListener {

    private Button enableInterestButton;
    private TextView quantityView;
    private TextView interestView;
    private TextView noOfDaysView;
    private TextView depositView;
    private TextView sfcLevyView;
    private TextView exchangeFeeView;
    private TextView applicationAmountView;
    private TextView brokerageFeeView;
    private TextView pctLevyView;
    private TextView pctExchangeFeeView;
    private TextView interestAmountView;
    private TextView totalView;

    /**
     * Price per unit; the quantity is multiplied by it to give the application amount.
     */
    private float price;
    /**
     * Both rates are percentages of the application amount, so a value of 0.004 means 0.004
     * percent.
     */
    private float sfcLevyRate;
    private float exTradeFeeRate;
    private boolean interestEnabled;

    /**
     * Kept from setArguments because bindListeners reads its values; it is null until then.
     */
    private Bundle arguments;

    public CalculatorDialog() {
    }

    /**
     * Enables or disables the three interest inputs and sets the toggle label to match
     * interestEnabled; disabled fields keep their text, but the calculation ignores it while
     * interest is off.
     */
    private void updateInterestState() {
        if(interestEnabled) {
            enableInterestButton.setText(getString(R.string.cal_enable));
            interestView.setEnabled(true);
            noOfDaysView.setEnabled(true);
            depositView.setEnabled(true);
        } else {
            enableInterestButton.setText(getString(R.string.cal_disable));
            interestView.setEnabled(false);
            noOfDaysView.setEnabled(false);
            depositView.setEnabled(false);
        }
    }

    @Override
    protected PairedFlagIntent createRequest(int event) {
        return null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calculator, container, false);
        enableInterestButton = (Button)view.findViewById(R.id.button_enable_interest);
        quantityView = (TextView)view.findViewById(R.id.text_view_quantity);
        interestView = (TextView)view.findViewById(R.id.text_view_interest);
        noOfDaysView = (TextView)view.findViewById(R.id.text_view_no_of_days);
        depositView = (TextView)view.findViewById(R.id.text_view_deposit);
        applicationAmountView = (TextView)view.findViewById(R.id.text_view_application_amount);
        brokerageFeeView = (TextView)view.findViewById(R.id.text_view_brokerage_fee);
        sfcLevyView = (TextView)view.findViewById(R.id.text_view_sfc_transaction_levy);
        pctLevyView = (TextView)view.findViewById(R.id.text_view_pct_transaction_levy);
        exchangeFeeView = (TextView)view.findViewById(R.id.text_view_exchange_trading_fee);
        pctExchangeFeeView = (TextView)view.findViewById(R.id.text_view_pct_ex_trading_fee);
        interestAmountView = (TextView)view.findViewById(R.id.text_view_interest_amount);
        totalView = (TextView)view.findViewById(R.id.text_view_total);
        return view;
    }

    @Override
    protected void bindListeners(View view) {
        // Missing keys default to 0, so a Bundle without a price makes every computed amount 0.
        price = arguments.getFloat("price", 0f);
        sfcLevyRate = arguments.getFloat("sfc_transaction_levy", 0f);
        exTradeFeeRate = arguments.getFloat("ex_trade_fee", 0f);
        // Interest starts enabled each time this runs, whatever the toggle was before.
        interestEnabled = true;
    }

    @Override
    public boolean onValueConfirmed(float value) {
        return false;
    }

    @Override
    protected void bindData(View view) {
        enableInterestButton.setOnClickListener(this);
        quantityView.setOnClickListener(this);
        interestView.setOnClickListener(this);
        noOfDaysView.setOnClickListener(this);
        depositView.setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_calculate).setOnClickListener(this);
        // Shows the rates with three decimals and a percent sign, which depends on bindListeners
        // having already loaded them.
        pctLevyView.setText(getString(R.string.cal_pct_amount, Util.formatNumberFixed(sfcLevyRate, 3) + "%"));
        pctExchangeFeeView.setText(getString(R.string.cal_pct_amount, Util.formatNumberFixed(exTradeFeeRate, 3) + "%"));
        updateInterestState();
    }

    /**
     * Rounds by formatting to two decimals and parsing the text back, so formatNumberFixed must
     * return text that Float.parseFloat accepts.
     */
    float roundToTwoDecimals(float f) {
        return Float.parseFloat(Util.formatNumberFixed(f, 2));
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        this.arguments = arguments;
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.text_view_quantity:
            ((MainActivity)getActivity()).showNumberInputDialog((TextView) v, this, true);
            break;
        case R.id.text_view_interest:
        case R.id.text_view_no_of_days:
        case R.id.text_view_deposit:
            // Interest fields open the input dialog only while interest is enabled, so disabled
            // fields can't be edited.
            if(interestEnabled) {
                ((MainActivity)getActivity()).showNumberInputDialog((TextView) v, this, true);
            }
            break;
        case R.id.button_enable_interest:
            interestEnabled = !interestEnabled;
            updateInterestState();
            break;
        case R.id.button_calculate:
            float application = 0;
            // An empty quantity counts as zero; text that isn't a number makes parseFloat throw.
            if(!quantityView.getText().toString().equals("")) {
                float quantity = Float.parseFloat(quantityView.getText().toString());
                application = quantity * price;
            }
            applicationAmountView.setText(Util.formatNumberNoGrouping(application, 0, true));
            // Brokerage is a flat 1% of the application amount, e.g. 25 on 2500.
            float brokerageFee = application / 100;
            float sfcLevy = sfcLevyRate / 100 * application;
            float exchangeFee = exTradeFeeRate / 100 * application;
            float interestAmount = 0;
            // Each fee is rounded to two decimals before summing, while the fee views below format
            // the unrounded values; e.g. 25 + 0.1 + 0.15 = 25.25.
            float fee = roundToTwoDecimals(brokerageFee) + roundToTwoDecimals(sfcLevy) + roundToTwoDecimals(exchangeFee);
            if(interestEnabled) {
                float deposit = 0;
                float interest = 0;
                float noOfDays = 0;
                if(!depositView.getText().toString().equals("")) {
                    deposit = Float.parseFloat(depositView.getText().toString());
                }
                if(!interestView.getText().toString().equals("")) {
                    interest = Float.parseFloat(interestView.getText().toString());
                }
                if(!noOfDaysView.getText().toString().equals("")) {
                    noOfDays = Float.parseFloat(noOfDaysView.getText().toString());
                }
                // Simple interest on the financed part: fee plus application, minus the deposit
                // percentage, at the annual rate prorated over a 365-day year. E.g. 2500 + 25.25
                // with deposit 10, interest 5 and 73 days gives 0.2 × 2525.25 × 0.9 × 0.05 ≈
                // 22.73.
                interestAmount = noOfDays / 365 * ((fee + application) * (1 - deposit / 100) * (interest / 100));
            }
            // Interest is added unrounded: 2500 + 25.25 + 22.727 ≈ 2547.98 before formatting.
            float total = application + fee + interestAmount;
            brokerageFeeView.setText(Util.formatNumberFixed(brokerageFee, 2));
            sfcLevyView.setText(Util.formatNumberFixed(sfcLevy, 2));
            exchangeFeeView.setText(Util.formatNumberFixed(exchangeFee, 2));
            interestAmountView.setText(Util.formatNumberFixed(interestAmount, 2));
            totalView.setText(Util.formatNumberSigned(total, 0, true, 2));
            break;
        case R.id.button_cancel:
            dismiss();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CalculatorTheme);
    }
}
