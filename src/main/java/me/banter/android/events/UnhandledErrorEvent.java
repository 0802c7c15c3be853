/*
 * Wraps an error message string, readable through getError.
 */
package me.banter.android.events;

public class UnhandledErrorEvent {

    String error;

    public UnhandledErrorEvent(String s) {
        error = s;
    }

    public String getError() {
        return error;
    }
}
