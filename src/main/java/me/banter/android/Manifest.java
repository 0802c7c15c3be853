/*
 * Holds the custom C2D message permission name as a string constant.
 */
package me.banter.android;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "me.banter.android.gcm.permission.C2D_MESSAGE";
    }

}
