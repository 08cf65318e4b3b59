package com.xiaomi.systemdoctor.util.concurrent;

/**
 * A container contract with put, get, removal by item or by predicate, clear, emptiness and
 * capacity queries.
 */
public interface Queue<T> {

	interface Predicate<T> {
		boolean apply(T item);
	}

	boolean put(T item);

	T get();

	boolean remove(T item);

	int remove(Queue.Predicate<T> predicate);

	int clear();

	boolean isEmpty();

	int getCapacity();
}
