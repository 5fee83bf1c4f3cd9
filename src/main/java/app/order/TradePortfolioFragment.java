/*
 * Shows the trade portfolio page by inflating fragment_trade_portfolio. createRequest returns
 * null, and the view setup and listener hooks are left empty, so the page builds no requests of
 * its own.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valletro.cms.R;

import app.model.PairedFlagIntent;

public class TradePortfolioFragment extends BaseTradingFragment {

    @Override
    protected PairedFlagIntent createRequest(int type) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_trade_portfolio, parent, false);
    }

    @Override
    protected void initViews(View rootView) {

    }

    @Override
    protected void bindListeners(View rootView) {

    }
}
