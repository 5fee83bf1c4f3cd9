package app.watchlist2;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;

import app.stock.HttpClient;
import repository.WatchlistRepository;

/**
 * Passes watchlist saves and market-order reads to a WatchlistRepository, using the application as
 * context for reads.
 */
public class WatchlistViewModel extends AndroidViewModel {
    private final WatchlistRepository repository;

    public WatchlistViewModel(Application application) {
        super(application);
        this.repository = new WatchlistRepository();
    }

    public void saveWatchlist(boolean isSync, boolean isMyPortfolio, String aaDeviceId, ArrayList<String> watchlist) {
        // All three callbacks are empty, so the caller learns nothing about success or failure.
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
}
