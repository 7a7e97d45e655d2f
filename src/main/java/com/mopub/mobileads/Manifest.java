/*
 * Exposes one permission name as a static constant string.
 */
package com.mopub.mobileads;

public final class Manifest {
    /**
     * Referenced as Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.ixravia.oneohsix.permission.C2D_MESSAGE";
    }
}
