package repository;

import android.content.Context;

import app.stock.HttpClient;
import app.stock.StockApi;

import com.valletro.mwinner.AppSettingsStore;

import java.util.ArrayList;

/**
 * Where the newer watchlist's view model (app.watchlist2.WatchlistViewModel) keeps and sends its
 * lists: the market order of the watchlist and of my portfolio as AppSettingsStore stores them,
 * the upload of a list to the device's cloud watchlist (StockApi.updateWatchlist), and the
 * quotes of the listed codes (StockApi.getQuotes, with the US names from the stock search).
 */
public class WatchlistRepository {

    /** isSync sends the list as a save, isMyPortfolio marks it as the portfolio's codes. */
    public void saveWatchlist(boolean isSync, boolean isMyPortfolio, String aaDeviceId, ArrayList<String> watchlist,
            HttpClient.ResponseListener listener) {
        StockApi.updateWatchlist(isSync, isMyPortfolio, aaDeviceId, watchlist, listener);
    }

    public ArrayList<String> getMyPortfolioMarkets(Context context) {
        return AppSettingsStore.loadGroupMyPortfolioSequence(context);
    }

    public ArrayList<String> getWatchlistMarkets(Context context) {
        return AppSettingsStore.loadWatchlistSequence(context);
    }

    /** Quotes of the codes: primary (live) and secondary (delayed) groups, in the language index. */
    public void loadQuotes(ArrayList<String> primary, ArrayList<String> secondary, String memberId, int language,
            HttpClient.ResponseListener listener) {
        StockApi.getQuotes(primary, secondary, memberId, language, listener);
    }

    /** The US codes' names from the stock search. */
    public void searchUsNames(ArrayList<String> usCodes, int language, HttpClient.ResponseListener listener) {
        StockApi.searchByMarket(usCodes, app.quote.MarketInfo.Region.US, language, listener);
    }
}
