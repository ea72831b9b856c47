/*
 * Holds three permission name strings for this application package in a nested class, so code can
 * refer to them by field name.
 */
package com.valtaren.jpredcliff;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valtaren.jpredcliff.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE="com.valtaren.jpredcliff.permission.JPUSH_MESSAGE";
        public static final String jpredcliff="getui.permission.GetuiService.com.valtaren.jpredcliff";
    }
}
