package app.model;

import android.content.Intent;

/**
 * The home page's quote (request 428): name, last, change, pct_change and chart_url as extras.
 */
public class StockQuoteIntent extends Intent {
}
