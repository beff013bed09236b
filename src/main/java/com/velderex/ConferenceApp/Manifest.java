/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.velderex.ConferenceApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velderex.MDL_Solutions.permission.C2D_MESSAGE";
    }
}
