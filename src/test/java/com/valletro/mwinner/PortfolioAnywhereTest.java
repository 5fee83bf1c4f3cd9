package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valletro.cms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.config.TaskCallback;
import app.fragment.HomeFragment;
import app.fragment.PortfolioDetailsFragment;
import app.fragment.PortfolioFragment;
import app.fragment.PortfolioNameFragment;
import app.fragment.PortfolioStockFragment;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Response;

/**
 * Portfolio Anywhere from the start, for a member logged in through the member login (4): a new
 * portfolio is named (208), a stock is found (108) and bought into it (220), and its details
 * (200, 236) show the profit and loss that follow from the holding at the data host's price.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioAnywhereTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        StandIns.start();
        // The field is static, so it is reset here, whatever an earlier test left in it.
        MainActivity.initialized = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login waits for the home page so the request goes through an activity that has
        // finished starting.
        assertTrue(StandIns.runUntil(() -> body() instanceof HomeFragment));
        // The password goes as the Util.md5Hex of the plain one, not as typed.
        login("demo", Util.md5Hex("demo123"));
    }

    private Fragment body() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private View view(int id) {
        return body().getView().findViewById(id);
    }

    /** The member login request as the login page sends it; its account becomes the session. */
    private void login(String user, String password) throws Exception {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setHighPart(4);
        request.putExtra("user_id", user);
        request.putExtra("password", password);
        request.putExtra("language", 0);
        activity.sendRequest(request, new TaskCallback() {
            @Override
            public void onResponse(Response response) {
                // The first account becomes the session; an empty body list would throw here
                // inside the callback.
                ArrayList<AccountInfo> accounts = response.getParcelableArrayListExtra("body");
                activity.setLoginIntent(accounts.get(0));
            }

            @Override
            public boolean canRequest(PairedFlagIntent r) {
                // Returning true lets the activity send the request.
                return true;
            }
        });
        // The test may not go on until the callback has set the session, since the portfolio pages
        // need it.
        assertTrue(StandIns.runUntil(() -> activity.getUserSession() != null));
    }

    @Test
    public void aNewPortfolioHoldsTheBoughtStockWithItsProfitAndLoss() throws Exception {
        activity.openPage(42);
        assertTrue(StandIns.runUntil(() -> body() instanceof PortfolioFragment));
        ListView portfolios = (ListView) view(R.id.list_view_portfolio);
        assertEquals(View.VISIBLE, portfolios.getVisibility());
        // the footer row adds a portfolio
        portfolios.performItemClick(null, 0, 0);
        assertTrue(StandIns.runUntil(() -> body() instanceof PortfolioNameFragment));
        ((TextView) view(R.id.edit_text_input)).setText("Growth");
        view(R.id.linear_layout_add_stock).performClick();

        assertTrue(StandIns.runUntil(() -> body() instanceof PortfolioStockFragment));
        ((TextView) view(R.id.edit_text_input)).setText("700");
        ListView results = (ListView) view(R.id.list_view_stock_search);
        assertTrue(StandIns.runUntil(() -> results.getAdapter().getCount() > 0));
        results.performItemClick(null, 0, 0);
        view(R.id.linear_layout_portfolio_anywhere_buy).performClick();
        ((TextView) view(R.id.text_view_entry)).setText("350");
        ((TextView) view(R.id.text_view_shares)).setText("100");
        view(R.id.text_view_done).performClick();
        // Leaving the stock page is the sign that Done saved the holding.
        assertTrue(StandIns.runUntil(() -> !(body() instanceof PortfolioStockFragment)));

        activity.openPage(42);
        // A count of 2 shows the list now holds the new portfolio as well as the footer.
        assertTrue(StandIns.runUntil(() -> body() instanceof PortfolioFragment
                && ((ListView) view(R.id.list_view_portfolio)).getAdapter().getCount() == 2));
        ((ListView) view(R.id.list_view_portfolio)).performItemClick(null, 0, 0);
        // pl() gives null until a holdings page shows the value, so the poll waits for the price
        // to arrive.
        assertTrue(StandIns.runUntil(() -> body() instanceof PortfolioDetailsFragment && pl() != null));
        // 100 shares bought at 350 and priced at 380.20: cost 35000, value 38020, P/L +3,020 (+8.6%)
        assertEquals("+3,020/+8.6%", pl());
    }

    /** The P/L of the details page's header, once a holdings page shows it. */
    private String pl() {
        View root = body().getView();
        // A ViewPager adds its page views while it is measured, so without this exact 1080 × 1920
        // pass the pager holds no page and text_view_pl cannot be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View pager = root.findViewById(R.id.view_pager);
        TextView pl = (TextView) pager.findViewById(R.id.text_view_pl);
        // Both a missing view and empty text give null, so runUntil keeps polling.
        return pl == null || pl.getText().length() == 0 ? null : pl.getText().toString();
    }
}
