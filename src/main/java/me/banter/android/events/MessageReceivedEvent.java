/*
 * Wraps a received Message in a public field.
 */
package me.banter.android.events;

import me.banter.android.models.Message;

public class MessageReceivedEvent {
	
	public Message message;

	public MessageReceivedEvent(Message m) {
		message = m;
	}
}
