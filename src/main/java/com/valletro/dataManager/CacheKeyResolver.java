/*
 * Maps a message id with criteria, or a model item, to the int table id that DataCacheManager
 * registers tables under.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;

public interface CacheKeyResolver {

	int resolveKey(short key, Criteria input);

	int resolveItemKey(AbstractModel item);

}
