/*
 * Holds one or more stock codes in the inherited codeArray, keeps ParamStore's name list in step
 * with it, and converts between text codes such as "600000.SH" and single ints that carry the
 * market as an offset. The setters that take codes replace the array and update the inherited
 * names together, so codes should change through them. getValue reads the cached values at the
 * current index, which setIndex keeps inside the code array, and falls back to getValueAt, which
 * ChartRequest overrides.
 */
package request;

import com.valletro.util.ParseUtils;

import app.settings.ParamStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request for one or more stock codes.
 */
public class StockRequest extends ParamStore implements Serializable {

    private static AtomicInteger counter = new AtomicInteger(0);
    /**
     * The values that current request holds(cached)
     */
    public Object[] values;
    public int hotkey = -1;
    private boolean dirty = false;
    private byte priority = 0;
    private boolean reload;
    /**
     * Index of the current code, used to pick the current value.
     */
    private transient int index;


    /**
     * Returns -1 for null or empty text, for three characters or fewer, and for text with no dot.
     * When the dot sits third from the end the last two characters are the suffix; otherwise the
     * first dot splits the text, so "123.ABCD" gives digits "123" and suffix "ABCD". Example:
     * "600000.SH" has its dot at index 6, so 600000 plus the SH offset gives 200600000.
     */
    public static final int parseCode(final CharSequence original) {
        if (original == null || ParseUtils.isEmptyString(original.toString())) {
            return -1;
        }
        final int length = original.length();
        if (length <= 3) {
            return -1;
        }
        final String suffix;
        final String digits;
        int start = length - 3;
        if (original.charAt(start) == '.') {
            suffix = original.subSequence(length - 2, length).toString();
            digits = original.subSequence(0, start).toString();

        }
        else {
            String afterDot = null;
            String beforeDot = null;

            for (int i = 0; i < length; ++i) {
                if (original.charAt(i) == '.') {
                    afterDot = original.subSequence(i + 1, length).toString();
                    beforeDot = original.subSequence(0, i).toString();
                    break;
                }
            }
            if (afterDot == null) {
                return -1;
            }
            suffix = afterDot;
            digits = beforeDot;
        }

        // The market suffix is encoded as an offset on the numeric code
        int code = ParseUtils.parseIntOrDefault(digits, -1);
        // Suffixes match ignoring case; any suffix other than these four adds no offset and
        // returns the parsed digits unchanged.
        if ((suffix.equalsIgnoreCase("SZ"))) {
            code += 100000000;
        }
        else if ((suffix.equalsIgnoreCase("SH"))) {
            code += 200000000;
        }
        else if ((suffix.equalsIgnoreCase("US"))) {
            code += 600000000;
        }
        else if ((suffix.equalsIgnoreCase("SP"))) {
            code += 800000000;
        }

        return code;
    }

    /**
     * Reverses parseCode by testing the offset bands from highest down, subtracting the offset and
     * zero-padding to six digits, or to five with an HK suffix when no band matches. Example:
     * 200600000 becomes "600000.SH" and 5 becomes "00005.HK".
     */
    public static final CharSequence formatCode(int code) {

        final String suffix;
        final int width;
        if (code > 800000000) {
            code = (code - 800000000);
            width = 6;
            suffix = "SP";
        }
        else if (code > 600000000) {
            code = (code - 600000000);
            width = 6;
            suffix = "US";
        }
        else if (code > 200000000) {
            code = (code - 200000000);

            width = 6;
            suffix = "SH";
        }
        else if (code > 100000000) {
            code = (code - 100000000);
            width = 6;
            suffix = "SZ";
        }
        else {
            width = 5;
            suffix = "HK";
        }
        final StringBuilder sb = new StringBuilder(8);
        final String value = String.valueOf(code);
        final int padding = width - value.length();

        for (int i = 0; i < padding; ++i) {
            sb.append('0');
        }

        sb.append(value);
        sb.append('.');
        sb.append(suffix);
        return sb.toString();
    }

