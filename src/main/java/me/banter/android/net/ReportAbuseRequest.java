/*
 * Builds an abuse report about one user. Setters called before execute can pin the report to a
 * room, a room message, a conversation or a conversation message, and getParams sends only the ids
 * that were set. The callback learns only success or failure; the server's result and error text
 * are dropped.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

public class ReportAbuseRequest extends Request {

    public interface Response {
        void onResult();
        void onError();
    }

    int mUserId;
    /**
     * -1 marks an unset id, and getParams leaves out any id still at -1, so a real id of -1 can
     * never be sent.
     */
    int mConversationId = -1;
    int mConversationMessageId = -1;
    int mRoomId = -1;
    int mMessageId = -1;
    String mReason;
    Response mResponse;


    /**
     * Only the reported user id is required; every other detail comes through the setters.
     */
    public ReportAbuseRequest(int userId, Response response) {
        mUserId = userId;
        mResponse = response;
    }

    public void setConversationId(int conversationId) {
        mConversationId = conversationId;
    }

    public void setConversationMessageId(int conversationMessageId) {
        mConversationMessageId = conversationMessageId;
    }

    public void setRoomId(int roomId) {
        mRoomId = roomId;
    }

    public void setMessageId(int messageId) {
        mMessageId = messageId;
    }

    public void setReason(String reason) {
        mReason = reason;
    }

    @Override
    public String getEndpoint() {
        return "reports.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("user_id", mUserId);
        // The reason is always sent, even if setReason was never called and the value is still
        // null.
        params.put("reason", mReason);
        if (mRoomId != -1) {
            params.put("room_id", mRoomId);
        }
        if (mMessageId != -1) {
            params.put("message_id", mMessageId);
        }
        if (mConversationId != -1) {
            params.put("conversation_id", mConversationId);
        }
        if (mConversationMessageId != -1) {
            params.put("conversation_message_id", mConversationMessageId);
        }
        return params;
    }

    @Override
    public void onResult(Object obj) {
        if (mResponse != null) {
            mResponse.onResult();
        }
    }

    @Override
    public void onError(String error, String payload) {
        if (mResponse != null) {
            mResponse.onError();
        }
    }
}
