/*
 * Boolean test of one item, used by the Predicates filters.
 */
package com.pelvatix.util.collections;

/**
 *
 * Functional Predicate
 *
 *
 */
public interface Predicate<T> {

    boolean apply(T item);
}
