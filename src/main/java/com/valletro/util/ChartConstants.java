package com.valletro.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared resources of the chart and data clients: the thread pool that long scans over chart data
 * are split on, and that clients fall back on when none was given.
 */
public final class ChartConstants {

	private static final ChartConstants INSTANCE = new ChartConstants();

	private final ThreadPoolExecutor executor;

	private ChartConstants() {
		int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
		executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread t = new Thread(r, "chart-worker");
					t.setDaemon(true);
					return t;
				});
	}

	public static ChartConstants getInstance() {
		return INSTANCE;
	}

	public ThreadPoolExecutor getExecutor() {
		return executor;
	}
}
