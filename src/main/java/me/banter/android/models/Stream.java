/*
 * Process-wide singleton that collects, in arrival order, every message posted on the Otto bus as
 * a MessageReceivedEvent.
 */
package me.banter.android.models;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import me.banter.android.events.MessageReceivedEvent;
import me.banter.android.net.BusProvider;

public class Stream {
    private static final Stream sInstance = new Stream();

    private ArrayList<Message> mMessages;

    public static Stream getInstance() {
        return sInstance;
    }

    private Stream() {
        mMessages = new ArrayList<Message>();
        // Registering in the constructor subscribes the single instance once, when the class
        // initialises.
        BusProvider.getBus().register(this);
    }

    @Subscribe
    public void onMessageReceived(MessageReceivedEvent event) {
        mMessages.add(event.message);
    }
}
