/*
 * Destination for log calls; getLevels may return null when a sink has no levels.
 */
package app.log2;

import com.valletro.util.Log2;

import java.io.PrintStream;
import java.util.List;

public interface LogSink {
    void log(String category, String tag, String msg, Log2.Level2 levelCode, PrintStream stream);

    List<String> getLevels();

}
