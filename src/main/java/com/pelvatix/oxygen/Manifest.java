/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.pelvatix.oxygen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelvatix.oxygen.permission.C2D_MESSAGE";
    }
}
