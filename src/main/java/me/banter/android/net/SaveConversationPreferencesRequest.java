/*
 * Updates the notification preference of one conversation by sending its id and the notifications
 * string to the preferences update endpoint. The optional callback learns only success or failure.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class SaveConversationPreferencesRequest extends Request {

	public interface Response {
        void onSuccess();
        void onError();
	}

	private int mConversationId;
	
	/**
	 * Sent unchanged under "notifications"; its value is not checked on this side.
	 */
	private String mNotifications;
	
	private Response mResponse;
	
	public SaveConversationPreferencesRequest(int conversationId, String notifications, Response response) {
		mConversationId = conversationId;
		mNotifications = notifications;
		mResponse = response;
	}
	
	@Override
	public String getEndpoint() {
		return "account/conversations/preferences.update";
	}

	@Override
	public Map<Object, Object> getParams() {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("conversation_id", mConversationId);
		params.put("notifications", mNotifications);
		return params;
	}

	@Override
	public void onResult(Object obj) {
        // Both callbacks are skipped when no Response was given.
        if (mResponse != null) {
		    mResponse.onSuccess();
        }
	}

    @Override
    public void onError(String error, String payload) {
        if (mResponse != null) {
            mResponse.onError();
        }
    }
}
