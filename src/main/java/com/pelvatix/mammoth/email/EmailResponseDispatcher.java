/*
 * Declares EmailResponseDispatcher, a class with no fields or methods.
 */
package com.pelvatix.mammoth.email;

public class EmailResponseDispatcher {
}
