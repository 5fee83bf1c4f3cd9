/*
 * Settable clock backed by a Calendar in its zone, defaulting to Asia/Hong_Kong, that notifies
 * TimeListeners on each setTime. forTimeZone caches one read-only DerivedClock per zone under
 * lock. setTime updates this clock's calendar, notifies its listeners, then copies the views under
 * the lock and resyncs each one outside it. Views also copy the parent's instant on every read, so
 * they follow the parent even between setTime calls.
 */
package com.valletro.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MutableClock extends ObserverList<Clock.TimeListener> implements Clock {
	Calendar calendar = null;
	TimeZone timeZone = null;
	private long createdAt = System.currentTimeMillis();
	private Map<TimeZone, DerivedClock> derivedViews = null;
	private Object lock = new Object();

	/**
	 * Inner view bound to its parent. Asking it for another zone defers to the parent, so every
	 * view lives in the parent's one map, and setTime on a view throws
	 * UnsupportedOperationException.
	 */
	private class DerivedClock extends MutableClock {
		private final MutableClock parent;

		private void syncFromParent() {
			// Copies the instant, not the fields, so the view shows the same moment in its own
			// zone: 10:00 in Hong Kong, which is UTC+8, reads as 02:00 in UTC.
			this.calendar.setTimeInMillis(parent.calendar.getTimeInMillis());
			notifyListeners(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		}

		@Override
		public Clock forTimeZone(TimeZone zone) {
			return parent.forTimeZone(zone);
		}

		@Override
		Calendar getCalendar(boolean copy) {
			// Refreshes from the parent before every read, so currentCalendar on a view is never
			// stale.
			this.calendar.setTimeInMillis(parent.calendar.getTimeInMillis());
			return super.getCalendar(copy);
		}

		@Override
		public void setTime(int y, int m, int d, int h, int mi, int s) {
			ExceptionThrower.throwUnsupported("Does not support update time in derived view");
		}

		private DerivedClock(MutableClock parent, TimeZone zone) {
			super(zone);
			this.parent = parent;
			syncFromParent();
		}

	}

	@Override
	public Clock forTimeZone(TimeZone zone) {
		if (zone == null) {
			return this;
		}
		if (zone == timeZone) {
			return this;
		}

		synchronized (lock) {
			if (derivedViews == null) {
				derivedViews = new HashMap<>();
			}
			//@formatter:off
			//Reuse one derived view per time zone.
			DerivedClock derived = derivedViews.get(zone);
			if (derived == null) {
				derived = new DerivedClock(this, zone);
				derivedViews.put(zone, derived);
			}
			return derived;
			//@formatter:on
		}

	}

	public MutableClock() {
		this(null);
	}

	@Override
	protected Clock.TimeListener[] newArray(int size) {
		return new Clock.TimeListener[size];
	}

	/**
	 * With copy false, this returns the live calendar, and changing it changes this clock's time.
	 */
	Calendar getCalendar(boolean copy) {
		return copy ? (Calendar) calendar.clone() : calendar;
	}

	protected void notifyListeners(int y, int m, int d, int h, int mi, int s) {
		Clock.TimeListener[] listeners = getObservers();
		if (listeners == null) {
			return;
		}
		int size = listeners.length;
		// Read once before the loop. When it is true, the first listener exception stops the
		// remaining listeners. Otherwise each failure is printed and the loop goes on.
		boolean stop = this.stopOnError;
		for (int i = 0; i < size; i++) {
			try {
				listeners[i].onTimeChanged(y, m, d, h, mi, s);
			} catch (Exception e) {
				e.printStackTrace();
				if (stop) {
					return;
				}
			}
		}
	}

	/*
	 * Important! The month parameter needs to be offset by one to index the Calendar
	 * correctly
	 */
	@Override
	public void setTime(int y, int m, int d, int h, int mi, int s) {
		// m is 1-based here. Calendar.set with these six fields leaves MILLISECOND unchanged.
		this.calendar.set(y, m - 1, d, h, mi, s);
		this.notifyListeners(y, m, d, h, mi, s);
		// The views are copied under the lock so that syncFromParent and the listeners it calls
		// run without holding the lock.
		DerivedClock[] views = null;
		synchronized (lock) {
			if (this.derivedViews != null) {
				views = this.derivedViews.values().toArray(new DerivedClock[0]);
			}
		}
		if (views != null) {
			//Propagate the new time to the derived views as well
			for (DerivedClock c : views) {
				c.syncFromParent();
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + calendar.getTime() + "  TimeZone: " + timeZone + "]";
	}

	@Override
	public Calendar currentCalendar() {
		// Returns a clone, so the caller cannot change this clock's time through it.
		return getCalendar(true);
	}

	/**
	 * Package-private; DerivedClock passes its own zone here.
	 */
	MutableClock(TimeZone zone) {
		//Default is Hongkong
		calendar = Calendar.getInstance(zone == null ? TimeZone.getTimeZone("Asia/Hong_Kong") : zone);
	}

}
