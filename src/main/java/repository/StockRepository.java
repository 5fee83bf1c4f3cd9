package repository;

import app.stock.HttpClient;
import app.stock.StockApi;

/**
 * Where the newer watchlist's stock search (StockSearchViewModel) gets its answers: the
 * keyword search of the stock search host (StockApi.searchKeyword), in the view model's language
 * index (0 English, 1 simplified, 2 traditional Chinese).
 */
public class StockRepository {

    public void fetchStocks(String query, int language, HttpClient.ResponseListener listener) {
        StockApi.searchKeyword(query, language, listener);
    }
}
