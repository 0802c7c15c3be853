/*
 * Wraps a Message that subscribers read through getMessage.
 */
package me.banter.android.events;

import me.banter.android.models.Message;

public class CloseImagePopup {
    Message mMessage;
    public CloseImagePopup(Message m) {
        mMessage = m;
    }

    public Message getMessage() {
        return mMessage;
    }

}
