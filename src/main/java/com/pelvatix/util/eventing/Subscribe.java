package com.pelvatix.util.eventing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method as a subscription "observable" for the {@link EventPipe watch} mechanism.
 * This will be used to register the method for the event subscription mechanism.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {

}
