/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.cyreren.tmark;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyreren.tmark.permission.C2D_MESSAGE";
    }
}
