package com.valletro.struc;

import java.util.HashMap;
import java.util.Map;

/**
 * A DataSetRegistry kept in a HashMap.
 */
public class DataSetRegistryMap extends AbstractDataSetRegistry {

	@Override
	protected Map<Object, DataSet<?>> createMap() {
		return new HashMap<Object, DataSet<?>>();
	}
}
