/*
 * Kinds of protocol message: welcome, prefix, call and reply, and pub/sub traffic.
 */
package com.github.fenvavan.jawamp.message;

public enum MessageType {
    WELCOME, PREFIX, CALL, CALLRESULT, CALLERROR, SUBSCRIBE, UNSUBSCRIBE, PUBLISH, EVENT
}
