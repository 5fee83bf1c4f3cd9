/*
 * Formats chart values as percentages with one decimal place and digit grouping, for both pie
 * slice labels and axis ticks. A slice label is prefixed with a name taken from a string resource,
 * chosen by the integer stored as the entry's data. The context passed in must therefore stay
 * usable for resource lookups.
 */
package app.chart.format;

import android.content.Context;

import com.valletro.cms.R;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class AccountPieFormatter implements IValueFormatter, IAxisValueFormatter {

    protected DecimalFormat decimalFormat;
    protected Context context;

    public AccountPieFormatter(Context context) {

        this.decimalFormat = new DecimalFormat("###,###,##0.0");

        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        String name;
        PieEntry pieEntry;
        int id;

        // pie chart
        pieEntry = (PieEntry) entry;
        // The entry's data must be a non-null Integer, or the unboxing cast fails. Id 0 picks the
        // available name, 1 the used name, and any other id gives an empty label. Example: id 1
        // and value 1234.5 give the used name followed by " : 1,234.5 %".
        id = (int) pieEntry.getData();
        switch (id) {
            case 0:
                name = context.getString(R.string.cms_account_info_account_available);
                break;

            case 1:
                name = context.getString(R.string.cms_account_info_account_used);
                break;

            default:
                return "";
        }

        return name + " : " + decimalFormat.format(value) + " %";
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // Axis labels use the same pattern with no name, so 0 becomes "0.0 %".
        return decimalFormat.format(value) + " %";
    }
}