    @Override
    public Object getValue() {
        // Null comes back when nothing is cached or the index is past the cache; a null slot
        // defers to getValueAt with an empty namespace.
        if (this.values != null && this.index < this.values.length) {
            final Object value = this.values[this.index];
            if (value != null) {
                return value;
            }
            return getValueAt("", this.index);
        }
        return null;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public String getCode() {
        // Never returns null: a missing or empty array, or a null first entry, yields the empty
        // string.
        String key = this.codeArray == null || this.codeArray.length == 0 ? null : this.codeArray[0];
        if (key == null) {
            key = "";
        }
        return key;
    }

    public boolean isEmpty2() {
        return this.codeArray == null || this.codeArray.length == 0;
    }

    @Override
    public void setKeys(final String[] keys) {
        // Stores the given array itself and adds each key as a name without clearing earlier
        // names, unlike setCodes; a null array or element throws NullPointerException.
        this.codeArray = keys;
        final int numOfKey = keys.length;
        for (int i = 0; i < numOfKey; ++i) {
            super.addName(this.codeArray[i].toString());
        }
    }

    public void setIndex(int i) {

        // Negative or out-of-range indices are ignored and the previous index kept.
        final int length = this.codeArray == null ? 0 : this.codeArray.length;

        if (i >= 0) {
            if (i < length) {
                this.index = i;
            }
        }
    }

    public void setCode(final String code) {
        replaceCode(code, false);
    }


    public void replaceCode(final String code,boolean overwrite) {
        String old;
        if (this.codeArray == null || this.codeArray.length < 1) {
            this.codeArray = new String[1];
            this.codeArray[0] = code;
            old = null;
        }
        else {
            old = this.codeArray[0];
            this.codeArray[0] = code;
        }
        // An old code registered as a name is renamed with overwrite forced true; otherwise, if
        // names exist, the current code value is renamed using the caller's flag, and with no
        // names the code is simply added.
        if (old != null && super.hasNameAt(old, 0)) {
            super.renameName(old, 0, code, true);
        }
        else {
            if(super.getNames().size() > 0){
                super.renameName(super.getCodeValue(), 0, code, overwrite);
            }else {
                super.addName(code);
            }

        }
    }

    public void setCodes(final String... codes) {
        // Clearing namespaces and names first leaves no name from earlier codes; the varargs array
        // is kept as passed, so later writes to a caller's array change codeArray.
        this.clearGlobalNamespaces();
        super.clearNames();
        this.codeArray = codes;
        final List<CharSequence> list = new ArrayList<CharSequence>();
        for (final String code : codes) {
            list.add(code);
        }
        super.addNames(list);
    }

    protected String describe() {
        return "";
    }

    @Override
    public final String[] getColumns() {
        // Returns the live array, so writes through it skip the name updates the setters make.
        return this.codeArray;
    }

    @Override
    public String toString() {
        // Produces text like "StockRequest[ stocks:  num: 2 0:A-x,1:B hotkey: -1 reload:false
        // hash:...]"; a dash part appears only for a non-null symbol.
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append("[ stocks: ");
        final int length = this.codeArray == null ? 0 : this.codeArray.length;
        sb.append(" num: ");
        sb.append(String.valueOf(length) + ' ');
        for (int i = 0; i < length; ++i) {
            sb.append(i);
            sb.append(':');
            sb.append(this.codeArray[i]);
            if (this.symbols != null && this.symbols[i] != null) {
                sb.append('-');
                sb.append(this.symbols[i]);
            }
            if (i == length - 1) {
                continue;
            }
            sb.append(',');
        }
        sb.append(" hotkey: ");
        sb.append(this.hotkey);
        sb.append(" reload:");
        sb.append(this.reload);
        sb.append(" ");
        sb.append(describe());
        sb.append(" hash:");
        sb.append(hashCode());
        sb.append(']');
        return sb.toString();
    }


}
