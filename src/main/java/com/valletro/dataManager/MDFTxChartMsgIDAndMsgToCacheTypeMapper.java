/*
 * Maps chart message IDs 16980 and 17236 to cache key 10 and recognises models already keyed 10.
 * Every other ID or model gives -1.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;

public class MDFTxChartMsgIDAndMsgToCacheTypeMapper implements CacheKeyResolver {

    @Override
    public int resolveKey(short messageId, Criteria request) {
        int result = -1;
        switch (messageId) {
            case 16980:
            case 17236:
                result = 10;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public int resolveItemKey(AbstractModel model) {
        return (model.getKey() == 10) ? 10 : -1;
    }
}
