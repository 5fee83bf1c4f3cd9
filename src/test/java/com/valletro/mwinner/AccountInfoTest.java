package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.order.AccountInfoFragment;
import app.order.MyPortfolioFragment;

import com.valletro.cms.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account information page (505) loads rates, the account summary and the cash of
 * each currency from the trading host and shows the totals of all currencies in HKD; the brokerage
 * portfolio (516) shows each holding's P/L from the host's cost price and its gainers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    @After
    public void logout() {
        TradingSession.close();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void accountInfoShowsTheBalancesTheHostHolds() throws Exception {
        TradingSession s = new TradingSession();
        AccountInfoFragment info = s.open(505, AccountInfoFragment.class, "C001", "pass1234");
        assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing() && !text(info.getView(), R.id.text_view_ledger_balance_value).isEmpty()));
        // HKD 100,000, CNY 20,000 at 1.08 and USD 5,000 at 7.8; buy orders in the market hold cash
        assertEquals("160,600.00", text(info.getView(), R.id.text_view_ledger_balance_value));
        double onHold = Double.parseDouble(text(info.getView(), R.id.text_view_cash_on_hold_value).replace(",", ""));
        assertEquals(160600 - onHold, Double.parseDouble(text(info.getView(), R.id.text_view_purchasing_power_value).replace(",", "")), 0.001);
    }

    @Test
    public void aCurrencyHeadingShowsThatCurrencysSummary() throws Exception {
        TradingSession s = new TradingSession();
        AccountInfoFragment info = s.open(505, AccountInfoFragment.class, "C001", "pass1234");
        assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing() && !text(info.getView(), R.id.text_view_ledger_balance_value).isEmpty()));
        // the USD row: 5,000 that no order holds (the heading answered "no record" before)
        TradingSession.click(info, R.id.layout_account_info_heading_usd);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.linear_layout_other_info).getVisibility());
        assertEquals("5,000.00", text(info.getView(), R.id.text_view_account_info_cover_page_purchasing_power));
    }

    @Test
    public void brokeragePortfolioShowsProfitAndGainersFromTheCostPrices() throws Exception {
        TradingSession s = new TradingSession();
        MyPortfolioFragment page = s.open(516, MyPortfolioFragment.class, "C001", "pass1234");
        RecyclerView holdings = page.getView().findViewById(R.id.list_view_my_portfolio_holdings);
        assertTrue(StandIns.runUntil(() -> !s.activity.isDialogShowing() && holdings.getAdapter().getItemCount() == 2));
        // the holdings by code: 2000 HSBC at a cost price of 58, last 61.00 (the data host's quote)
        RecyclerView.ViewHolder hsbc = holdings.getAdapter().createViewHolder(holdings, 0);
        holdings.getAdapter().bindViewHolder(hsbc, 0);
        assertEquals("00005 HSBC HOLDINGS", text(hsbc.itemView, R.id.text_view_my_portfolio_holding_name));
        assertEquals("6,000.00", text(hsbc.itemView, R.id.text_view_my_portfolio_holding_profit_loss));

        // the HK market's figures: both holdings gained, first TENCENT (26.5 %): 1000 x (380.2 - 300.5)
        TradingSession.click(page, R.id.layout_my_portfolio_market_hk);
        TradingSession.click(page, R.id.layout_my_portfolio_heading_figures);
        ListView gainers = page.getView().findViewById(R.id.list_view_my_portfolio_figures_gainers);
        assertEquals(2, gainers.getAdapter().getCount());
        assertEquals("+$79,700", text(gainers.getAdapter().getView(0, null, gainers), R.id.text_view_pl));
    }
}
