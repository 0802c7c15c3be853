/*
 * Base for protocol messages; each subclass fixes its MessageType at construction.
 */
package com.github.fenvavan.jawamp.message;

public abstract class Message {
    protected MessageType type;

    protected Message(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }
}
