package com.valletro.util;

/*
 * Something that observers of the generic type O can be registered with and removed from
 */
public interface Observable<O> {

	public void addObserver(O o);

	public boolean deleteObserver(O o);

}
