package com.valletro.mwinner;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import app.order.AccountInfoFragment;
import app.stock.HttpClient;
import app.stock.StockApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6: the watchlist a device uploaded comes back after the trading login binds the device
 * (432): the device's saved codes become the HK portfolio and the latest searches.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRestoreTest {

    @After
    public void logout() {
        TradingSession.close();
    }

    @Test
    public void bindingRestoresTheDevicesWatchlist() throws Exception {
        TradingSession s = new TradingSession();
        // the account id the data host gives a login id it has no device for
        String device = "A" + Math.abs("C001".hashCode());
        boolean[] saved = { false };
        StockApi.updateWatchlist(true, true, device, new ArrayList<>(Arrays.asList("00388")), new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String url, Object obj) {
                saved[0] = true;
            }

            @Override
            public void onError(String url, String msg) {
            }

            @Override
            public void onUnknownHost(String url, String msg) {
            }
        });
        assertTrue(StandIns.runUntil(() -> saved[0]));

        s.open(505, AccountInfoFragment.class, "C001", "pass1234");
        assertTrue("the portfolio was not restored", StandIns.runUntil(() -> AppSettingsStore
                .loadGroupedMyPortfolioHk(RuntimeEnvironment.getApplication())
                .getIntegerArrayListExtra("my_portfolio_list").contains(388)));
        assertTrue("the latest searches were not restored", StandIns.runUntil(() -> {
            ArrayList<Integer> latest = MainActivity.launchIntent.getIntegerArrayListExtra("latest_search");
            return latest != null && latest.contains(388);
        }));
    }
}
