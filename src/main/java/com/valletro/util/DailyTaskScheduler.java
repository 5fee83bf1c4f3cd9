/*
 * Runs a task once a day at a set time of day on an injected ScheduledExecutorService. The first
 * delay is measured against the default registry clock. setScheduler must be called first, because
 * scheduleDaily returns null while no executor is set.
 */
package com.valletro.util;

import java.util.Calendar;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DailyTaskScheduler implements TaskScheduler {
	private ScheduledExecutorService scheduler;

	/**
	 * A field given as -1 keeps the current value. Milliseconds are never set, so they carry over
	 * from now. A target already past today wraps by one interval: at 10:00 a 09:00 target gives
	 * -1 h, plus 24 h, which is 23 h.
	 */
	private long millisUntilNext(int sec, int min, int hour, long millisInterval) {
		Clock clock = ClockRegistry.getDefaultClock();
		Calendar now = clock != null ? clock.currentCalendar() : Calendar.getInstance();
		Calendar future = (Calendar) now.clone();

		if (hour != -1) {
			future.set(Calendar.HOUR_OF_DAY, hour);
		}

		if (min != -1) {
			future.set(Calendar.MINUTE, min);
		}

		if (sec != -1) {
			future.set(Calendar.SECOND, sec);
		}

		long milliseconds = future.getTimeInMillis() - now.getTimeInMillis();
		return milliseconds < 0 ? milliseconds + millisInterval : milliseconds;
	}

	@Override
	public void cancel(Future<?> request) {
		request.cancel(true);
	}

	@Override
	public void setScheduler(ScheduledExecutorService scheduler) {
		this.scheduler = scheduler;
	}

	@Override
	public Future<?> scheduleDaily(int sec, int hour, int min, Runnable r, boolean daemon) {
		final long oneDay = 24 * 60 * 60 * 1000L;
		if (scheduler == null) {
			return null;
		}
		
		//The daemon flag is not used
		long delay = millisUntilNext(sec, min, hour, oneDay);

		// After the first delay, the task repeats at a fixed rate of 24 hours in milliseconds.
		return scheduler.scheduleAtFixedRate(r, delay, oneDay, TimeUnit.MILLISECONDS);
	}
}
