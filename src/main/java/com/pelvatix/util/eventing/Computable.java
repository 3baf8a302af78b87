package com.pelvatix.util.eventing;

/**
 *
 * @param <IN>
 * @param <OUT>
 */
public interface Computable<IN, OUT> {

	/**
	 * gets the result from the computated input
	 * @param input
	 * @return
	 */
	public OUT compute(IN input);
}
