/*
 * Forwards each log call as one formatted line to a java.util.logging Logger, always at INFO
 * whatever level is passed; the stream argument is unused.
 */
package app.log2;

import com.valletro.util.Log2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JavaUtilLogSink implements LogSink {
    private MessageFormatter2 formatter = new MessageFormatter();
    private Logger logger;

    /**
     * Uses the logger named Default Logger, then rereads the LogManager configuration; failures
     * are printed and swallowed, so construction still succeeds.
     */
    public JavaUtilLogSink() {
        this(Logger.getLogger("Default Logger"));

        try {
            LogManager.getLogManager().readConfiguration();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void log(String category, String tag, String msg, Log2.Level2 levelCode, PrintStream stream) {
        String logMsg = formatter.format(category, tag, msg, levelCode);
        logger.info(logMsg);
    }

    @Override
    public List<String> getLevels() {
        return null;
    }

    public JavaUtilLogSink(Logger logger) {
        this.logger = logger;
    }
}
