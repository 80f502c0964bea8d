package com.android.internal.util;

/**
 * Stand-in for Android's internal Predicate interface, which Android 15 no longer holds.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
