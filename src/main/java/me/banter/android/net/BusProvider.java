/*
 * Holds one Otto Bus, created when the class loads and shared by every caller.
 */
package me.banter.android.net;

import com.squareup.otto.Bus;

public class BusProvider {
    private static final Bus sBus;

    static {
        sBus = new Bus();
    }

    public static Bus getBus() {
        return sBus;
    }
}
