/*
 * Sends each call to the log4j logger named after its category, mapping INFO, ERROR and DEBUG to
 * the methods of the same name and VERBOSE to trace; any other or null level is dropped, and the
 * stream is ignored.
 */
package app.log2;

import com.valletro.util.Log2;

import java.io.PrintStream;
import java.util.List;

import org.apache.log4j.Logger;

public class Log4jSink implements LogSink {
    @Override
    public void log(String category, String tag, String msg, Log2.Level2 levelCode, PrintStream stream) {
        Logger logger = Logger.getLogger(category);

        if (tag != null) {
            // Tag net and message hi produce the text ' net hi', leading space included.
            msg = ' ' + tag + ' ' + msg;
        }
        if (levelCode == Log2.Level2.INFO) {
            logger.info(msg);
        }

        if (levelCode == Log2.Level2.ERROR) {
            logger.error(msg);
        }

        if (levelCode == Log2.Level2.DEBUG) {

            logger.debug(msg);
        }

        if (levelCode == Log2.Level2.VERBOSE) {
            logger.trace(msg);

        }
    }

    @Override
    public List<String> getLevels() {
        return null;
    }

}
