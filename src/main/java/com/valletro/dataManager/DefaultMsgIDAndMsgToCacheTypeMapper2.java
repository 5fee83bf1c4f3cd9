/*
 * Combines several CacheKeyResolver instances into one by asking them in list order and returning
 * the first answer other than -1.
 */
package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import java.util.Collections;
import java.util.List;

/**
 * This is combined mapper for msg id to cache type search
 *
 */
class DefaultMsgIDAndMsgToCacheTypeMapper2 implements CacheKeyResolver {

	/**
	 * Replaced by the constructor's list, which is kept as given. With no mappers, both lookups
	 * return -1.
	 */
	private List<CacheKeyResolver> mappers = Collections.emptyList();

	DefaultMsgIDAndMsgToCacheTypeMapper2(List<CacheKeyResolver> mappers) {
		this.mappers = mappers;
	}


	@Override
	public int resolveKey(short msgId, Criteria criteria) {
		int k;

		// A mapper answers -1 for no match. Later mappers are asked only then, so earlier ones
		// take priority.
		for (CacheKeyResolver mapper : mappers) {
			k = mapper.resolveKey(msgId, criteria);
			if (k != -1) {
				return k;
			}
		}

		return -1;
	}

	@Override
	public int resolveItemKey(AbstractModel item) {
		int k;

		for (CacheKeyResolver mapper : mappers) {
			k = mapper.resolveItemKey(item);
			if (k != -1) {
				return k;
			}
		}
		return -1;
	}
}
