package com.pelvatix.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods for handling the {@link Function} interface implementations
 *
 * @see Function
 *
 */
public class Functions {

    /**
     * Provides functional programming support to map a function onto a collection
     *
     * @param value
     * @param func
     * @param <IN>
     * @param <OUT>
     * @return
     */
    static synchronized public <IN, OUT> List<OUT> forEach(List<IN> value, Function<IN, OUT> func) {
        // Builds a new list in input order; the input is never changed.
        List<OUT> result = new ArrayList<OUT>();
        for ( IN item : value ) {
            result.add(func.apply(item));
        }
        return result;
    }

    /**
     * Provides functional programming support to map a function onto an iterable
     *
     * @param value
     * @param func
     * @param <IN>
     * @param <OUT>
     * @return
     */
    static synchronized public <IN, OUT> Iterable<OUT> forEach(Iterable<IN> value, Function<IN, OUT> func) {
        // The whole result is built before returning, so the function runs once per item right
        // away.
        List<OUT> result = new ArrayList<OUT>();
        for ( IN item : value ) {
            result.add(func.apply(item));
        }
        return result;
    }

    /**
     * Provides functional programming support to map a function onto a collection
     *
     * @param value
     * @param func
     * @param <IN>
     * @param <OUT>
     * @return
     */
    static synchronized public <IN, OUT> Collection<OUT> forEach(Collection<IN> value, Function<IN, OUT> func) {
        // The class lock is held while the function runs, so all forEach calls across threads run
        // one after another.
        List<OUT> result = new ArrayList<OUT>();
        for ( IN item : value ) {
            result.add(func.apply(item));
        }
        return result;
    }
}
