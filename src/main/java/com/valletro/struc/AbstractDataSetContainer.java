package com.valletro.struc;

import app.filter.Filter2;

/**
 * Base of the container views that show the records of a container which a filter keeps.
 */
abstract class AbstractDataSetContainer<E> extends FilteredDataSet<E> {

	AbstractDataSetContainer(DataSetContainer container, Filter2 prototype) {
		super((DataSet<E>) (DataSet<?>) container, prototype);
	}
}
