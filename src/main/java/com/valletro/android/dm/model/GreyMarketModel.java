package com.valletro.android.dm.model;

/**
 * A grey-market IPO as the eIPO service's list (ipolList) gives it in JSON: the stock code and
 * its names in English, simplified and traditional Chinese.
 */
public class GreyMarketModel {
    public String stockCode;
    public String stockNameEn;
    public String stockNameChnSim;
    public String stockNameChnTra;
}
