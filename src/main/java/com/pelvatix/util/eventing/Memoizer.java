package com.pelvatix.util.eventing;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A encapsulation of the Computable interface to abstract a 
 * caching implementation
 *  
 *
 * @param <IN>
 * @param <OUT>
 */
public class Memoizer<IN, OUT> implements Computable<IN, OUT> {
	private final ConcurrentHashMap<IN,OUT> cache = new ConcurrentHashMap<IN,OUT>();
	
	private final Computable<IN,OUT> item;
	/**
	 * Internal item encapsulation
	 *  
	 * @param value
	 */
	public Memoizer(Computable<IN,OUT> value) {
		item = value;
	}
	
	
	/**
	 * returns the cached result for the input, computing and caching it
	 * when it is not cached yet
	 * @param value
	 * @return
	 */
	@Override
	public OUT compute(IN value) { 
		// A null result counts as not cached, so a computation returning null runs again each
		// time, and put with a null value throws NullPointerException.
		OUT result = cache.get(value);
		
		if ( result == null ) {
			// Two threads may both miss and compute the same input; the last put wins.
			result = item.compute(value);
			cache.put(value, result);
		}
		
		return result;
	}
	
	
}
