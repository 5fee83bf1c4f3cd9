// Stand-in for the mPaaS logging API: its trace logger writes to the Android log.
package com.alipay.mobile.common.logging.api;

import android.util.Log;

public final class LoggerFactory {

    public static final class TraceLogger {
        public void error(String tag, String message) {
            Log.e(tag, message);
        }
    }

    private static final TraceLogger TRACE_LOGGER = new TraceLogger();

    private LoggerFactory() {
    }

    public static TraceLogger getTraceLogger() {
        return TRACE_LOGGER;
    }
}
