/*
 * Writes java.util.logging messages to the Android log under one fixed tag, mapping each Level to
 * an Android priority and dropping Level.OFF.
 */
package app.log;

import android.util.Log;

import java.util.logging.Level;

import app.logging.LogWriter;

/**
 * A simple logger implementation that writes to {@link android.util.Log}.
 */

public class AndroidLogger implements LogWriter {
    /**
     * Set once at class load by looking up android.util.Log; the log methods themselves do not
     * check it.
     */
    private static final boolean androidLogAvailable;
    static {
        boolean available;
        try {
            Class.forName("android.util.Log");
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        androidLogAvailable = available;
    }

    public static boolean isAndroidLogAvailable() {return androidLogAvailable;}

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void log(Level level, String s) {
        if (level!=Level.OFF) Log.println(toAndroidPriority(level), tag, s);
    }

    @Override
    public void logWithThrowable(Level level, String s, Throwable throwable) {
        if (level!=Level.OFF) Log.println(toAndroidPriority(level), tag, s+ "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Buckets by intValue: below FINE gives VERBOSE, FINE and CONFIG give DEBUG, INFO gives INFO,
     * WARNING gives WARN, SEVERE and above give ERROR; e.g. CONFIG (700) is under INFO (800) but
     * not under FINE (500), so DEBUG.
     */
    private int toAndroidPriority(Level level) {
        int i = level.intValue();
        if (i<Level.INFO.intValue()) {
            if (i<Level.FINE.intValue()) return Log.VERBOSE;
            return Log.DEBUG;
        }
        if (i<Level.WARNING.intValue()) return Log.INFO;
        if (i<Level.SEVERE.intValue()) return Log.WARN;
        return Log.ERROR;
    }
}
