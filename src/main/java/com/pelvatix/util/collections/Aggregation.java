package com.pelvatix.util.collections;

/**
 * Aggregation of collections by T defined predicate
 *
 * @param <T>
 */
interface Aggregation<T  extends Predicate<T>> extends Iterable<T> {

}
