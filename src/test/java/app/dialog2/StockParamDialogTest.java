package app.dialog2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.theme.ChartUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chart page's indicator parameter dialog: the indicator's parameters shown, edited and
 *  read back, and reset to the indicator's defaults. */
@RunWith(RobolectricTestRunner.class)
public class StockParamDialogTest {

    @Test
    public void parametersShownEditedAndResetToTheIndicatorsDefaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StockParamDialog dialog = new StockParamDialog(activity, v -> { });
        dialog.setParams("BOLL", new String[] {"30", "3"});
        dialog.show();

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linear_layout_param2).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.linear_layout_param3).getVisibility());
        ((TextView) dialog.findViewById(R.id.text_view_param1)).setText("25");
        assertArrayEquals(new String[] {"25", "3"}, dialog.getParams());

        // main chart type 9 (Bollinger bands): 20 periods, 2 deviations
        dialog.resetMainChartParams(ChartUrls.indexOfMainChartType(9));
        assertArrayEquals(new String[] {"20", "2"}, dialog.getParams());
        // sub chart type 3 (MACD): 12, 26, 9; the dialog shows only the rows setParams opened
        dialog.setParams("MACD", new String[] {"1", "2", "3"});
        dialog.resetSubChartParams(ChartUrls.indexOfPeriodType(3));
        assertArrayEquals(new String[] {"12", "26", "9"}, dialog.getParams());
    }
}
