package com.pelvatix.util.eventing;

/**
 * Marker for events that have no registered subscriber.
 *
 *
 */
public class DeadAction {
}
