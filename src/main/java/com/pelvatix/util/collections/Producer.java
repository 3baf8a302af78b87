package com.pelvatix.util.collections;

/**
 * shared access to scalar values -- important for multiple threads
 *
 *
 */
public interface Producer<T> {

    /**
     * Returns a value; calls may happen from several threads.
     */
    T get();

}
