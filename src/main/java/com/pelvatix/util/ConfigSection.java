package com.pelvatix.util;

/**
 * Provides a means of defining a type-safe class file which can contain environment specific data.
 * <p/>
 * Clients extend this base class with their own typed class.
 */
public class ConfigSection {

}
