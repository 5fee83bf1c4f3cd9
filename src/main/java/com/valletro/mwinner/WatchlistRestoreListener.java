package com.valletro.mwinner;

import android.content.Context;

import app.model.Portfolio;
import app.quote.StockList;
import app.stock.HttpClient;
import app.stock.StockParser;

import java.util.ArrayList;

/**
 * The device's cloud watchlist read back when the account is bound (MainActivity, response 432):
 * the saved portfolios (portfolio) or the latest searches replace the stored lists by market.
 */
class WatchlistRestoreListener implements HttpClient.ResponseListener {

    final MainActivity activity;
    final boolean portfolio;

    @Override
    public void onSuccess(String url, Object result) {
        StockList stockList = StockParser.parseSearchResult((String) result);
        if ("100".equalsIgnoreCase(stockList.title)) {
            ArrayList<Integer> hkList = new ArrayList<>();
            ArrayList<Integer> shList = new ArrayList<>();
            ArrayList<String> usList = new ArrayList<>();
            for (String symbol : stockList.symbols) {
                if (Util.getMarketType(symbol) == AppUrls.MarketCode.HK) {
                    hkList.add(Integer.valueOf(Integer.parseInt(symbol)));
                }
                // SH and SZ symbols share one list.
                if (Util.getMarketType(symbol) == AppUrls.MarketCode.SHA
                        || Util.getMarketType(symbol) == AppUrls.MarketCode.SHB) {
                    shList.add(Integer.valueOf(Integer.parseInt(symbol)));
                }
                if (Util.getMarketType(symbol) == AppUrls.MarketCode.SZA
                        || Util.getMarketType(symbol) == AppUrls.MarketCode.SZB) {
                    shList.add(Integer.valueOf(Integer.parseInt(symbol)));
                }
                if (Util.getMarketType(symbol) == AppUrls.MarketCode.US) {
                    usList.add(symbol);
                }
            }
            Context context = activity.getBaseContext();
            ArrayList<String> sequence = stockList.names;
            if (portfolio) {
                // Each market list is replaced wholesale. The portfolio is loaded first so its
                // other extras survive the save.
                Portfolio hkPortfolio = AppSettingsStore.loadGroupedMyPortfolioHk(context);
                hkPortfolio.putExtra("my_portfolio_list", hkList);
                AppSettingsStore.saveGroupedMyPortfolioHk(context, hkPortfolio);
                Portfolio shPortfolio = AppSettingsStore.loadGroupedMyPortfolioCn(context);
                shPortfolio.putExtra("my_portfolio_list", shList);
                AppSettingsStore.saveGroupedMyPortfolioCn(context, shPortfolio);
                Portfolio usPortfolio = AppSettingsStore.loadGroupedMyPortfolioUs(context);
                usPortfolio.putExtra("my_portfolio_list", usList);
                AppSettingsStore.saveGroupedMyPortfolioUs(context, usPortfolio);
                AppSettingsStore.saveGroupMyPortfolioSequence(context, sequence);
            } else {
                // The three market lists overwrite the stored latest searches even when a list is
                // empty.
                MainActivity.launchIntent.putExtra("latest_search", hkList);
                AppSettingsStore.saveLatestSearch(context, MainActivity.launchIntent);
                MainActivity.launchIntent.putExtra("latest_search_sh", shList);
                AppSettingsStore.saveLatestSearchSh(context, MainActivity.launchIntent);
                MainActivity.launchIntent.putExtra("latest_search_us", usList);
                AppSettingsStore.saveLatestSearchUs(context, MainActivity.launchIntent);
                AppSettingsStore.saveWatchlistSequence(context, sequence);
            }
        }
    }

    @Override
    public void onError(String url, String message) {
    }

    @Override
    public void onUnknownHost(String url, String message) {
    }

    WatchlistRestoreListener(MainActivity activity, boolean portfolio) {
        this.activity = activity;
        this.portfolio = portfolio;
    }
}
