package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;

/**
 * Msg ID + Msg = cache type, for the stock bundle: quote requests are served from the CommInfo
 * table (type 0), the tracking request 71 from the result table (type 71).
 */
public class MDFStockInfoMsgIDAndMsgToCacheTypeMapper implements CacheKeyResolver {

    @Override
    public int resolveKey(short messageId, Criteria request) {
        switch (messageId) {
            case 1:
            case 11:
            case 21:
            case 41:
            case 81:
            case 91:
            case 101:
            case 111:
                return 0;
            case 71:
                return 71;
            default:
                return -1;
        }
    }

    @Override
    public int resolveItemKey(AbstractModel model) {
        int key = model.getKey();
        return (key == 0 || key == 71) ? key : -1;
    }
}
