package app.settings;

import java.util.Set;

/**
 * Describes a data request: keys, columns, values and attributes, plus poll, delivery, scope and
 * update modes.
 */
public interface Criteria {
    
    @Deprecated
    void setValues(Object[] iValues);
    
    String[] getKeys();

    String[] getColumns();

    PollMode getPollMode();

    DataScope getScope();
    Delivery getDelivery();

    boolean isEmpty();
    int count();

    Object getAttributeAt(CharSequence key, int index, CharSequence type);

    void setColumns(String[] columns);

    CharSequence replaceKey(CharSequence originalKey, CharSequence newKey);

    Criteria copy();

    Object getValueAt(CharSequence key, int index);

    boolean matches(CharSequence key, int index, CharSequence type, Object value);

    void putAttribute(CharSequence id, Object value);

    int indexOfValue(CharSequence key, int index);

    Object getAt(int i);

    Object getValue();

    void setLimit(int limit);

    @Deprecated
    String getCode();

    String getDescription();

    UpdateMode getUpdateMode();

    Criteria duplicate();

    enum UpdateMode {
        SNAPSHOT,
        LIVEUPDATE;
    }

    @Deprecated
    boolean isEmptyCriteria();

    enum PollMode {

        POLL,
        PUSH,
        AUTO
    }

    enum Delivery {
        DELAY,
        REALTIME
    }

    enum DataScope {
        LIVE,
        HISTORICAL,
        ALL
    }

    Criteria withValue(CharSequence key, int index, Criteria userCriteria);

    Set<CharSequence> keySet();

    Object getByKey(CharSequence key);

    void setKeys(String[] types);

    int indexOfKey(CharSequence id, int numericCode, CharSequence type, int index);

    int indexOf(CharSequence key);

    int size2();

    void setAscending(boolean flag);

    void setDepth(int depth);

    static Object beginEmptyCriteria() {
        return "EMPTYCRITERIA";
    }

    /**
     * Shared marker object. It is a String, not a Criteria instance.
     */
    static Object EMPTY_CRITERIA = beginEmptyCriteria();
    /**
     * Extends Cloneable so implementations can build snapshot on Object.clone.
     */
    interface ProgressMonitor extends Cloneable {
        void markFailed(Object key, Exception ex);
        void markSkipped(Object key, Exception ex);
        void markCancelled(Object key, Exception ex);
        int getCount();
        void reset();
        void markLoaded(Object key);
        void register(Object key);
        ProgressMonitor snapshot();
    }
}
