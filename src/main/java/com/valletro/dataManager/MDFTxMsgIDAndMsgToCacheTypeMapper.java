/*
 * Resolves cache key 1 for any ModeRequest and otherwise for IDs 26, 31, 32 and 33. Models keyed 1
 * resolve to 1, and anything else gives -1.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import request.ModeRequest;

public class MDFTxMsgIDAndMsgToCacheTypeMapper implements CacheKeyResolver {

    @Override
    public int resolveKey(short messageId, Criteria request) {
        int result = -1;
        // The request type is checked before the ID, so a ModeRequest with ID 99 still gets 1.
        if (request instanceof ModeRequest) {
            result = 1;
        } else {
            switch (messageId) {
                case 26:
                case 31:
                case 32:
                case 33:
                    result = 1;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public int resolveItemKey(AbstractModel model) {
        return (model.getKey() == 1) ? 1 : -1;
    }
}
