package com.valletro.comp.model;

import app.chart3.NewsTimedInfo;
import app.market.ChartInfoModel;

/**
 * The model of a news series, and the kind of news cache it came from.
 */
public class NewsInfoModel extends ChartInfoModel<NewsTimedInfo> {

    private int cacheType;

    public NewsInfoModel(NewsTimedInfo info) {
        super(info);
    }

    public NewsTimedInfo getChartInfo() {
        return getInfo();
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }
}
