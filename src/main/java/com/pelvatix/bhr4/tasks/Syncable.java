/*
 * getKey pairs local and remote copies in SyncUnit; isEquivalent decides whether a pair differs.
 */
package com.pelvatix.bhr4.tasks;

public interface Syncable {

    boolean isEquivalent(Object syncable);

    String getKey();
}
