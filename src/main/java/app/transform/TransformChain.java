package app.transform;

import java.io.Serializable;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;
import com.valletro.struc.DataSets;
import com.valletro.struc.SynchronizingListener;

/**
 * Turns a series of records into a coarser one: the processor in slot 0 (a
 * {@link GroupingProcessor}) cuts the records into periods by the synchronization field, and each
 * field of a period's record is made by that field's {@link FieldAggregator} (a field without one
 * takes the period's last value). As the synchronizer of the view it made, the chain rebuilds the
 * view whenever its source changes.
 */
@SuppressWarnings("serial")
public class TransformChain extends SynchronizingListener implements Serializable, Cloneable {

	private FieldAggregator[] aggregators = new FieldAggregator[0];
	private DataProcessor[] processors = new DataProcessor[1];
	private int synchronizationField;
	private transient DataSetContainer output;

	public TransformChain() {
		super((byte) 0);
	}

	public void setAggregator(int field, FieldAggregator aggregator) {
		if (field >= aggregators.length) {
			FieldAggregator[] grown = new FieldAggregator[field + 1];
			System.arraycopy(aggregators, 0, grown, 0, aggregators.length);
			aggregators = grown;
		}
		aggregators[field] = aggregator;
	}

	public FieldAggregator getAggregator(int field) {
		FieldAggregator aggregator = field < aggregators.length ? aggregators[field] : null;
		return aggregator != null ? aggregator : FieldAggregator.LAST;
	}

	public void setProcessor(int index, DataProcessor processor) {
		if (index >= processors.length) {
			DataProcessor[] grown = new DataProcessor[index + 1];
			System.arraycopy(processors, 0, grown, 0, processors.length);
			processors = grown;
		}
		processors[index] = processor;
	}

	public DataProcessor getProcessor() {
		return processors[0];
	}

	/** The same aggregators and processors, attached to no series. */
	public TransformChain copy() {
		try {
			TransformChain copy = (TransformChain) super.clone();
			copy.aggregators = aggregators.clone();
			copy.processors = processors.clone();
			copy.synchronizingSource = null;
			copy.synchronizingSet = null;
			copy.output = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/**
	 * The transformed view of {@code source} (records of {@code source.getPadding()} datums):
	 * written into {@code target}, or into a new container with the source's field types when
	 * {@code target} is null. The periods are cut by the values of field
	 * {@code synchronizationField}.
	 */
	public DataSet<?> createView(DataSet<?> source, DataSetContainer target, int synchronizationField) {
		this.synchronizationField = synchronizationField;
		if (processors[0] instanceof GroupingProcessor) {
			((GroupingProcessor) processors[0]).setSynchronizationField(synchronizationField);
		}
		int recordSize = source.getPadding();
		if (target == null) {
			target = DataSets.CompositeFactory.createFromArray(new DataSet[0], 0, 0, recordSize, recordSize, 0,
					Double.MAX_VALUE, Double.MIN_VALUE, new RecordFactory(recordSize));
			for (int i = 0; i < recordSize; i++) {
				target.setPaddingGroupDataType(i, source.getPaddingGroupDataType(i));
			}
		}
		output = target;
		synchronizingSource = source;
		rebuild();
		return target;
	}

	/** Writes the periods of the source into the output, from the first record on. */
	protected synchronized void rebuild() {
		DataSet<?> source = synchronizingSource;
		DataSetContainer target = output;
		if (source == null || target == null) {
			return;
		}
		int recordSize = source.getPadding();
		int count = source.getLength() / recordSize;
		int[] keys = new int[count];
		for (int i = 0; i < count; i++) {
			keys[i] = source.getDatum2I(i * recordSize + synchronizationField);
		}
		DataSet<int[]> keySeries = DataSets.IntSeriesFactory.wrapInts(keys);
		GroupingProcessor grouping = processors[0] instanceof GroupingProcessor
				? (GroupingProcessor) processors[0] : null;
		if (grouping != null) {
			grouping.reset();
		}
		target.setLimit(0, true);
		int start = 0;
		while (start < count) {
			int end = start + 1;
			if (grouping != null) {
				int boundary = grouping.findNextBoundary(keySeries);
				end = boundary > start && boundary < count ? boundary : count;
			}
			for (int field = 0; field < recordSize; field++) {
				double value = getAggregator(field).aggregate(source, field, recordSize, start, end);
				switch (source.getPaddingGroupDataType(field)) {
					case 0:
						target.addDatum2B((byte) value, false);
						break;
					case 1:
						target.addDatum2I((int) value, false);
						break;
					case 3:
						target.addDatum2D(value, false);
						break;
					case 4:
						target.addDatum2S((short) value, false);
						break;
					default:
						target.addDatum2F((float) value, false);
						break;
				}
			}
			start = end;
		}
		target.fireDataAdded(target, 0, target.getLimit(), target.getCapacity());
	}

	@Override
	public void dataAdded(DataSet<?> dataSet, int from, int to, int capacity) {
		rebuildFor(dataSet);
	}

	@Override
	public void dataInserted(DataSet<?> dataSet, int from, int to, int capacity) {
		rebuildFor(dataSet);
	}

	@Override
	public void dataUpdated(DataSet<?> dataSet, int from, int to, int capacity) {
		rebuildFor(dataSet);
	}

	@Override
	public void datumUpdated(DataSet<?> dataSet, int offset, double d) {
		rebuildFor(dataSet);
	}

	@Override
	public void limitChanged(DataSet<?> dataSet, int limit) {
		rebuildFor(dataSet);
	}

	@Override
	public void offsetChanged(DataSet<?> dataSet, int offset) {
		rebuildFor(dataSet);
	}

	private void rebuildFor(DataSet<?> dataSet) {
		if (dataSet == synchronizingSource) {
			rebuild();
		}
	}

	/** Record-sized float chunks for the output, as the chart series keep their own. */
	private static final class RecordFactory implements DataSetContainer.DataSetFactory, Serializable {
		private final int recordSize;

		RecordFactory(int recordSize) {
			this.recordSize = recordSize;
		}

		@Override
		public DataSet<?> createDataSet(DataSetContainer container, int capacity) {
			DataSet<?> result = DataSets.ByteBufferSeriesFactory.createByteObjectSeries(0, recordSize, recordSize,
					capacity, null);
			result.setKey(container.getKey() + "-T-" + capacity);
			return result;
		}

		@Override
		public int getChunkSize(DataSetContainer container) {
			return recordSize * 10;
		}
	}
}
