/*
 * Passes each log call to a list of child sinks, in the order they were added, and merges their
 * level names into one list.
 */
package app.log2;

import com.valletro.util.Log2;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class CompositeLogSink implements LogSink {
    private List<LogSink> sinks;

    public CompositeLogSink() {
        sinks = new ArrayList<>();
    }

    @Override
    public void log(String category, String tag, String msg, Log2.Level2 levelCode, PrintStream stream) {
        for (LogSink sink : sinks) {
            sink.log(category, tag, msg, levelCode, stream);
        }

    }

    @Override
    public List<String> getLevels() {
        List<String> ret = new ArrayList<>();
        for (LogSink sink : sinks) {
            // several sinks report no levels at all
            List<String> levels = sink.getLevels();
            // A null list is skipped, so the result is never null but may be empty, or hold
            // duplicates when children share level names.
            if (levels != null) {
                ret.addAll(levels);
            }
        }
        return ret;
    }

    public void addSink(LogSink sink) {
        // Null sinks are ignored, so log never meets a null child.
        if (sink != null) {
            this.sinks.add(sink);
        }
    }
}
