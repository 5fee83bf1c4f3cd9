package com.valletro.message;

import request.StockRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A news request over the feed: the kind of news cache it reads (cache type) and the news sources
 * it asks for.
 */
public class AACachedNewsMessage extends StockRequest {

    private int cacheType;
    private List<Short> sourceIds = new ArrayList<>();

    public int getCacheType() {
        return cacheType;
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }

    public List<Short> getSourceIDList() {
        return sourceIds;
    }

    /**
     * A null array asks for no source.
     */
    public void setSourceID(short[] ids) {
        List<Short> list = new ArrayList<>();
        if (ids != null) {
            for (short id : ids) {
                list.add(id);
            }
        }
        this.sourceIds = list;
    }
}
