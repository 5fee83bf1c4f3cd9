/*
 * Checks the pie slice label formatter. The entry's data tag picks the label: 0 gives "Available"
 * and 1 gives "Used". The value is written with one decimal, thousands grouping and " %". A tag of
 * 2 gives an empty string, and the overload without an entry gives only the percentage.
 */
package app.chart.format;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account page's pie labels: the slice's tag names it, the value is a percentage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountPieFormatterTest {

    @Test
    public void labelsSlicesByTheirTag() {
        AccountPieFormatter formatter = new AccountPieFormatter(RuntimeEnvironment.getApplication());
        // The entry values (150, 50, 5) differ from the values passed to the formatter, which
        // shows the label text comes from the passed value.
        PieEntry available = new PieEntry(150);
        available.setData(0);
        PieEntry used = new PieEntry(50);
        used.setData(1);
        PieEntry other = new PieEntry(5);
        other.setData(2);

        assertEquals("Available : 75.0 %", formatter.getFormattedValue(75f, available, 0, null));
        // 1234.56 is rounded to one decimal and grouped, giving "1,234.6".
        assertEquals("Used : 1,234.6 %", formatter.getFormattedValue(1234.56f, used, 0, null));
        assertEquals("", formatter.getFormattedValue(5f, other, 0, null));
        assertEquals("0.0 %", formatter.getFormattedValue(0f, null));
    }
}
