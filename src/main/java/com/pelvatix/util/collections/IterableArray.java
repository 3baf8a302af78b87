package com.pelvatix.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An Iterable facade around the regular array implementation.
 *
 */
public final class IterableArray<T> implements Iterable<T> {

    private final T[] data;
    private final int currentSize;

    /**
     * Constructs an IterableArray
     * @param values
     */
    public IterableArray(T... values) {
        // The array is kept by reference, so later writes to it by the caller show through this
        // iterable.
        data = values;
        currentSize = data.length;
    }

    /**
     * Factory method for constructing the iterable array
     * @param values
     * @param <T>
     * @return
     */
    public static  <T> IterableArray<T> newInstance(T... values) {
        return new IterableArray<T>(values);
    }

    /**
     * Gets the raw Array
     * @return
     */
    public T[] getRaw() {
        // A copy is returned, so changes to the result do not reach this iterable.
        return Arrays.copyOf(data, data.length);
    }

    /**
     * Creates an array from the iterable
     *
     * @param iter
     * @param <T>
     * @return
     */
    public static  <T> IterableArray<T> newInstance(Iterable<T> iter){
        ArrayList<T> info = new ArrayList<T>();
        for ( T item : iter ) {
            info.add(item);
        }

        // The array is an Object[], so getRaw returns an array whose runtime type is Object[], not
        // T[].
        Object[] obs = info.toArray();

        return new IterableArray<T>((T[])obs);
    }

    /**
     * Iterator implementation of the array. This is implemented from scratch.
     * You should note that {@link #remove()} will do nothing until implemented.
     * {@link IllegalStateException} will not be thrown either.
     *
     * @return Iterator for this array
     */
    public Iterator<T> iterator() {
        Iterator<T> result = new Iterator<T>() {

            private int currentIndex = 0;

            @Override
            public boolean hasNext() {
                // Null elements are visited like any other element.
                return currentIndex < currentSize;
            }

            @Override
            public T next() {
                // Does not check bounds; calling next past the end throws
                // ArrayIndexOutOfBoundsException.
                return (T) data[currentIndex++];
            }

            @Override
            public void remove() {
                // this would delete an item.
            }
        };

        return result;
    }
}
