/*
 * Holds the name of the app's custom C2D_MESSAGE permission as a constant.
 */
package com.valtero.android.sportsbook;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valtero.android.sportsbook.permission.C2D_MESSAGE";
    }
}
