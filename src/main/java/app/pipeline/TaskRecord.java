/*
 * Key-value record used as a control message between stages. The map is created on the first put,
 * and reads on an empty record return fixed fallbacks.
 */
package app.pipeline;

import com.valletro.util.ValueAccessor;

import java.util.HashMap;
import java.util.Map;

public class TaskRecord {

    private Map<CharSequence, Object> values;

    public int getInt(CharSequence key) {
        if (values == null) {
            // An empty record gives Integer.MIN_VALUE, so callers can tell it apart from a stored
            // 0.
            return Integer.MIN_VALUE;
        }
        return ValueAccessor.getInt(values.get(key), 0, Integer.MIN_VALUE);
    }

    public CharSequence getString(CharSequence key) {
        if (values == null) {
            return "";
        }
        CharSequence value = ValueAccessor.getValue(values.get(key), 0, "");
        // Null is mapped to "", so callers can call equals on the result without a check.
        return value != null ? value : "";
    }

    public void put(CharSequence key, String value) {
        if (values == null) {
            values = new HashMap<CharSequence, Object>();
        }
        values.put(key, value);
    }
}
