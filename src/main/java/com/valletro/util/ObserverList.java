package com.valletro.util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds observers of type T for the notify loops of its subclasses. Final observers are kept apart
 * from the others, so a subclass can tell them first or last. The arrays handed out are
 * snapshots, or null while there is none; a subclass makes them with newArray. With stopOnError
 * set, a notify loop ends at the first observer that throws.
 */
public abstract class ObserverList<T> implements Observable<T>, Iterable<T> {

    protected boolean stopOnError = false;

    private final List<T> observers = new CopyOnWriteArrayList<>();
    private final List<T> finalObservers = new CopyOnWriteArrayList<>();

    protected abstract T[] newArray(int size);

    /**
     * An observer already held is not added again.
     */
    @Override
    public void addObserver(T o) {
        if (o != null) {
            ((CopyOnWriteArrayList<T>) observers).addIfAbsent(o);
        }
    }

    public void addFinalObserver(T o) {
        if (o != null) {
            ((CopyOnWriteArrayList<T>) finalObservers).addIfAbsent(o);
        }
    }

    @Override
    public boolean deleteObserver(T o) {
        return observers.remove(o) | finalObservers.remove(o);
    }

    public void clear() {
        observers.clear();
        finalObservers.clear();
    }

    /**
     * Number of observers, final ones not counted.
     */
    public int size() {
        return observers.size();
    }

    public T get(int index) {
        return observers.get(index);
    }

    @Override
    public Iterator<T> iterator() {
        return observers.iterator();
    }

    public T[] toArray() {
        return observers.toArray(newArray(0));
    }

    public T[] getObservers() {
        return observers.isEmpty() ? null : observers.toArray(newArray(0));
    }

    public T[] getFinalObservers() {
        return finalObservers.isEmpty() ? null : finalObservers.toArray(newArray(0));
    }
}
