/*
 * Contract for daily scheduling on an injected executor. scheduleDaily takes sec, hour and min in
 * that order and returns a Future that can be passed to cancel.
 */
package com.valletro.util;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public interface TaskScheduler {
	public void cancel(Future<?> request);

	public void setScheduler(ScheduledExecutorService scheduler);

	public Future<?> scheduleDaily(int sec, int hour, int min, Runnable r, boolean daemon);
}
