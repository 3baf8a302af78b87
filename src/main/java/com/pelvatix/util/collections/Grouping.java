package com.pelvatix.util.collections;

/**
 * Grouping of collections by some {@code KEY}
 *
 * @param <SRC>  The container-of Generic type
 * @param <KEY>  The Grouped Key type
 * @param <ELEMENT> the element {@code ValueType} which should be disambiguate
 */
interface Grouping<SRC, KEY, ELEMENT> extends Iterable<ELEMENT> {

    /**
     * Gets the Key for this group
     *
     * @return KEY the key for this grouping
     */
    KEY getKey();

    /**
     * Run the given function against every element in the group
     *
     * @param action the function to apply to every item in the group
     *
     * @throws NullPointerException if the provided function {@code action} is {@code null}
     */
    void apply(Function<SRC, Void> action);
}
