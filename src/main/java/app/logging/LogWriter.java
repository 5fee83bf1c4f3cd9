package app.logging;

import java.util.logging.Level;

/**
 * Where a logger's lines go: a message at a level, with or without its throwable.
 */
public interface LogWriter {
    void log(Level level, String s);

    void logWithThrowable(Level level, String s, Throwable throwable);
}
