/*
 * Prints each call as one formatted line to the stream passed with it and does nothing when that
 * stream is null; it reports no levels.
 */
package app.log2;

import com.valletro.util.Log2;

import java.io.PrintStream;
import java.util.List;

public class StreamLogSink implements LogSink {
    protected MessageFormatter2 formatter;

    public StreamLogSink(MessageFormatter2 f) {
        formatter = f;
    }

    @Override
    public void log(String category, String tag, String msg, Log2.Level2 levelCode, PrintStream stream) {
        if (stream != null) {
            String logMsg = formatter.format(category, tag, msg, levelCode);
            stream.println(logMsg);
        }
    }

    @Override
    public List<String> getLevels() {
        return null;
    }

}
