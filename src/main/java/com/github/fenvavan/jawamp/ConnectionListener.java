/*
 * Callbacks run when a connection opens and when it closes.
 */
package com.github.fenvavan.jawamp;

public interface ConnectionListener {
    void onOpen();

    void onClose();
}
