/*
 * Carries a single flag telling whether the connection is up.
 */
package me.banter.android.events;

public class ConnectionStatusChangedEvent {
    public boolean isConnected;

    public ConnectionStatusChangedEvent(boolean isConnected ) {
        this.isConnected = isConnected;
    }
}
