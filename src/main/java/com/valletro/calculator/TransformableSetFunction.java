/*
 * Bridges data-set change notifications to a set function: Context listens to DataSet events,
 * drops those from sets that are not registered sync sources, and forwards the rest to its owning
 * Function.ISetFunction2. For the direct callbacks (added, inserted, updated, limit and offset
 * changes) it records the event type and source in fields while the owner call runs. It resets
 * them in a finally block, so the owner can read them through getEventType and getEventSource only
 * during that call. The fire...FromObserved callbacks instead serialize on one private lock and
 * print failures without rethrowing them. The outer class builds such a Context and offers a
 * stderr trace helper.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetListener;

/**
 * Abstract base whose contexts are Context instances; the package-private constructor means only
 * classes in this package can subclass it.
 */
public abstract class TransformableSetFunction<Fx extends TransformableSetFunction.Context>
		extends SetFunction<Fx> {

	/**
	 * Writes one trace line to standard error with the operation, a label and the source and
	 * function ranges; dsSource must be non-null because its key is read without a check.
	 */
	protected void log(DataSet<?> dsSource, String method, String label,
			int iSourceOffset, int iSourceLimit, int iFxOffset, int iFxLimit) {
		System.err.printf("[SSFx] Op:[%15s] [%5s] Key %s, SrcOff %d, SrcLimit %d, FxOffset %d, FxLimit %d\n",
				method, label, dsSource.getKey(), iSourceOffset, iSourceLimit, iFxOffset, iFxLimit);
	}

	@Override
	public Fx createContext() {
		// Memory slots are sized from the definition's numberOfMemoryValue; the cast to Fx is
		// unchecked, so a subclass whose Fx is a narrower Context type overrides this, as ULT
		// does, or a plain Context would fail where an Fx is expected.
		return (Fx) new Context(this, super.getDefinition().numberOfMemoryValue());
	}

	TransformableSetFunction() {
	}

	public static class Context extends SetFunction.FuncContext
			implements DataSetListener {

		/**
		 * Event codes reported by getEventType; a direct callback sets one for the length of the
		 * owner call and EVENT_TYPE_NORMAL is restored afterwards.
		 */
		public static final byte EVENT_TYPE_DATUM_ADDED = 1;
		public static final byte EVENT_TYPE_DATUM_UPDATED = 2;
		public static final byte EVENT_TYPE_DATA_ADDED = 3;
		public static final byte EVENT_TYPE_DATA_INSERTED = 4;
		public static final byte EVENT_TYPE_DATA_UPDATED = 5;
		public static final byte EVENT_TYPE_OFFSET_CHANGED = 6;
		public static final byte EVENT_TYPE_LIMIT_CHANGED = 7;
		public static final byte EVENT_TYPE_NORMAL = 8;

		/**
		 * Taken only by the fire...FromObserved forwards, so at most one of them runs at a time
		 * per context; the direct callbacks do not take it.
		 */
		private final Object m_oEventLock = new Object();
		/**
		 * Sets whose events are accepted, compared by reference in isSyncSource; null means none
		 * were registered.
		 */
		private DataSet [] m_dsSyncSource = null;
		private DataSet m_dsSyncSet = null;

		private int m_iEventType = EVENT_TYPE_NORMAL ;
		private DataSet<?> m_dsEventSource = null;
		/**
		 * Not cleared after callbacks; it holds whatever setEventOffset last stored, starting at
		 * 0.
		 */
		private int m_iEventOffset = 0;

		/**
		 * Receives every forwarded event and the calculate call from syncToResult.
		 */
		private final Function.ISetFunction2 m_fxContextOwner;

		public Context(Function.ISetFunction2 fxOwner) {
			this(fxOwner, 0);
		}

		private void log(DataSet<?> dsSource, String method, int iOffset,
				double dValue, int iCapacity) {
			// A null source is printed with an empty key.
			System.err.printf("[SSFx] Op:[%15s] Symbol:[%5s] DS-Key %s, idx %d, val %4f, Cap %d\n",
					method, m_fxContextOwner.getSymbol(),
					(dsSource != null ? dsSource.getKey() : ""), iOffset, dValue, iCapacity);
		}

		private void log(DataSet<?> dsSource, String method, int iOffset,
				int iLimit, int iCapacity) {
			System.err.printf("[SSFx] Op:[%15s] Symbol:[%5s] DS-Key %s, Of %d, Lt %d, Cap %d\n",
					method, m_fxContextOwner.getSymbol(),
					(dsSource != null ? dsSource.getKey() : ""), iOffset, iLimit, iCapacity);
		}

		/**
		 * The one-argument constructor passes zero memory slots.
		 */
		public Context(Function.ISetFunction2 fxOwner, int iMemoryCount) {
			initMemoryValue(iMemoryCount);
			m_fxContextOwner = fxOwner;
		}

		@Override
		public final void dataAdded(DataSet<?> dsSource, int iOffset,
				int iSourceOffset, int iSourceLimit) {
			if (!isSyncSource(dsSource)) {
				return;
			}

			// A non-empty source range (offsets differ) is handled as an update, so the owner sees
			// EVENT_TYPE_DATA_UPDATED and updateData; only an equal start and end reach addData
			// below.
			if (iSourceOffset != iSourceLimit) {
				dataUpdated(dsSource, iOffset, iSourceOffset, iSourceLimit);
				return;
			}

			// Event state is set before the owner call and cleared in finally even if the owner
			// throws, so reads after the call never see a stale type or source.
			try {
				if (!isSyncSource(dsSource)) {
					return;
				}

				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_DATA_ADDED;

				m_fxContextOwner.addData(this, iOffset,
						iSourceOffset, iSourceLimit);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		@Override
		public final void dataInserted(DataSet<?> dsSource, int iOffset,
				int iSourceOffset, int iSourceLimit) {
			try {
				if (!isSyncSource(dsSource)) {
					return;
				}

				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_DATA_INSERTED;
				m_fxContextOwner.insertData(this, iOffset,
						iSourceOffset, iSourceLimit);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		@Override
		public final void dataUpdated(DataSet<?> dsSource, int iOffset,
				int iSourceOffset, int iSourceLimit) {
			try {
				if (!isSyncSource(dsSource)) {
					return;
				}

				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_DATA_UPDATED;
				m_fxContextOwner.updateData(this, iOffset,
						iSourceOffset, iSourceLimit);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		@Override
		public final void datumAdded(DataSet<?> dsSource, int iOffset, double dValue, int iCapacity) {
			try {
				if (!isSyncSource(dsSource)) {
					return;
				}

				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_DATUM_ADDED;
				m_fxContextOwner.append(this, iOffset, dValue);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		@Override
		public final void datumUpdated(DataSet<?> dsSource, int iOffset, double dValue) {
			try {
				if (!isSyncSource(dsSource)) {
					return;
				}

				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_DATUM_UPDATED;
				m_fxContextOwner.update(this, iOffset, dValue);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		@Override
		public final void fireDataAddedFromObserved(DataSet<?> dataSet, int iOffset,
				int iSourceOffset, int iSourceLimit) {
			if (!isSyncSource(dataSet)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					// Owner failures are printed and swallowed so they never propagate to the data
					// set that fired the event.
					m_fxContextOwner.fireAddData(this, iOffset, iSourceOffset, iSourceLimit);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public final void fireDataInsertedFromObserved(DataSet<?> dataSet, int iOffset,
				int iSourceOffset, int iSourceLimit) {
			if (!isSyncSource(dataSet)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					m_fxContextOwner.fireInsertData(this, iOffset, iSourceOffset, iSourceLimit);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public final void fireDataUpdatedFromObserved(DataSet<?> dataSet, int iOffset,
				int iSourceOffset, int iSourceLimit) {
			if (!isSyncSource(dataSet)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					m_fxContextOwner.fireUpdateData(this, iOffset, iSourceOffset, iSourceLimit);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public final void fireDatumAddedFromObserved(DataSet<?> dataSet, int iOffset, double dValue, int iCapacity) {
			if (!isSyncSource(dataSet)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					m_fxContextOwner.fireAppend(this, iOffset, dValue);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public final void fireDatumUpdatedFromObserved(DataSet<?> dataSet, int iOffset, double dValue, int iCapacity) {
			if (!isSyncSource(dataSet)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					m_fxContextOwner.fireUpdate(this, iOffset, dValue);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public void fireLimitChangedFromObserved(DataSet<?> dsSource, int iLimit) {
			if (!isSyncSource(dsSource)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					m_fxContextOwner.fireLimitChange(this, iLimit);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		@Override
		public void fireOffsetChangedFromObserved(DataSet<?> dsSource, int iOffset) {
			if (!isSyncSource(dsSource)) {
				return;
			}

			synchronized (m_oEventLock) {
				try {
					m_fxContextOwner.fireOffsetChange(this, iOffset);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		public int getEventOffset() {
			return m_iEventOffset;
		}

		public final DataSet<?> getEventSource() {
			return m_dsEventSource;
		}

		public final int getEventType() {
			return m_iEventType;
		}

		public final Object getKey() {
			return toString();
		}

		@Override
		public final DataSet<?> getObservingSet() {
			return super.getPrimaryDataSet();
		}

		/**
		 * Matching is by reference, not equals. With no sources registered only a null set
		 * matches; otherwise, e.g. with sources {A, B}, A and B are accepted while C and null are
		 * rejected unless null is in the array.
		 */
		protected boolean isSyncSource(DataSet<?> dataSet) {
			int iLen = m_dsSyncSource == null ? 0 : m_dsSyncSource.length;
			if (dataSet == null && iLen == 0) {
				return true;
			}
			for (int i = 0; i < iLen; ++i) {
				if (m_dsSyncSource[i] == dataSet) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void limitChanged(DataSet<?> dsSource, int iLimit) {
			// Unlike the data events, limit and offset changes are forwarded without the
			// sync-source check.
			try {
				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_LIMIT_CHANGED;
				m_fxContextOwner.limitChange(this, iLimit);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		@Override
		public void offsetChanged(DataSet<?> dsSource, int iOffset) {
			try {
				m_dsEventSource = dsSource;
				m_iEventType = EVENT_TYPE_OFFSET_CHANGED;
				m_fxContextOwner.offsetChange(this, iOffset);
			} finally {
				m_iEventType = EVENT_TYPE_NORMAL;
				m_dsEventSource = null;
			}
		}

		protected final void setEventOffset(int iOffset) {
			m_iEventOffset = iOffset;
		}

		protected final void setEventType(int iEvent) {
			m_iEventType = iEvent;
		}

		@Override
		public void setSynchronizingSet(DataSet<?> dataSet) {
			m_dsSyncSet = dataSet;
		}

		@Override
		public void setSynchronizingSource(DataSet<?> dataSet) {
			// The cast makes the varargs call build a one-element array even for null, so
			// setSynchronizingSource(null) registers a null entry that accepts null events instead
			// of clearing the array.
			setSynchronizingSources((DataSet<?>) dataSet);
		}

		public void setSynchronizingSources(DataSet<?>... dsSources) {
			// Keeps the given array itself, so a caller that passes an array and later changes its
			// elements changes which sets are accepted.
			m_dsSyncSource = dsSources;
		}

		protected void syncToResult() {
			// Asks the owner to run calculate on this context.
			m_fxContextOwner.calculate(this);
		}
	}
}
