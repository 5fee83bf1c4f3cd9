/*
 * Maps a chart message id plus its request to an integer cache type, and maps a single model item
 * to a cache type from its key; -1 means no mapping.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import request.ChartRequest;

/**
 * Msg ID + MSg = cache type
 *
 */
public class MDFChartMsgIDAndMsgToCacheTypeMapper implements CacheKeyResolver {

    @Override
    public int resolveKey(short mid, Criteria req) {
        // Only a ChartRequest supplies cid, so for any other request cid is null and id 17201
        // gives 2 while 21553 gives 70.
        Object cid = req instanceof ChartRequest ? ((ChartRequest) req).getValue2() : null;
        switch (mid) {
            case 17201:
                return cid == null ? 2 : 3;
            case 17205:
                // Id 17205 maps to 57 for a LIVE scope request and to 4 for any other scope.
                return req.getScope() == Criteria.DataScope.LIVE ? 57 : 4;
            case 17220:
                return 5;
            case 21553:
                return cid == null ? 70 : 6;
            case 21557:
                return 7;
            case 21572:
                return 8;
            default:
                return -1;
        }
    }

    // Items whose key falls in one of these ranges are cached as type 5.
    @Override
    public int resolveItemKey(AbstractModel itm) {
        int k = itm.getKey();
        if (k >= 1 && k <= 8
            || k == 10
            || k >= 50 && k <= 56
            || k >= 58 && k <= 60
            || k >= 63 && k <= 64
            || k >= 68 && k <= 70
        ) {
            return 5;
        }
        return -1;
    }
}
