/*
 * Turns log call fields, or a stored entry, into one display line.
 */
package app.log2;

import com.valletro.util.Log2;

public interface MessageFormatter2 {
    String format(String category, String tag, String msg, Log2.Level2 levelCode);

    String formatEntry(LogEntry entry);
}
