/*
 * Holds one permission name string for this application package in a nested class.
 */
package com.valtaren.jpsangoku;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valtaren.jpsangoku.permission.C2D_MESSAGE";
    }
}
