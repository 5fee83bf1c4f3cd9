package com.valletro.struc;

/**
 * The padded view that DataSet#deriveCursor hands out.
 */
interface ResizableDataSet<E> extends DataCursor<E> {
}
