package com.valletro.util;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Copy-on-write list of observers, with a second list of "final" observers that are notified
 * before the ordinary ones. getObservers/getFinalObservers hand out the current snapshot (null
 * while empty), so notifying never sees a list change mid-loop.
 */
public abstract class ObserverList<T> implements Observable<T> {
	private T[] observers;
	private T[] finalObservers;

	protected abstract T[] newArray(int size);

	public synchronized void addObserver(T o) {
		observers = append(observers, o);
	}

	public synchronized void addFinalObserver(T o) {
		finalObservers = append(finalObservers, o);
	}

	public synchronized boolean deleteObserver(T o) {
		T[] next = remove(observers, o);
		if (next != observers) {
			observers = next;
			return true;
		}
		next = remove(finalObservers, o);
		if (next != finalObservers) {
			finalObservers = next;
			return true;
		}
		return false;
	}

	public T[] getObservers() {
		return observers;
	}

	public T[] getFinalObservers() {
		return finalObservers;
	}

	/** Ordinary observers first, then the final ones. */
	public synchronized int size() {
		return length(observers) + length(finalObservers);
	}

	public synchronized T get(int index) {
		int n = length(observers);
		return index < n ? observers[index] : finalObservers[index - n];
	}

	public synchronized T[] toArray() {
		T[] all = newArray(size());
		int n = length(observers);
		if (n > 0)
			System.arraycopy(observers, 0, all, 0, n);
		if (finalObservers != null)
			System.arraycopy(finalObservers, 0, all, n, finalObservers.length);
		return all;
	}

	public Iterator<T> iterator() {
		return Arrays.asList(toArray()).iterator();
	}

	public synchronized void clear() {
		observers = null;
		finalObservers = null;
	}

	private static int length(Object[] a) {
		return a == null ? 0 : a.length;
	}

	private T[] append(T[] arr, T o) {
		int n = length(arr);
		T[] next = newArray(n + 1);
		if (n > 0)
			System.arraycopy(arr, 0, next, 0, n);
		next[n] = o;
		return next;
	}

	private T[] remove(T[] arr, T o) {
		int n = length(arr);
		for (int i = 0; i < n; i++) {
			if (arr[i] == o) {
				if (n == 1)
					return null;
				T[] next = newArray(n - 1);
				System.arraycopy(arr, 0, next, 0, i);
				System.arraycopy(arr, i + 1, next, i, n - i - 1);
				return next;
			}
		}
		return arr;
	}
}
