/*
 * Shows portfolio holdings in a list capped at five rows, each giving description, symbol, an
 * amount change with a currency sign and a percentage change. getView derives both figures from
 * the market and cost price strings and the quantity, rounds them through Util and trims trailing
 * zeros with trimTrailingZeros. Parse failures and non-finite results show N/A. Both figures are
 * coloured from the shared Util.signMultiplier flag rather than from each row's own sign.
 */
package app.cms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model4.PlainIntentL;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.util.List;

public class MyPortfolioGainersAdapter extends ArrayAdapter<PlainIntentL> {

    private LayoutInflater inflater;
    private Resources resources;
    private View.OnClickListener clickListener;
    double factorOne = 1.0;
    double factorTwo = 1.2;
    double factorThree = 7.8;
    double forwardRatio = 1.0;
    double inverseRatio = 1.0;

    public MyPortfolioGainersAdapter(Context context, List<PlainIntentL> data,
                               View.OnClickListener clickListener) {
        super(context, 0, data);

        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.clickListener = clickListener;

        // The factor fields give forwardRatio = 7.8 / 1.2 = 6.5 and inverseRatio = 1.2 / 7.8,
        // about 0.1538.
        this.forwardRatio = factorThree/factorTwo;
        this.inverseRatio = factorTwo/factorThree;

    }

    /**
     * Zeros are trimmed only when a dot appears after the first character, so "12.500" becomes
     * "12.5", and "12.000" becomes "12." and then "12". A string with no dot, such as "1200",
     * comes back unchanged, so integer zeros are kept. A string that starts with a dot has all its
     * dots removed instead.
     */
    public static String trimTrailingZeros(String number) {
        if(number.indexOf(".") > 0){
            number = number.replaceAll("0+?$", "");//去掉多余的0
            number = number.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        if(number.indexOf(".") == 0){
            number = number.replaceAll("\\.", "");
        }
        return number;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Caps the visible rows at five whatever the backing list holds: 8 items give 5, 3 give 3,
        // and an empty list gives 0.
        if (super.getCount() <= 5) {
            count = super.getCount();
        } else {
            count = 5;
        }
        return count;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_my_portfolio_cms_figures_gainers, parent,
                    false);
        }
        PlainIntentL data = getItem(position);
        TextView PLView = (TextView) v.findViewById(R.id.text_view_pl);
        TextView PLPctView = (TextView) v.findViewById(R.id.text_view_pl_pct);
        TextView despTextView = (TextView) v.findViewById(R.id.text_view_desp);
        TextView symbolTextView  = (TextView) v.findViewById(R.id.text_view_symbol);
        String market = data.getStringExtra("aa12").toLowerCase();
        String currency = data.getStringExtra("aa14").toLowerCase();
        String dispCurrency = "$";

        // The currency symbol is ¥ when aa14 is rmb or cny in any letter case, and $ for every
        // other value.
        if (data.getStringExtra("aa14").equalsIgnoreCase("rmb") ||
                data.getStringExtra("aa14").equalsIgnoreCase("cny")) {
            dispCurrency = "¥";
        }else{
            dispCurrency = "$";
        }

        Double PL;
        String sPL;
        String mktPrice = data.getStringExtra("aa3");
        String costPrice =  data.getStringExtra("aa16") ;

        try{
            // The amount is (market − cost) × quantity rounded to 4 places; market 10.5, cost 10
            // and quantity 200 give 100. The absolute value is formatted and the sign is prefixed
            // on its own, so −100 shows a minus, then the currency symbol, then the digits.
            // Missing or non-numeric prices throw and fall into the catch, which shows N/A.
            PL = Util.roundToBigDecimal((Double.parseDouble(mktPrice) - Double.parseDouble(costPrice) ) * data.getDoubleExtra("aa2", 0.0), 4).doubleValue();
            sPL = Util.formatNumberRounded(Math.abs(PL), 1, true, 4);
            sPL = trimTrailingZeros(sPL);
            String sSign = "+";

            if(Double.isNaN(PL) || Double.isInfinite(PL))
                PLView.setText("N/A");
            else{
                if(PL<0)
                    sSign = "-";
                PLView.setText( sSign + dispCurrency + sPL);
            }
        }catch(Exception  e){
            PLView.setText("N/A");
        }
        Double PLPct;
        String sPLPct;
        try{
            // The percentage is (market − cost) / cost × 100, so market 9 with cost 10 gives −10.
            // Here the signed value is formatted, unlike the amount, so only non-negative results
            // get the "+" prefix and negatives get none.
            PLPct = Util.roundToBigDecimal(
                    (
                            ((Double.parseDouble(mktPrice) - Double.parseDouble(costPrice) )/Double.parseDouble(costPrice)
                            ) * 100),4).doubleValue();
            sPLPct = Util.formatNumberRounded(PLPct, 1, true, 4);
            sPLPct = trimTrailingZeros(sPLPct);
            String sSign = "+";

            if(Double.isNaN(PLPct) || Double.isInfinite(PLPct))
                PLPctView.setText("N/A");
            else{
                if(PLPct<0)
                    sSign = "";
                PLPctView.setText( sSign + sPLPct+ "%");
            }
        }catch(Exception  e){
            PLPctView.setText("N/A");
        }
        // The colour depends on Util.signMultiplier, not on this row's sign, so both figures share
        // one colour: positive when the flag is 1 and negative otherwise.
        if(Util.signMultiplier == 1) {
            PLView.setTextColor(resources.getColor(R.color.cms_common_positive_number));
            PLPctView.setTextColor(resources.getColor(R.color.cms_common_positive_number));
        } else {
            PLView.setTextColor(resources.getColor(R.color.cms_common_negative_number));
            PLPctView.setTextColor(resources.getColor(R.color.cms_common_negative_number));
        }

        despTextView.setText(data.getStringExtra("aa0"));
        symbolTextView.setText(data.getStringExtra("aa1"));

        return v;
    }//end getView

}//End MyPortfolioGainersAdapter
