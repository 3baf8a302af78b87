package com.pelvatix.util.collections;

/**
 *
 * Functional mapping of an input onto an output
 *
 *
 */
public interface Function<IN, OUT> {

    /**
     * Maps one input to one output.
     */
    OUT apply(IN value);
}
