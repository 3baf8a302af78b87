package com.pelvatix.util.eventing;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * This class is used to filter an object looking for methods which have the
 * {@link Subscribe} annotation
 *
 */
public class SubscriptionFinder {

    /**
     * Searches and returns any found methods to the {@link Subscribe} annotation.
     *
     * If there are non, the results will not contain any values within the {@link HashMap} result
     *
     * @param src the object whose methods will be searched
     * @return
     */
	public HashMap<Class<?>, ArrayList<PipeAction>>
		findAll(Object src) {
		final Class<?> cl = src.getClass();
        final HashMap<Class<?>, ArrayList<PipeAction>> results =
            new HashMap<Class<?>, ArrayList<PipeAction>>();

        final HashMap<Method, Class<?>> ids = getSubscribeMethods(cl);

        for ( Method m : ids.keySet() ) {
			PipeAction action = new PipeAction(src, m);
			// Methods with the same event type share one list.
			Class<?> key = (Class<?>) ids.get(m);
			
			if ( !results.containsKey(key) ) {
				results.put(key, new ArrayList<PipeAction>());
			}
			results.get(key).add(action);
		}
		
		return results;
	}

    /**
     *
     * returns all public methods of the passed in class type annotated with {@code Subscribe},
     * mapped to the type of their first parameter
     * @param cls the class of type to parse
     *
     * @return
     */
    private HashMap<Method,Class<?>> getSubscribeMethods(Class<?> cls) {
		HashMap<Method,Class<?>> result = new HashMap<Method,Class<?>>();
		
		// getMethods returns public methods only, including inherited ones.
		for ( Method m: cls.getMethods() ) {
			if ( m.isAnnotationPresent(Subscribe.class) ) {
				Class<?>[] parameterTypes = m.getParameterTypes();
				// A subscribed method with no parameters throws ArrayIndexOutOfBoundsException
				// here; extra parameters are ignored.
				Class<?> eventType = parameterTypes[0];
				result.put(m, eventType);
			}
		}
		
		return result;
	}
}
