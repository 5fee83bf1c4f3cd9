/*
 * Serves the watchlist screens. It saves lists to the server through WatchlistRepository, reads
 * the stored market orders and per-market portfolio Intents from AppSettingsStore, loads quotes
 * into quoteData and sorts quote lists. Quote requests post results from their callbacks with
 * postValue, and the Listener base class sends each failure there as a Resource status.
 * loadQuotesWithCodes chains two requests: it fetches the US codes' names first, then loads the
 * quotes with them.
 */
package app.watchlist2;

import android.app.Application;

import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.quote.MarketInfo;
import app.quote.QuoteItem;
import app.stock.HttpClient;
import app.stock.Resource;
import app.stock.StockParser;
import app.watchlist.WatchlistFragment;
import com.valletro.mwinner.AppSettingsStore;
import repository.WatchlistRepository;

public class WatchlistViewModel extends AndroidViewModel {
    private final WatchlistRepository repository;
    /** The quotes of the last load: SUCCESS with the rows, ERROR, or NETWORK_ERROR. */
    public final MutableLiveData<Resource<ArrayList<QuoteItem>>> quoteData = new MutableLiveData<>();

    public WatchlistViewModel(Application application) {
        super(application);
        this.repository = new WatchlistRepository();
    }

    /**
     * Fire-and-forget: all three callbacks are empty, so success or failure is not reported.
     */
    public void saveWatchlist(boolean isSync, boolean isMyPortfolio, String aaDeviceId, ArrayList<String> watchlist) {
        this.repository.saveWatchlist(isSync, isMyPortfolio, aaDeviceId, watchlist, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String apiId, Object data) {

            }

            @Override
            public void onError(String apiId, String errorMessage) {

            }

            @Override
            public void onUnknownHost(String apiId, String hostName) {

            }
        });
    }

    public ArrayList<String> getMyPortfolioMarkets() {
        return this.repository.getMyPortfolioMarkets(getApplication());
    }

    public ArrayList<String> getWatchlistMarkets() {
        return this.repository.getWatchlistMarkets(getApplication());
    }

    /** The stored my-portfolio lists (my_portfolio_list) of each market. */
    public Intent getHkPortfolioIntent() {
        return AppSettingsStore.loadGroupedMyPortfolioHk(getApplication());
    }

    public Intent getCnPortfolioIntent() {
        return AppSettingsStore.loadGroupedMyPortfolioCn(getApplication());
    }

    public Intent getUsPortfolioIntent() {
        return AppSettingsStore.loadGroupedMyPortfolioUs(getApplication());
    }

    /** Loads the quotes of the codes into quoteData. */
    public void loadQuotes(ArrayList<String> primary, ArrayList<String> secondary, String memberId, int language) {
        loadQuotes(primary, secondary, memberId, language, null);
    }

    /** Loads the quotes, the US codes' names first, into quoteData. */
    public void loadQuotesWithCodes(ArrayList<String> primary, ArrayList<String> secondary, ArrayList<String> usCodes,
            String memberId, int language) {
        // If the name search fails, Listener posts the error and the quote load never starts.
        repository.searchUsNames(usCodes, language, new Listener() {
            @Override
            public void onSuccess(String url, Object response) {
                loadQuotes(primary, secondary, memberId, language, StockParser.parseStockList((String) response));
            }
        });
    }

    /**
     * usNames is null when reached from the public loadQuotes. Success is posted with a null
     * message.
     */
    private void loadQuotes(ArrayList<String> primary, ArrayList<String> secondary, String memberId, int language,
            ArrayList<MarketInfo> usNames) {
        repository.loadQuotes(primary, secondary, memberId, language, new Listener() {
            @Override
            public void onSuccess(String url, Object response) {
                quoteData.postValue(new Resource<>(StockParser.buildQuotes(getApplication(), new ArrayList<String>(),
                        new ArrayList<String>(), usNames, (String) response), Resource.Status.SUCCESS, null));
            }
        });
    }

    /**
     * Sorts the list in place by the field: the code ascending, the figures from the highest
     * down (a missing figure last). NONE leaves the order.
     */
    public void sortList(WatchlistFragment.SortField field, ArrayList<QuoteItem> list) {
        if (field == WatchlistFragment.SortField.NONE) {
            return;
        }
        if (field == WatchlistFragment.SortField.STOCK_CODE) {
            // String.valueOf turns a null code into "null" instead of throwing. The order is by
            // string, so "10" sorts before "9".
            Collections.sort(list, (a, b) -> String.valueOf(a.code).compareTo(String.valueOf(b.code)));
            return;
        }
        // NaN maps to negative infinity, so after reversal it comes last: 3, NaN, 5 sorts to 5, 3,
        // NaN. Collections.sort is stable, so equal values keep their order.
        Comparator<QuoteItem> byValue = Comparator.comparingDouble(item -> {
            double v = value(field, item);
            return Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
        });
        Collections.sort(list, byValue.reversed());
    }

    /**
     * Any field not listed, other than NONE and STOCK_CODE, which sortList handles itself, sorts
     * by referencePrice.
     */
    private static double value(WatchlistFragment.SortField field, QuoteItem item) {
        switch (field) {
            case CHANGE:
                return item.changeValue;
            case PCT_CHANGE:
                return item.changePercent;
            case VOLUME:
                return item.volumeValue;
            case TURNOVER:
                return item.turnoverValue;
            case P_E:
                return item.peValue;
            case YIELD:
                return item.dividendYieldValue;
            case PREMIUM:
                return item.referenceChangePercent;
            default:
                return item.referencePrice;
        }
    }

    /** Failures go to quoteData: an unknown host as NETWORK_ERROR, others as ERROR. */
    private abstract class Listener implements HttpClient.ResponseListener {
        @Override
        public void onError(String url, String message) {
            quoteData.postValue(new Resource<>(null, Resource.Status.ERROR, message));
        }

        @Override
        public void onUnknownHost(String url, String message) {
            quoteData.postValue(new Resource<>(null, Resource.Status.NETWORK_ERROR, message));
        }
    }
}
