package com.valletro.android.dm.model;

/**
 * The grey-market quote of one stock as the market-data API (greymkt) gives it in JSON: nominal,
 * high, low, open and offer prices, the change, and five ask and bid levels (price of the best,
 * number of orders and quantity at each).
 */
public class GreyMarketDataModel {
    public String nominalPrice;
    public String dollarPriceChange;
    public String percentagePriceChange;
    public String highPrice;
    public String lowPrice;
    public String openPrice;
    public String offerPrice;
    public String bidPrice1;
    public String askPrice1;
    public String askOrderShare1, askOrderShare2, askOrderShare3, askOrderShare4, askOrderShare5;
    public String askOrderQty1, askOrderQty2, askOrderQty3, askOrderQty4, askOrderQty5;
    public String bidOrderShare1, bidOrderShare2, bidOrderShare3, bidOrderShare4, bidOrderShare5;
    public String bidOrderQty1, bidOrderQty2, bidOrderQty3, bidOrderQty4, bidOrderQty5;
}
