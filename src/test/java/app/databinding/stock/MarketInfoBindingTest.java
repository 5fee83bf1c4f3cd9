/*
 * Inflates the watchlist header layout and wraps it in MarketInfoBindingImpl. The binding must
 * expose the layout's views by id and register itself as the root's data binding tag. Its bound
 * delay text is written only after requestUpdate and a pass of the main looper, not when the
 * binding is constructed.
 */
package app.databinding.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletro.cms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A generated binding finds its layout's views and writes its bound text on the next main-loop pass. */
@RunWith(RobolectricTestRunner.class)
public class MarketInfoBindingTest {

    @Test
    public void headerBindingMapsItsViewsAndBindsTheDelayLabelOnceOnTheMainLoop() {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.view_item_header_watchlist, null);
        // null is passed for the binding component, and the already inflated root is handed in.
        MarketInfoBindingImpl binding = new MarketInfoBindingImpl(null, root);

        assertSame(root, binding.getRoot());
        assertEquals(R.id.text_view_market_type, binding.marketTypeText.getId());
        assertEquals(R.id.text_view_last_update_time, binding.lastUpdateTimeText.getId());
        assertEquals(R.id.text_view_delay_label, binding.delayLabelContainer.getId());
        // Data binding's lookup of a view's binding reads this tag, so the binding must set it on
        // the root.
        assertSame(binding, root.getTag(R.id.dataBinding));

        // the bound text view (tag binding_1) sits in the delay label; it is filled on the main loop
        TextView bound = (TextView) ((ViewGroup) binding.delayLabelContainer).getChildAt(1);
        // A freshly built binding starts with pending bindings, so the bound text has not been
        // written yet.
        assertTrue(binding.hasPendingBindings());
        binding.requestUpdate();
        // requestUpdate only schedules the rebind, and idling the main looper runs it. After that
        // no bindings are pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.hasPendingBindings());
        // The bound text is the delay string from resources with ")" appended.
        assertEquals(context.getString(R.string.delay_15_mins) + ")", bound.getText().toString());
    }
}
