package com.valletro.dataManager;

import app.model3.AbstractModel;
import app.settings.Criteria;
import java.util.List;

/**
 * Cache of tables addressed by integer table id; tables are registered per id and can then be
 * fetched or looked up.
 */
public interface IMDFCacheEngine {

    public void open();

    public void close();

    void remove(int tableId);

    int size();

    void clear();

    /**
     * Values are addressed by the pair of table id and key.
     */
    void put(int tableId, int key, Object value);

    <T> T get(int tableId, int key, Object newInstance);

    <T extends AbstractModel, S extends Criteria> S load(List<T> list);

    int indexOf(String className, int tableId);

    <M extends Criteria> void register(int tableId, CacheTable<?, M> table);

    <T extends AbstractModel, S extends Criteria> T[] fetch(final short msgId, S req);

    <T extends AbstractModel, S extends Criteria> CacheTable<T, S> getTable(int typeKey);

    void setLimit(String mdl, int m, int limit);

    /**
     * One cache table whose items are addressed by an integer code, often with an extra key
     * object; S is the criteria type used by toArray2 and fromList.
     */
    interface CacheTable<T, S extends Criteria> {

        void addItem(int code, T t);

        void close();

        int countOf(int code, Object key, T t);

        T take(int code, Object key);

        boolean update(int code, Object key, T t);

        boolean compareAndSet(int code, Object key, T t);

        T[] toArray2(S list);

        void removeItem(int code, Object key);

        boolean hasItem(int code, Object key);

        T[] getItems(int code);

        void setFlag(int code, Object key, boolean value);

        S fromList(List list);

        void setItem(int code, T t);

        void reset();

        boolean replace(int code, Object key, T t);

        int findIndex(int code, Object key, T t);

        String getName();

        void write(int code, Object key);

        Object read(int cacheType, Object key);

        boolean contains(int code, T t);

        int size();

        void flush();

        T getItem(int code, Object key);

        void delete(int code, Object key);

        void removeAt(int index);
    }
}
