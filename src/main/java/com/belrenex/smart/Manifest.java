/*
 * Holds one custom permission name string as a public constant.
 */
package com.belrenex.smart;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.smartclaptophone.finders.permission.C2D_MESSAGE";
    }
}
