/*
 * Creates a protected invite for a topic, sending only its id as "topic_id". The reply's "data"
 * map becomes a ProtectedInvite for the listener. Failures pass the server's error code and info
 * string through unchanged, and a null listener is tolerated on both paths.
 */
package me.banter.android.net;

import java.util.HashMap;
import java.util.Map;

import me.banter.android.models.ProtectedInvite;

public class ProtectedInviteCreateRequest extends Request
{

    private int mTopicId;
    /**
     * The type is written with the class name, but it is the same nested Response interface
     * declared below.
     */
    private ProtectedInviteCreateRequest.Response mResponse;

    public ProtectedInviteCreateRequest(int topicId, ProtectedInviteCreateRequest.Response response)
    {
        mTopicId = topicId;
        mResponse = response;
    }

    @Override
    public String getEndpoint() {
        return "topic/protected_invite.create";
    }

    @Override
    public Map<Object, Object> getParams() {
        Map<Object, Object> params = new HashMap<Object, Object>();
        params.put("topic_id", mTopicId);
        return params;
    }

    @Override
    public void onResult(Object obj)
    {
        // The reply must be a map holding a "data" map; any other shape throws ClassCastException
        // before the listener is reached.
        Map<Object, Object> response = (Map<Object, Object>)obj;
        Map<Object, Object> data = (Map<Object, Object>)response.get("data");
        ProtectedInvite protectedInvite = new ProtectedInvite(data);
        if (mResponse != null)
        {
            mResponse.onSuccess(protectedInvite);
        }
    }

    @Override
    public void onError(String error, String info)
    {
        if (mResponse != null)
        {
            // The info string is delivered as the interface's message argument.
            mResponse.onError(error, info);
        }
    }

    public interface  Response
    {
        void onSuccess(ProtectedInvite protectedInvite);
        void onError(String error, String message);
    }
}
