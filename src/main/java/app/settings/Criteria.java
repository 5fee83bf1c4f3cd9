/*
 * Describes a data request: its keys and columns, poll mode, data scope, delivery, update mode,
 * sort order, limit and depth, plus per-key attributes addressed by key and index. It also
 * provides copying through copy, duplicate and withValue, and a shared EMPTY_CRITERIA marker.
 * ProgressMonitor is the callback type that ProgressTracker implements to follow the load of each
 * registered key.
 */
package app.settings;

import java.util.Set;

public interface Criteria {
    
    @Deprecated
    void setValues(Object[] iValues);
    
    String[] getKeys();

    String[] getColumns();

    PollMode getPollMode();

    DataScope getScope();
    Delivery getDelivery();

    boolean isAscending();
    int getModelFlags();

    Object getAttributeAt(CharSequence key, int index, CharSequence type);

    void setColumns(String[] columns);

    CharSequence replaceKey(CharSequence originalKey, CharSequence newKey);

    Criteria copy();

    Object getValueAt(CharSequence key, int index);

    boolean putAttributeAt(CharSequence code, int index, CharSequence attribute, Object value);

    void putAttribute(CharSequence id, Object value);

    int getIntGlobal(CharSequence key, int defValue);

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
    boolean isDataReload();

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

    int getIntAttributeAt(CharSequence code, int index, CharSequence attribute, int defValue);

    int addName(CharSequence code);

    int getSessionId();

    void setAscending(boolean flag);

    void setDepth(int depth);

    static Object beginEmptyCriteria() {
        return "EMPTYCRITERIA";
    }

    /**
     * Interface fields are implicitly public static final, so this is a single object created when
     * the interface is initialized, through beginEmptyCriteria.
     */
    static Object EMPTY_CRITERIA = beginEmptyCriteria();
    /**
     * Extends Cloneable so that an implementation's snapshot can rely on Object.clone. A key must
     * be registered before it is marked; ProgressTracker ignores marks for unknown keys.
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
