package com.valletro.util;

import app.core.AppHolder;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared resources of the data clients: the executor they fall back on when none was given, the
 * current App's thread pool.
 */
public final class ChartConstants {

    private static final ChartConstants INSTANCE = new ChartConstants();

    private ChartConstants() {
    }

    public static ChartConstants getInstance() {
        return INSTANCE;
    }

    public ThreadPoolExecutor getExecutor() {
        return AppHolder.currentApp().getThreadPool();
    }
}
