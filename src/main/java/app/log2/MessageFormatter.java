/*
 * Builds one log line: the timestamp in milliseconds, then the bracketed category padded to 45
 * characters, and the current thread text padded to 45. After those come the bracketed level code,
 * the tag padded to 15 and finally the bracketed message.
 */
package app.log2;

import com.valletro.util.ParseUtils;
import com.valletro.util.Log2;

public class MessageFormatter implements MessageFormatter2 {
    private static final int TAG_LENGTH_LIMIT = 15;
    private static final int CATEGORY_LENGTH_LIMIT = 45;

    @Override
    public String format(String category, String tag, String msg, Log2.Level2 levelCode) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append(System.currentTimeMillis());
        sb.append(']');
        sb.append(' ');

        sb.append('[');
        sb.append(category);

        // Only pads: category net gets 42 spaces, while a 50-character category gives a negative
        // count, so nothing is added and nothing is cut. Category must be non-null.
        for (int i = 0, remaining = CATEGORY_LENGTH_LIMIT - category.length(); i < remaining; i++) {
            sb.append(' ');
        }
        sb.append("] ");

        String currThreadName = Thread.currentThread().toString();
        sb.append(currThreadName);

        for (int i = 0, remaining = CATEGORY_LENGTH_LIMIT - currThreadName.length(); i < remaining; i++) {
            sb.append(' ');
        }

        // A null level omits the code brackets but keeps the following space.
        if (levelCode != null) {
            sb.append('[');
            sb.append(levelCode.getCode());
            sb.append(']');
        }
        sb.append(' ');

        // An empty tag adds neither text nor padding, so the message bracket comes right after the
        // space.
        if (!ParseUtils.isEmptyString(tag)) {
            sb.append(tag);
            for (int i = 0, remaining = TAG_LENGTH_LIMIT - tag.length(); i < remaining; i++) {
                sb.append(' ');
            }
        }
        sb.append('[');
        sb.append(msg);
        sb.append(']');

        return sb.toString();
    }

    @Override
    public String formatEntry(LogEntry entry) {
        return format(entry.getCategory(), entry.getTag(), entry.getMessage(), entry.getLevel());
    }

}
