/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.dorsavia.casual.adventure;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorsavia.casual.adventure.permission.C2D_MESSAGE";
    }
}
