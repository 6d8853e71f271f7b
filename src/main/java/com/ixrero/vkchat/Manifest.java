/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.ixrero.vkchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixrero.vkchat.permission.C2D_MESSAGE";
    }
}
