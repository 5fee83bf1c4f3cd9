/*
 * Stores parameters in two layers: one global attribute map and per-name namespace maps whose keys
 * combine a name's position with the name. Names sit in an ordered list, and a namespace can be
 * written only at the index where its name sits. Reads through getAttributeAt fall back from the
 * namespace to the globals. Maps are created on first write, and read paths never create them.
 * clone shares maps and marks them shared; copy builds independent containers, and withValue
 * derives a single-name view over read-only maps.
 */
package app.settings;

import com.valletro.util.BitFlags;
import com.valletro.util.ParseUtils;
import com.valletro.util.ValueAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParamStore implements Criteria, Cloneable {

    /**
     * Namespace maps keyed by scopedKey output such as "1:Y"; null until the first namespaced
     * write. A clone holds this same object until copy or withValue replaces it.
     */
    private Map<CharSequence, Map<CharSequence, Object>> namespaces;
    /**
     * Global attributes keyed by plain attribute name; putAttribute, getByKey and every fixed-key
     * setting such as "model.op" or "param.list" go through this map.
     */
    private Map<CharSequence, Object> globals;
    /**
     * Ordered names; an entry's index is part of its namespace key, so moving entries would detach
     * their namespaces from them. Duplicates are kept.
     */
    private List<CharSequence> names;
    /**
     * True after clone, meaning namespaces is still the source's object; copy and withValue reset
     * it when they install their own map.
     */
    private boolean sharedNamespaces;
    private boolean sharedGlobals;
    private PollMode updateMode = PollMode.AUTO;
    private UpdateMode dataMode = UpdateMode.LIVEUPDATE;
    private Delivery priceMode = Delivery.REALTIME;
    private DataScope scope = DataScope.ALL;
    /**
     * Stays -1 until setSessionId is called.
     */
    private transient int sessionId = -1;

    // Key of a namespace map: "<index>:<name>", or the name itself for a negative index.
    private CharSequence scopedKey(CharSequence ns, int idx) {
        // A null name still gets a per-index key, e.g. (null, 2) gives "2:EMPTY".
        if (ns == null) {
            return idx + ":EMPTY";
        }
        // Returning the bare name for a negative index is how ("glb", -1) resolves to "glb" and so
        // to the global map in lookupMap.
        if (idx < 0) {
            return ns;
        }
        return idx + ":" + ns;
    }

    /**
     * Copies only the global entries listed by src.keySet, through putAttribute; namespaces, names
     * and modes of src are not copied. Returns dest for chaining.
     */
    public static Criteria copyInto(Criteria src, Criteria dest) {
        for (CharSequence key : src.keySet()) {
            dest.putAttribute(key, src.getByKey(key));
        }
        return dest;
    }

    public static Criteria create() {
        return new ParamStore();
    }

    private Map<CharSequence, Object> globalMap() {
        if (globals == null) {
            globals = new HashMap<>();
        }
        return globals;
    }

    /**
     * Creates the outer map and then the inner map for ns as needed, so the result is never null.
     */
    private Map<CharSequence, Object> namespaceMap(CharSequence ns) {
        if (namespaces == null) {
            namespaces = new HashMap<>(3, 1.0f);
        }
        Map<CharSequence, Object> map = namespaces.get(ns);
        if (map == null) {
            map = new HashMap<>();
            namespaces.put(ns, map);
        }
        return map;
    }

    // Returns the map for the given key; creates it only when create is true.
    private Map<CharSequence, Object> lookupMap(CharSequence ns, boolean create) {
        Map<CharSequence, Object> map = null;
        // "glb" selects the global map; with create false the field is returned as is, possibly
        // null.
        if (ns.equals("glb")) {
            if (globals != null || !create) {
                map = globals;
            } else {
                map = globalMap();
            }
        } else {
            if (namespaces != null || !create) {
                // With create false a missing namespace yields null and nothing is allocated.
                map = namespaces != null ? namespaces.get(ns) : null;
            } else {
                map = namespaceMap(ns);
            }
            if (!create) {
                return map;
            }
            if (map == null) {
                map = namespaceMap(ns);
            }
        }
        return map;
    }

    /**
     * Index of the first matching name, or -1 when there are no names or no match.
     */
    private int indexOfName(CharSequence key) {
        if (names == null) {
            return -1;
        }
        return names.indexOf(key);
    }

    @Override
    public final void putAttribute(CharSequence key, Object value) {
        putAttributeAt("glb", -1, key, value);
    }

    /**
     * A null name stored at idx matches only a null key; an out-of-range idx gives false.
     */
    public final boolean hasNameAt(CharSequence key, int idx) {
        if (names == null) {
            return false;
        }
        if (idx < 0 || idx >= names.size()) {
            return false;
        }
        CharSequence cs = names.get(idx);
        if (cs == null) {
            return key == null;
        }
        return cs.equals(key);
    }

    /**
     * Appends list after the current names and returns their new indices, e.g. two existing names
     * plus a list of three returns [2, 3, 4].
     */
    public final int[] addNames(List<CharSequence> list) {
        if (names == null) {
            names = new ArrayList<>();
        }
        int[] idx = new int[list.size()];
        int off = names.size();
        names.addAll(off, list);
        for (int i = 0; i < list.size(); i++) {
            idx[i] = off + i;
        }
        return idx;
    }

    public final boolean isLiveUpdate() {
        return dataMode == UpdateMode.LIVEUPDATE;
    }

    @Override
    public Object getValue() {
        Object val = null;
        // The first entry of "param.list" wins; only when it is null does the "param" attribute of
        // namespace "0:" (name "" at index 0) serve as fallback.
        Object[] params = getParamList();
        if (params != null && params.length > 0) {
            val = params[0];
            if (val == null) {
                val = getValueAt("", 0);
            }
        }
        return val;
    }

    public boolean hasModelFlag(int flag) {
        return BitFlags.isSet(getModelFlags(), flag);
    }

    @Override
    public final Object getAttributeAt(CharSequence code, int idx, CharSequence attribute) {
        // Namespace first, then the global map, so a null or absent namespaced value is shadowed
        // by a global of the same attribute name.
        Map<CharSequence, Object> map = lookupMap(scopedKey(code, idx), false);
        Object obj = null;
        if (map != null) {
            obj = map.get(attribute);
        }
        if (obj == null) {
            map = lookupMap("glb", false);
            if (map != null) {
                obj = map.get(attribute);
            }
        }
        return obj;
    }

    @Override
    public final int getSessionId() {
        return sessionId;
    }

    @Override
    public final int getIntAttributeAt(CharSequence code, int idx, CharSequence attribute, int defValue) {
        Object obj = getAttributeAt(code, idx, attribute);
        return ValueAccessor.getInt(obj, 0, defValue);
    }

    /**
     * Returns the array set by setColumns, not the names list.
     */
    @Override
    public String[] getKeys() {
        return this.symbols;
    }

    @Override
    public boolean isDataReload() {
        return getBoolGlobal("data.reload");
    }

    @Override
    public int getModelFlags() {
        // Model flags default to 0 when "model.op" is unset.
        return getIntGlobal("model.op", 0);
    }

    @Override
    public final UpdateMode getUpdateMode() {
        return dataMode;
    }

    @Override
    public final boolean putAttributeAt(CharSequence code, int idx, CharSequence attribute, Object value) {
        // A namespaced write succeeds only if code is the name at idx; e.g. with names ["X", "Y"],
        // ("Y", 1) stores into "1:Y" while ("Y", 0) returns false and stores nothing.
        if (!code.equals("glb")) {
            if (names == null) {
                return false;
            }
            if (idx < 0 || idx >= names.size()
                || !names.get(idx).equals(code)) {
                return false;
            }
        }
        // create is true here, so the namespace map is made on demand.
        Map<CharSequence, Object> map = lookupMap(scopedKey(code, idx), true);
        map.put(attribute, value);
        return true;
    }

    /**
     * Stores each argument as "criteria_0", "criteria_1" and so on, as read by getAt; keys from an
     * earlier, longer call are left in place.
     */
    public void putCriteria(Object... arr) {
        for (int i = 0; i < arr.length; i++) {
            putAttribute("criteria_" + i, arr[i]);
        }
    }

    public final void setPriceMode(Delivery priceMode) {
        this.priceMode = priceMode;
    }

    /**
     * Appends code and returns its index, e.g. 0 for the first name.
     */
    @Override
    public final int addName(CharSequence code) {
        if (names == null) {
            names = new ArrayList<>();
        }
        int idx = names.size();
        names.add(idx, code);
        return idx;
    }

    public void setDataReload(boolean reload) {
        putAttribute("data.reload", reload);
    }

    public final void setUpdateMode(PollMode updateMode) {
        this.updateMode = updateMode;
    }

    public final void setDataMode(UpdateMode dataMode) {
        this.dataMode = dataMode;
    }

    public final void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public ParamStore duplicate() {
        return (ParamStore) clone();
    }

    /**
     * Empties every namespace map but keeps their keys; globals and names are untouched. A clone
     * sharing namespaces sees the same clearing.
     */
    public final void clearGlobalNamespaces() {
        if (namespaces == null) {
            return;
        }
        for (Map<CharSequence, Object> map : namespaces.values()) {
            map.clear();
        }
    }

    /**
     * Copies only the three mode values, not attributes or names.
     */
    public void copySettings(Criteria source) {
        setUpdateMode(source.getPollMode());
        setDataMode(source.getUpdateMode());
        setPriceMode(source.getDelivery());
    }

    @Override
    public final Delivery getDelivery() {
        return priceMode;
    }

    @Override
    public void setDepth(int depth) {
        // Merges depth into the current model flags through BitFlags.set and stores the result
        // back under "model.op".
        putAttribute("model.op", BitFlags.set(getModelFlags(), depth));
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so the maps, names list and arrays are the same objects as
            // in this instance; the shared flags record that.
            ParamStore other = (ParamStore) super.clone();
            other.sharedNamespaces = true;
            other.sharedGlobals = true;
            return other;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    public final void clearNames() {
        if (names != null) {
            names.clear();
        }
    }

    public void copyFrom(Criteria source) {
        copyInto(source, this);
    }

    /**
     * Rename succeeds only if oldKey is the name at idx, with null matching null.
     */
    public final boolean renameName(
        CharSequence oldKey, int idx, CharSequence newKey, boolean replace) {
        if (names == null) {
            return false;
        }
        if (idx < 0 || idx >= names.size()) {
            return false;
        }
        CharSequence cs = names.get(idx);
        if (cs == null) {
            if (oldKey != null) {
                return false;
            }
        } else if (!cs.equals(oldKey)) {
            return false;
        }
        // The name changes first; the namespace key is rebuilt from oldKey and idx to find the old
        // map.
        names.set(idx, newKey);
        CharSequence scopedKey = scopedKey(oldKey, idx);
        Map<CharSequence, Object> map = lookupMap(scopedKey, false);
        if (map != null && namespaces != null) {
            namespaces.remove(scopedKey);
            // With replace false the old namespace's attributes are dropped rather than carried to
            // the new name.
            if (replace) {
                namespaces.put(scopedKey(newKey, idx), map);
            }
        }
        return true;
    }

    @Override
    public Criteria withValue(CharSequence code, int idx, Criteria target) {
        ParamStore out;
        if (target == null) {
            out = (ParamStore) clone();
        } else {
            out = (ParamStore) target;
        }
        Map<CharSequence, Object> globalMap = this.globals;
        if (globalMap != null) {
            // Globals are swapped for a read-only view only when still shared; a target with its
            // own unshared globals keeps them.
            if (out.sharedGlobals) {
                out.globals = Collections.unmodifiableMap(globalMap);
                out.sharedGlobals = false;
            }
        } else {
            out.globals = Collections.emptyMap();
        }
        // Without names, or when code is not the name at idx, only the globals step above has been
        // applied.
        if (names == null) {
            return out;
        }
        if (!code.equals(names.get(idx))) {
            return out;
        }
        // Arrays.asList is fixed-size, so addName or addNames on the result throws
        // UnsupportedOperationException.
        out.names = Arrays.asList(code);
        out.codeArray = new String[] { code.toString() };
        // An unshared map of out is reused; a shared one is replaced so the source's namespaces
        // are never cleared.
        if (out.namespaces != null && !out.sharedNamespaces) {
            out.namespaces.clear();
        } else {
            out.namespaces = new HashMap<>(3, 1.0f);
            out.sharedNamespaces = false;
        }
        // The namespace moves to index 0, e.g. code "AB" at idx 2 is read from "2:AB" and stored
        // as "0:AB", matching out's one-element names.
        Map<CharSequence, Object> nsMap = lookupMap(scopedKey(code, idx), false);
        if (nsMap != null) {
            out.namespaces.put(scopedKey(code, 0), Collections.unmodifiableMap(nsMap));
        } else {
            out.namespaces.put(scopedKey(code, 0), Collections.<CharSequence, Object>emptyMap());
        }
        return out;
    }

    /**
     * Looks up the first index of oldKey and renames there without carrying its namespace; an
     * unknown key gives false.
     */
    public final boolean renameKey(CharSequence oldKey, CharSequence newKey) {
        return renameName(oldKey, indexOfName(oldKey), newKey, false);
    }

    @Override
    public final CharSequence replaceKey(CharSequence oldKey, CharSequence newKey) {
        // Passes the global value of oldKey and newKey to ValueAccessor.getValue with index 0.
        return ValueAccessor.getValue(getByKey(oldKey), 0, newKey);
    }

    @Override
    public final PollMode getPollMode() {
        return updateMode;
    }

    @Override
    @Deprecated
    public String getCode() {
        // Returns the first name, or "" when none; the cast needs that name to be a String.
        if (names == null || names.size() <= 0) {
            return "";
        }
        return (String) names.get(0);
    }

    /**
     * Unlike clone, gives the result its own arrays, names list, globals and namespace maps, each
     * inner map copied; the stored values themselves and symbols stay shared.
     */
    @Override
    public ParamStore copy() {
        ParamStore other = (ParamStore) clone();
        if (this.codeArray != null) {
            other.codeArray = new String[this.codeArray.length];
            System.arraycopy(this.codeArray, 0, other.codeArray, 0, this.codeArray.length);
        }
        if (this.names != null) {
            other.names = new ArrayList<>(this.names);
        }
        if (this.namespaces != null) {
            other.namespaces = new HashMap<>();
            for (Map.Entry<CharSequence, Map<CharSequence, Object>> entry : this.namespaces.entrySet()) {
                other.namespaces.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
            other.sharedNamespaces = false;
        }
        if (this.globals != null) {
            other.globals = new HashMap<>(this.globals);
            other.sharedGlobals = false;
        }
        return other;
    }

    @Override
    public final Set<CharSequence> keySet() {
        // Returns the HashMap's live key view, so later global writes show up in it.
        if (globals != null) {
            return globals.keySet();
        }
        return Collections.emptySet();
    }

    public String getCodeValue() {
        if (names == null || names.size() <= 0) {
            return "";
        }
        return (String) names.get(0);
    }

    @Override
    public void setKeys(String[] keyArray) {
        List<CharSequence> list = new ArrayList<>();
        for (int i = 0; i < keyArray.length; i++) {
            list.add(keyArray[i]);
        }
        addNames(list);
    }

    /**
     * Set by withValue to the single selected name; copy duplicates it.
     */
    public String[] codeArray;
    /**
     * Set by setColumns and returned by getKeys.
     */
    public String[] symbols;

    @Override
    public final int getIntGlobal(CharSequence key, int defValue) {
        Object obj = getByKey(key);
        // An absent key returns defValue; a present value must be an Integer for the cast.
        return obj != null ? ((Integer) obj).intValue() : defValue;
    }

    public final boolean getBoolGlobal(CharSequence key) {
        Object obj = getByKey(key);
        // An absent key reads as false, so isAscending and isDataReload default to false. A
        // non-Boolean value throws ClassCastException.
        return obj == null ? false : ((Boolean) obj).booleanValue();
    }

    @Override
    public Object getValueAt(CharSequence code, int idx) {
        // Reads attribute "param" of the namespace only, with no global fallback.
        return getScopedValue(code, idx, "param");
    }

    @Override
    public final DataScope getScope() {
        return scope;
    }

    public final List<CharSequence> getNames() {
        if (names != null) {
            return names;
        }
        return Collections.emptyList();
    }

    @Override
    public final Object getByKey(CharSequence key) {
        Map<CharSequence, Object> map = lookupMap(scopedKey("glb", -1), false);
        return map != null ? map.get(key) : null;
    }

    /**
     * Names copied into a new String array; each name must be a String to be stored in it.
     */
    @Override
    public String[] getColumns() {
        if (names != null) {
            String[] arr = new String[names.size()];
            return names.toArray(arr);
        }
        return new String[0];
    }

    @Override
    public void setAscending(boolean ascending) {
        // Stored as a global Boolean under "data.fm", read back by isAscending.
        putAttribute("data.fm", ascending);
    }

    @Override
    public boolean isAscending() {
        return getBoolGlobal("data.fm");
    }

    @Override
    public Object getAt(int idx) {
        return getByKey("criteria_" + idx);
    }

    public final Object getScopedValue(CharSequence code, int idx, CharSequence attribute) {
        // Unlike getAttributeAt, does not fall back to the globals.
        Map<CharSequence, Object> map = lookupMap(scopedKey(code, idx), false);
        return map != null ? map.get(attribute) : null;
    }

    public Object[] getParamList() {
        // The stored value must be an Object array, as set by setValues.
        return (Object[]) getByKey("param.list");
    }

    @Override
    public void setColumns(String[] symbols) {
        this.symbols = symbols;
    }

    @Override
    public void setValues(Object[] params) {
        putAttribute("param.list", params);
    }

    @Override
    public void setLimit(int bound) {
        // Replaces all of "model.op" with bound, discarding flags merged by setDepth.
        putAttribute("model.op", bound);
    }

    @Override
    public String getDescription() {
        StringBuilder builder = new StringBuilder().append(toString()).append('\n');
        if (names == null) {
            return builder.toString();
        }
        int idx = 0;
        for (int n = names.size(); idx < n; idx++) {
            CharSequence code = names.get(idx);
            builder.append('[');
            builder.append(code);
            builder.append(']');
            builder.append('\n');
            if (ParseUtils.isEmpty(code)) {
                continue;
            }
            Map<CharSequence, Object> map = lookupMap(scopedKey(code, idx), false);
            if (map == null) {
                continue;
            }
            for (Map.Entry<CharSequence, Object> e : map.entrySet()) {
                builder.append("    ");
                builder.append(e.getKey());
                builder.append(":");
                builder.append(e.getValue());
                builder.append('\n');
            }
        }
        return builder.toString();
    }
}
