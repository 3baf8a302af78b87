package com.pelvatix.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Predicate based filtering, counting and matching helpers
 *
 */
public class Predicates {

    /**
     * Returns a new collection that contains all objects within the collection that
     * return true given the predicate function
     *
     * @param collection
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized <T> Collection<T> findAll(Collection<T> collection, Predicate<T> predicate) {
        // Capacity is the full source size, so the result may hold unused space.
        ArrayList<T> result = new ArrayList<T>(collection.size());
        for ( T item : collection ) {
            if ( predicate.apply(item) ) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Returns a new list of the objects in the provided list that match
     * the predicate.
     *
     * @param list
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> List<T> findAll(List<T> list, Predicate<T> predicate) {
        // Matches keep their source order and duplicates are kept.
        ArrayList<T> result = new ArrayList<T>(list.size());

        for ( T item : list ) {
            if ( predicate.apply(item) ) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Retuns an iterable over all objects within the provided
     * list which match the given predicate
     *
     * @param list
     * @param predicate
     * @param <T> Generic type
     * @return new Iterable Object mapping
     */
    public static synchronized  <T> Iterable<T> findAll(Iterable<T> list, Predicate<T> predicate) {
        // Elements are copied eagerly; later changes to the source do not affect the result.
        ArrayList<T> result = new ArrayList<T>();

        for ( T item : list ) {
            if ( predicate.apply(item) ) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Retuns a new array of all objects within the provided
     * array which match the given predicate
     *
     * @param list
     * @param predicate
     * @param <T> Generic type
     * @return new array of the matching objects
     */
    public static synchronized  <T> T[] findAll(T[] list, Predicate<T> predicate) {
        // Elements are tested by index, so null entries reach the predicate.
        ArrayList<T> result = new ArrayList<T>(list.length);

        for ( int i = 0; i < list.length; ++i ) {
            if ( predicate.apply(list[i]) ) {
                result.add(list[i]);
            }
        }
        // Trimming does not change the returned array, whose length equals the match count.
        result.trimToSize();
        // keeps the runtime component type of the source array
        return result.toArray(Arrays.copyOf(list, 0));
    }

    /**
     * Provides the filtered frequency an object occurs given a predicate
     *
     * @param collection
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> int frequency(Collection<T> collection, Predicate<T> predicate) {
        // All methods here are synchronized on the class, so a slow predicate blocks every other
        // call on this class.
        int total=0;
        for ( T item : collection ) {
            if ( predicate.apply(item) ) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Provides the filtered frequency an object occurs given a predicate
     *
     * @param list
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> int frequency(List<T> list, Predicate<T> predicate) {
        // Counts every matching element, duplicates included; an empty list gives 0.
        int total=0;
        for ( T item : list ) {
            if ( predicate.apply(item) ) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Provides the filtered frequency an object occurs given a predicate
     *
     * @param list
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> int frequency(Iterable<T> list, Predicate<T> predicate) {
        // The iterable is walked to its end once.
        int total=0;
        for ( T item : list ) {
            if ( predicate.apply(item) ) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Provides the filtered frequency an object occurs given a predicate
     *
     * @param list
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> int frequency(T[] list, Predicate<T> predicate) {
        // A null array throws NullPointerException; a zero-length array gives 0.
        int total=0;
        for ( int i = 0; i < list.length; ++i ) {
            if ( predicate.apply(list[i]) ) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Provides a check to determine if the source collection contains a matching
     * set of attributes defined by the provided predicate
     *
     * @param collection
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> boolean contains(Collection<T> collection,  Predicate<T> predicate) {
        // Stops at the first match, so the predicate is not called on later elements.
        boolean result = false;
        for ( T item : collection ) {
            if ( predicate.apply(item) ) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Provides a check to determine if the source list contains a matching
     * set of attributes defined by the provided predicate
     *
     * @param list
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> boolean contains(List<T> list,  Predicate<T> predicate) {
        // An empty list gives false without calling the predicate.
        boolean result = false;

        for ( T item : list ) {
            if ( predicate.apply(item) ) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Provides a check to determine if the source collection contains a matching
     * set of attributes defined by the provided predicate
     *
     * @param collection
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> boolean contains(Iterable<T> collection,  Predicate<T> predicate) {
        // Stops at the first match; an empty iterable gives false.
        boolean result = false;

        for ( T item : collection ) {
            if ( predicate.apply(item) ) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Provides a check to determine if the source collection contains a matching
     * set of attributes defined by the provided predicate
     *
     * @param collection
     * @param predicate
     * @param <T>
     * @return
     */
    public static synchronized  <T> boolean contains(T[] collection,  Predicate<T> predicate) {
        // Null entries are passed to the predicate as they are.
        boolean result = false;

        for ( int i = 0; i < collection.length; ++i ) {
            if ( predicate.apply(collection[i]) ) {
                result = true;
                break;
            }
        }

        return result;
    }


}
