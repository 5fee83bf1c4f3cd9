package com.valletro.struc;

import resource.Revalidatable;

/**
 * Associates keys with {@link DataSet DataSets}.
 */
public interface DataSetRegistry extends Revalidatable {

	/**
	 * Keys may be any Object; get and remove look up by the same key given to put.
	 */
	public void put(Object key, final DataSet<?> value);

	public DataSet<?> get(Object key);

	public DataSet<?> remove(Object key);
}
