/*
 * Runs a stock search through StockRepository and publishes each outcome on one LiveData as a
 * Resource. The outcome is either the parsed MarketInfo list with SUCCESS, or a message with ERROR
 * or NETWORK_ERROR. A caller observes results and calls search; each call posts one more value to
 * the same stream, so observers see only the latest outcome.
 */
package app.watchlist3;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import app.quote.MarketInfo;
import repository.StockRepository;
import app.stock.HttpClient;
import app.stock.Resource;
import app.stock.StockParser;

public class StockSearchViewModel extends AndroidViewModel {

    private MutableLiveData<Resource<ArrayList<MarketInfo>>> resultsLiveData = new MutableLiveData<>();
    /**
     * Read-only view of resultsLiveData for package code; both names refer to the same object, so
     * values posted below reach its observers.
     */
    LiveData<Resource<ArrayList<MarketInfo>>> results = resultsLiveData;

    private final StockRepository repository;

    public StockSearchViewModel(Application application) {
        super(application);
        repository = new StockRepository();
    }

    /**
     * Initiates a stock search query and updates the LiveData accordingly.
     *
     * @param query The search keyword
     * @param language The language code used for fetching data
     */
    public void search(String query, int language) {
        repository.fetchStocks(query, language, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(String url, Object response) {
                ArrayList<MarketInfo> stocks = StockParser.parseStockList((String) response);
                // postValue hands the value to the main thread and may be called from any thread;
                // if several posts arrive before it runs, only the last is delivered.
                resultsLiveData.postValue(new Resource<>(stocks, Resource.Status.SUCCESS, null));
            }

            @Override
            public void onError(String url, String message) {
                resultsLiveData.postValue(new Resource<>(null, Resource.Status.ERROR, message));
            }

            @Override
            public void onUnknownHost(String url, String message) {
                // Notify UI about network error
                resultsLiveData.postValue(new Resource<>(null, Resource.Status.NETWORK_ERROR, message));
            }
        });
    }
}
