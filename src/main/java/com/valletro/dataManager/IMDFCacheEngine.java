package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import java.util.List;

/**
 * Cache of tables addressed by integer table id; tables are registered per id and can then be
 * fetched or looked up.
 */
public interface IMDFCacheEngine {

    public void flush();

    public void close();

    void setOwner(int owner);

    int getOwner();

    void clear();

    /**
     * Entries are addressed by the table id, the code and the key; the table deletes the entry.
     */
    void delete(int tableId, int code, Object key);

    <T> T get(int tableId, int code, Object key);

    <T extends AbstractModel, S extends Criteria> S load(List<T> list);

    int getPatchValue(String prefix, int code);

    <M extends Criteria> void register(int tableId, CacheTable<?, M> table);

    <T extends AbstractModel, S extends Criteria> T[] fetch(final short msgId, S req);

    <T extends AbstractModel, S extends Criteria> CacheTable<T, S> getTable(int typeKey);

    void setPatchValue(String prefix, int code, int value);

    /**
     * One cache table whose items are addressed by an integer code, often with an extra key
     * object; S is the criteria type used by resolveAll and fromList.
     */
    interface CacheTable<T, S extends Criteria> {

        void clearItem(int code, T t);

        void close();

        int countOf(int code, Object key, T t);

        T take(int code, Object key);

        boolean isUpToDate(int code, Object key, T t);

        boolean shouldKeep(int code, Object key, T t);

        T[] resolveAll(S list);

        void removeItem(int code, Object key);

        boolean hasItem(int code, Object key);

        T[] createArray(int size);

        void invalidate(int code, Object key, boolean value);

        S fromList(List list);

        void store(int code, T t);

        void reset();

        boolean replace(int code, Object key, T t);

        int findIndex(int code, Object key, T t);

        String getName();

        void write(int code, Object key);

        Object lockFor(int code, Object key);

        boolean isReleased(int code, T t);

        int getCacheType();

        void flush();

        T createItem(int code, Object key);

        void delete(int code, Object key);

        void setCacheType(int cacheType);
    }
}
