/*
 * Compile-time switch that turns the reminder classes' verbose log calls on or off.
 */
package com.pelvatix.reminder;

public final class Constants {
    public static final boolean LOG_D = true;
}
