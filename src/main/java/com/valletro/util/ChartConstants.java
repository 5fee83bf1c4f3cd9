package com.valletro.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared chart settings; holds the thread pool that long scans over chart data are split on.
 */
public final class ChartConstants {
	private static final ChartConstants INSTANCE = new ChartConstants();

	private final ExecutorService executor = Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
				Thread t = new Thread(r, "chart-worker");
				t.setDaemon(true);
				return t;
			});

	private ChartConstants() {
	}

	public static ChartConstants getInstance() {
		return INSTANCE;
	}

	public ExecutorService getExecutor() {
		return executor;
	}
}
