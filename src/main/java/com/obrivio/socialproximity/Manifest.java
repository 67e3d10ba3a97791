/*
 * Holds the permission name that guards this app's cloud-to-device messages.
 */
package com.obrivio.socialproximity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obrivio.socialproximity.permission.C2D_MESSAGE";
    }
}
